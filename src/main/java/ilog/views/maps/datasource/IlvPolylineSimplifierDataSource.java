package ilog.views.maps.datasource;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This data source simplifies the polylines of another data source.
 */
public class IlvPolylineSimplifierDataSource
    extends IlvGraphicLayerDataSource
{

    private IlvMapDataSource source_;
    /**
     * Distance handed to the simplifying engine. It is written to and read back from the stream
     * under "distance".
     */
    private double simplifyDistance_ = 0.5;

    /**
     * Constructs a data source that will simplify all line features of the
     * specified input data source.
     * @param source The data source.
     */
    public IlvPolylineSimplifierDataSource(IlvMapDataSource source) {
        source_ = source;
    }

    /**
     * Constructs a data source from an input stream.
     * @param input The input stream used to initialize the data source.
     * @throws IlvReadFileException if an error occurred while reading the
     * data source from the stream.
     */
    public IlvPolylineSimplifierDataSource(IlvInputStream input)
        throws IlvReadFileException
    {
        // Reads must follow the order write() uses: superclass state, then "datasource", then
        // "distance".
        super(input);
        source_ = (IlvMapDataSource)input.readPersistentObject("datasource");
        simplifyDistance_ = input.readDouble("distance");
    }

    /**
     * Writes the object to the stream <code>output</code>.
     * @param output The output stream.
     */
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        output.write("datasource", source_);
        output.write("distance", simplifyDistance_);
    }

    /**
     * Set the simplification distance.
     * @param distance The simplification distance.
     */
    public void setSimplifyDistance(double distance) {
        simplifyDistance_ = distance;
    }

    private int percentage_;
    /**
     * Progress is recorded and reported only while monitoring data exists. A value equal to the
     * last one is not sent again.
     */
    private void setPercentage_(int newValue) {
        if (newValue != percentage_ && getMonitoringData() != null) {
            percentage_ = newValue;
            getMonitoringData().updateProgress(percentage_);
        }
    }

    /**
     * Starts the data source.
     */
    public void start() throws Exception {
        final IlvGraphicLayerDataSource[] backupDataSources =
            source_.getBackupDataSources();
        clear();
        // When the source is running on its backup data sources, those are simplified instead of
        // the source itself.
        if (backupDataSources != null &&
            source_.isUsingBackupDataSource()) {
            for (int i = 0; i < backupDataSources.length; i++) {
                simplifySource(backupDataSources[i]);
            }
        } else {
            simplifySource(source_);
        }
        // Listeners are notified once, after every source has been processed.
        callListeners(new DataSourceEvent(this));
    }

    /**
     * Progress bands are 0–10 for collecting features, 10–70 for splitting shared parts, 70–80 for
     * filtering, 80–90 for building graphics and 90–100 for placing them in layers.
     */
    private void simplifySource(IlvMapDataSource source)
            throws IOException, Exception {
        final IlvMapLayer insertLayer = getInsertionLayer();
        final IlvMapReusableFeatureIterator input =
            source.getFeatureIterator();
        input.restart();
        IlvCoordinateTransformation transform = null;
        IlvCoordinateSystem sourceCS = source.getCoordinateSystem();
        IlvCoordinateSystem destCS = null;
        // Without a manager, both the transformation and the target coordinate system stay null.
        if (getManager() != null) {
            destCS = IlvCoordinateSystemProperty.GetCoordinateSystem(
                getManager());
            transform = IlvCoordinateTransformation.CreateTransformation(
                sourceCS, destCS);
        }
        // Graphics of earlier backups stay; this pass places only the ones it adds.
        int first = size();
        IlvPolygonSimplifyingEngine engine =
            new IlvPolygonSimplifyingEngine(simplifyDistance_, destCS);
        IlvMapFeature feature;
        while ((feature = (IlvMapFeature)input.getNextFeature()) != null) {
            final IlvMapLayer layer = source.getMapLayer(feature);
            //Ignore features without a layer;
            if (layer == null) {
                continue;
            }

            IlvFeatureRenderer renderer = source.getFeatureRenderer();
            // A failure on one feature is printed, and the loop goes on with the next feature.
            try {
                IlvGraphic gr;
                //If the renderer is a graphic layer data source, simply reuse
                //the geometric objects that it has created
                //(assuming no transformation ordered);
                if (renderer instanceof IlvGraphicLayerDataSource) {
                    gr = (IlvGraphic)feature.getId();
                } else {
                    gr = renderer.makeGraphic(feature, transform);
                }
                // Falls back to the feature's own graphic when the renderer produced none.
                if (gr == null) {
                    if (feature.getId() instanceof IlvGraphic) {
                        gr = (IlvGraphic)feature.getId();
                    }
                }
                if (gr == null) {
                    continue;
                }
                IlvNamedProperty attributes =
                    feature.getAttributes();
                if (attributes != null) {
                    gr.setNamedProperty(attributes.copy());
                }
                // Graphics the engine does not take are kept unsimplified. A copy is added so it
                // stays separate from any graphic the source feature itself holds.
                if (!engine.addPolygonsFromGraphic(gr)) {
                    add(gr.copy());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setPercentage_(10);
        int size = engine.getPolygonCount();
        // Each unordered pair is visited once, so a size of 10 gives 45 split calls. The
        // percentage uses integer math: i = 5 and size = 10 give 10 + 300 / 10 = 40. With a size
        // of 0 the body never runs, so there is no division by zero.
        for (int i = 0; i < size; i++) {
            setPercentage_(10 + 60 * i / size);
            for (int j = 0; j < i; j++) {
                engine.splitPolygonCommonParts(i, j);
            }
        }
        for (int i = 0; i < size; i++) {
            setPercentage_(70 + 10 * i / size);
            engine.filterPolygon(i);
        }
        // The count is read again so the last loop indexes the polygons as they stand after
        // splitting and filtering.
        size = engine.getPolygonCount();
        for (int i = 0; i < size; i++) {
            setPercentage_(80 + 10 * i / size);
            IlvGraphic gr = engine.getOriginGraphic(i);
            gr = engine.makeGraphic(i, gr);
            if (gr != null) {
                add(gr, destCS);
            }
        }
        int graphicCount = size();
        //Now create the layer hierarchy;
        //Find out how many layers of graphic types we
        //have to create
        HashSet set = new HashSet();
        // One layer is needed per distinct graphic class.
        for (int i = first; i < graphicCount; i++) {
            IlvGraphic gr = get(i);
            if (!set.contains(gr.getClass())) {
                set.add(gr.getClass());
            }
        }
        final Hashtable map = new Hashtable();
        // A single class puts every graphic in the insertion layer. Otherwise each class gets a
        // child layer named after the insertion layer with a 1-based suffix, e.g. "Roads1" and
        // "Roads2". HashSet order is unspecified, so which class gets which suffix can differ
        // between runs.
        if (set.size() == 1) {
            map.put(set.iterator().next(), insertLayer);
        } else {
            Iterator iter = set.iterator();
            int count = 1;
            final IlvMapLayerTreeModel model =
                IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager());
            while (iter.hasNext()) {
                IlvMapLayer layer = new IlvMapLayer();
                layer.setName(insertLayer.getName() + count);
                map.put(iter.next(), layer);
                layer.setManager(getManager());
                layer.insert(new IlvManagerLayer());
                model.addChild(insertLayer, layer);
                count++;
            }
        }

        for (int i = first; i < graphicCount; i++) {
            setPercentage_(90 + 10 * i / graphicCount);
            IlvGraphic gr = get(i);
            IlvMapLayer layer = (IlvMapLayer)map.get(gr.getClass());
            // The first map graphic in a layer that has no style creates the default style. Later
            // graphics in that layer share it.
            if (layer.getStyle() == null &&
                gr instanceof IlvMapGraphic) {
                layer.setStyle(IlvDataSourceStylingFactory.getFactory()
                               .createDefaultFeatureStyle(gr.getClass(),
                                                       layer.getName(),
                                                       false));
            }
            if (gr instanceof IlvMapGraphic) {
                ((IlvMapGraphic)gr).setStyle(layer.getStyle());
            }
            IlvMapStyle style = layer.getStyle();
            // Attribute info is taken from the first graphic that carries an
            // "__IlvAttributeProperty" while the style still lacks it.
            if (style != null && style.getAttributeInfo() == null) {
                IlvAttributeProperty prop =
                    (IlvAttributeProperty)
                    gr.getNamedProperty("__IlvAttributeProperty");
                if (prop != null) {
                    style.setAttributeInfo(prop.getInfo());
                }
            }
            // Graphics are placed in the manager as non-movable. Without a manager they remain
            // only in this data source.
            if (getManager() != null) {
                int index = layer.getManagerLayer().getIndex();
                getManager().addObject(gr, index, false);
                getManager().setMovable(gr, false);
            }
        }
        setPercentage_(100);
    }

    /**
     * Returns true if the parent data source is georeferenced.
     * @return The georeferenced status.
     */
    public boolean isGeoreferenced() {
        // Georeferencing is that of the wrapped source's feature iterator.
        return source_.getFeatureIterator().isGeoreferenced();
    }
}
