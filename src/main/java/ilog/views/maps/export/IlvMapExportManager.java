package ilog.views.maps.export;

import ilog.views.maps.IlvMapApplyObject;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.geometry.IlvMapRaster;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JDialog;

/**
 * A <code>IlvMapExportManager</code> object performs vectorial and raster 
 * exports for a list of {@link IlvMapLayer} objects.
 * 
 * <p>For performing the export, a <code>IlvMapExportManager</code> need at 
 * least one 
 * {@link ilog.views.maps.export.IlvMapExportManager.IlvMapExporter} 
 * implementation. Two exporters are used:
 * <ul>
 * <li>One exporter for vectorial geometries.</li>
 * <li>One exporter for raster geometries.</li>
 * </ul>
 */
public class IlvMapExportManager {

    /**
     * This is null until setExportRegion and again after clearExportRegion. It is handed unchanged
     * to every data source's mapIntersects.
     */
    Rectangle2D exportRegion = null;
    /*
     * Vectorial exporter
     */
    private IlvMapExporter vectorialExporter;

    /*
     * Raster exporter
     */
    private IlvMapExporter rasterExporter;

 
    /**
     * Creates an new instance of IlvMapExportManager
     */
    public IlvMapExportManager() {
        // Empty implementation
    }
    
    /**
     * Sets the zone of the map that is exported. Only the intersection
     * of this zone with each layer is exported.
     * 
     * @param lonStart The minimal longitude 
     * @param latStart The minimal latitude 
     * @param lonEnd The maximal longitude 
     * @param latEnd The maximal latitude 
     */
    public void setExportRegion(double lonStart, double latStart, 
                                double lonEnd, double latEnd) {
        // y is the smaller latitude and height the absolute difference, so the latitude order does
        // not matter. Longitude is used as given, so lonStart must be the smaller one. Example:
        // lon -0.1..0.2 with lat 0.8..0.5 gives x=-0.1, y=0.5, w=0.3, h=0.3.
        exportRegion =
            new Rectangle2D.Double(lonStart,
                                   Math.min(latStart, latEnd),
                                   lonEnd - lonStart,
                                   Math.abs(latEnd - latStart));
    }

    /**
     * Removes the export zone.
     */
    public void clearExportRegion() {
        exportRegion = null;
    }

    /**
     * Exports all the elements of all layer passed as a parameter
     * @param layers a list containing the <code>IlvMapLayer</code>
     * to output.
     */
    public void exportMapLayers(IlvMapLayer[] layers){
        // Layers sharing a data source collapse to one entry, so each source is queried once. The
        // HashSet gives no fixed source order.
        HashSet dataSources = new HashSet();
        for(int i = 0; i < layers.length; i++){
           IlvMapDataSource dataSource = findDataSource(layers[i]);
           if(dataSource != null)
               dataSources.add(dataSource);
        }      
        IlvMapDataSource[] ds = (IlvMapDataSource[])dataSources.toArray(new IlvMapDataSource[0]);
        // With no data source found, exporters never receive initExport or finishExport.
        if(ds.length == 0)
            return;
        
        IlvCompositeExporter exporter = new IlvCompositeExporter();

        // initExport receives every requested layer, including those for which no data source was
        // found.
        exporter.initExport(layers);
        
        
        for (int j = 0; j < ds.length; j++) {
            if(ds[j] != null)
                ds[j].mapIntersects(exportRegion, exporter);
        }
        // finishExport runs once, after all sources. It is skipped if a mapIntersects call throws.
        exporter.finishExport();
    }

    /**
     * This walks up the parents until a layer has its own data source. A ClassCastException from
     * getParent is treated as having no parent.
     */
    private IlvMapDataSource findDataSource(IlvMapLayer layer) {
        IlvMapDataSource ds = layer.getDataSource();
        if(ds != null)
            return ds;
        
        IlvMapLayer parent = null;
        try{
            parent = layer.getParent();
        }
        catch(ClassCastException e){
        }
        
        if(parent != null)
            return findDataSource(parent);
        return null;
    }
    
    private boolean isRasterOrImage(IlvMapGeometry geom) {
        return geom instanceof IlvMapRaster || geom instanceof IlvMapImage;
    }

    /**
     * Sets the manager of the exporter for the <code>IlvMapFeature</code> that are not
     * <code>IlvMapRaster</code> or <code>IlvMapImage</code> instance.
     */
    public void setVectorialExporter(IlvMapExporter exporter) {
        vectorialExporter = exporter;
    }

    /**
     * Returns the exporter for the <code>IlvMapFeature</code> that are raster
     * @see IlvMapRaster
     * @see IlvMapImage
     */
    public IlvMapExporter getRasterExporter() {
        return rasterExporter;
    }

    /**
     * Sets the exporter for the <code>IlvMapFeature</code> that are raster
     * @see IlvMapRaster
     * @see IlvMapImage
     */
    public void setRasterExporter(IlvMapExporter exporter) {
        rasterExporter = exporter;
    }

    /**
     * Gets the exporter for the <code>IlvMapFeature</code> that are not
     * <code>IlvMapRaster</code> or <code>IlvMapImage</code> instance.
     */
    public IlvMapExporter getVectorialExporter() {
        return vectorialExporter;
    }


    /**
     * An <code>IlvMapExporter</code> exports the features of the
     * map layers given to an <code>IlvMapExportManager</code>.
     */
    public interface IlvMapExporter {

        /**
         * Exports the feature.
         */
        void exportFeature(IlvMapFeature feature, IlvMapLayer applyLayer);

        /**
         * Method called before begining the export. This is the right place 
         * for initialization.
         * @param layers the map layers that will be exported.
         */
        void initExport(IlvMapLayer[] layers);
        /**
         * Method called after performing the export. This is the right place 
         * for cleaning and finishing all the processings.
         */
        void finishExport();
        /**
         * Called for showing a configuration dialog
         * @param dialog The parent of the new <code>JDialog</code>
         */
        void showConfigurationDialog(JDialog dialog);        

        /**
         * Returns the user name of the exporter, and the name that appears
         * in the selection combo-box of the <code>IlvMapExportDialog</code>
         * @return A short name describing the exporter
         */
        String toString();
        /**
         * Returns the user name for the configuration button. Used in the
         * <code>IlvMapExportDialog</code>.
         * 
         * @see ilog.views.maps.export.IlvMapExportDialog
         */
        String getSettingsLabel();

        /**
         * Returns the title for the configuration dialog. Used in the
         * configuration button tooltip <code>IlvMapExportDialog</code>.
         * @see #showConfigurationDialog
         */
        String getDialogTitle();
    }


    /**
     * The <code>IlvCompositeExporter</code> is the 
     * <code>IlvMapApplyObject</code> given to the data source
     * <code>mapIntersects</code> method.
     * <p>When invoked, the method <code>exportFeature</code>
     * forwards the feature to the <code>rasterExporter</code> if the
     * feature is a raster or an image, and to the
     * <code>vectorialExporter</code> otherwise.
     * Both exporters are notified of the
     * <code>initExport</code> and <code>finishExport</code> methods.
     */
    private class IlvCompositeExporter implements IlvMapExporter, IlvMapApplyObject {
        /**
         * This holds the layers given to initExport. Matching uses equals and hashCode.
         */
        HashSet allowedLayers = new HashSet();

        /**
         * Each feature goes to exactly one exporter, and it is dropped if that exporter is null.
         */
        public void exportFeature(IlvMapFeature feature, IlvMapLayer applyLayer) {
            IlvMapGeometry geom = feature.getGeometry();
            if (isRasterOrImage(geom)) {
                if (rasterExporter != null) {
                    rasterExporter.exportFeature(feature, applyLayer);
                }
            } else {
                if (vectorialExporter != null) {
                    vectorialExporter.exportFeature(feature, applyLayer);
                }
            }
        }
        
        /*
         * Initialize all the exporters.
         * @see #exportFeature
         */
        public void initExport(IlvMapLayer[] layers) {
            // Raster is initialized before vectorial, and finishExport keeps the same order.
            allowedLayers.clear();
            allowedLayers.addAll(Arrays.asList(layers));
            if (rasterExporter != null) {
                rasterExporter.initExport(layers);
            }
            if (vectorialExporter != null) {
                vectorialExporter.initExport(layers);
            }
        }
        
        /*
         * Finalize all the exporters.
         * @see #exportFeature
         */
        public void finishExport() {
            if (rasterExporter != null) {
                rasterExporter.finishExport();
            }
            if (vectorialExporter != null) {
                vectorialExporter.finishExport();
            }
        }
        
        /*
         * Perform the export.
         * 
         */
        public void apply(IlvMapFeature feature, IlvMapLayer applyLayer) {
            // A data source shared by several layers may report features for layers not requested,
            // and these are skipped.
            if (allowedLayers.contains(applyLayer)) {
                exportFeature(feature, applyLayer);
            }
        }
        
        /*
         * Must not be called for a <code>IlvCompositeExporter</code>.
         */
        public void showConfigurationDialog(JDialog dialog) {          
        }
        
        /*
         * Must not be called for a <code>IlvCompositeExporter</code>.
         */
        public String getSettingsLabel() {
            return null;
        }

        
        /*
         * Must not be called for a <code>IlvCompositeExporter</code>.
         */
        public String getDialogTitle() {
            return null;
        }
    };
    
}
