package ilog.views.maps.datasource;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Hierarchical data source that reads its features from a copy of the
 * graphics of a map layer, filtered by criterion filters.
 */
public class IlvSplitDataSource
    extends IlvHierarchicalDataSource
{
    private IlvGraphicLayerDataSource graphicSource;
    private IlvThreadMonitoringData monitoringData;

    /**
     * Reads an <code>IlvSplitDataSource</code> from the specified
     * input stream.
     *
     * @param s The input stream from which to read the data source.
     * @exception IlvReadFileException If the data source cannot be read
     *        because an error occurs.
     */
    public IlvSplitDataSource(IlvInputStream s)
        throws IlvReadFileException {
        // The superclass fields are read first and then "internalSource", matching the order in
        // write().
        super(s);
        setAcceptNullValues(false);
        graphicSource = (IlvGraphicLayerDataSource)
            s.readPersistentObject("internalSource"); //$NON-NLS-1$
    }
    
    /**
     * Writes this IlvSplitDataSource to the specified output stream.
     * @param output the output.
     * @exception IOException if the data cannot be written to the output stream.
     */
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        output.write("internalSource", graphicSource); //$NON-NLS-1$
    }
    
    public IlvSplitDataSource(IlvMapLayer layer, CriterionFilter filter) 
        throws MalformedURLException 
    {
        super("whatever"); //$NON-NLS-1$
        setAcceptNullValues(false);
        setAttachingAttributes(true);
        // The layer must be attached to a manager layer. Otherwise this fails before anything is
        // copied.
        if (layer.getManagerLayer() == null){
            throw new IllegalArgumentException("Illegal map layer witch refers to no manager layer"); //$NON-NLS-1$ 
        }
        // Graphics are copied before the filter is added, so the internal source exists when
        // filtering starts.
        copyLayerElements(layer);
        super.addCriterionFilter(filter); 
    }
    
    public void reset(){
        // The internal source is restarted before the superclass reset.
        graphicSource.restart();
    	super.reset();
    }
    
    public IlvMapReusableFeatureIterator getFeatureIterator(){
        // Manager and monitoring data are pushed on each call so the internal source follows the
        // current settings.
        graphicSource.setManager(getManager());
        graphicSource.setMonitoringData(getMonitoringData());
        return graphicSource.getFeatureIterator();
    }
    /**
     * Copy the graphics from the corresponding layer to a 
     * separate graphic layer
     * @param layer The map layer whose graphics are copied.
     */
    private void copyLayerElements(IlvMapLayer layer) {
        graphicSource = new IlvGraphicLayerDataSource();
    	graphicSource.setManager(layer.getManagerLayer().getManager());
        IlvGraphicEnumeration e = layer.getManagerLayer().getElements();
        while(e.hasMoreElements()){
        	IlvGraphic g = e.nextElement();
			// Copies are stored, so later changes to the original layer are not seen by this
			// source.
			g = g.copy();
			graphicSource.add(g);
        }
    }
    
    /**
     * Gets the geographic feature renderer for this data source.
     * @return The geographic feature renderer.
     */
    public IlvFeatureRenderer getFeatureRenderer(IlvMapFeature feature)
        throws Exception {
    	// The geodetic setting is copied before the renderer is fetched. The feature argument is
    	// not used.
    	graphicSource.usingGeodeticComputation = isUsingGeodeticComputation();
    	return graphicSource.getFeatureRenderer();
    }
    
    /**
	 * Returns the monitoring data
	 * @return The <code>IlvThreadMonitoringData</code> instance
	 */
    public IlvThreadMonitoringData getMonitoringData() {
		return monitoringData;
	}
    
    /**
	 * Sets the monitoring data
	 * @param monitoringData The <code>IlvThreadMonitoringData</code> instance.
	 */
	public void setMonitoringData(IlvThreadMonitoringData monitoringData) {
		this.monitoringData = monitoringData;
	}
}
