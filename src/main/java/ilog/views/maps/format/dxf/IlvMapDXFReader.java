/*
 * Turns a DXF file into a sequence of map features. load() runs an IlvDXFReader whose graphic
 * factory does not place graphics in a manager; it wraps each one in an IlvMapFeature and appends
 * it, with its layer index as a string, to two parallel lists. getNextFeature() walks those lists
 * with the featureIndex cursor and skips entries that fail the region-of-interest, layer-code or
 * geometry-class filters. It attaches a single "Layer" string attribute to each feature it
 * returns. Readers from deriveReader hold a parentReader and share its lists, loading the parent
 * first if needed. setDestinationBounds or setInternalTransformation install the projected
 * coordinate system used for bounds and region tests, and write() together with the IlvInputStream
 * constructor persist the non-transient settings as named fields.
 */
package ilog.views.maps.format.dxf;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicVector;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.dxf.IlvDXFGraphicFactory;
import ilog.views.dxf.IlvDXFReader;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvText;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.format.IlvGeometryClassFilter;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.IlvMapGraphicSet;
import ilog.views.maps.graphic.IlvMapGraphicText;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.projection.IlvToleranceConditionException;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Iterates features lazily: nothing is parsed until getNextFeature, getLayerNames or restart calls
 * load(), and the transient lists are rebuilt rather than persisted.
 */
public class IlvMapDXFReader
implements IlvMapRegionOfInterestIterator,
           IlvPersistentObject {

    /**
     * Receives entity callbacks from IlvDXFReader. The shape builders return map graphics carrying
     * "foreground" and, for most shapes, "lineWidth" properties, and addObject records each
     * finished graphic as a feature instead of adding it to the manager.
     */
    private static final class MapDXFGraphicFactory
        implements IlvDXFGraphicFactory {
        /**
         * Keys are manager layer indices as decimal strings, such as "2", and values are the DXF
         * layer names.
         */
        final HashMap layerNameMap;
        /**
         * Parallel to layerIndices: position i of each list describes the same graphic, so both
         * must always be appended together.
         */
        final ArrayList features;
        final ArrayList layerIndices;
        /**
         * Angular step in degrees for arcs and circles. It is static and not final, so a change
         * affects every factory; with 5 a circle gets 72 vertices.
         */
        static int ARC_STEP_DEGREES = 5;
        
        public MapDXFGraphicFactory(HashMap layerNameMap, 
                                    ArrayList features,
                                    ArrayList layerIndices){
            this.layerNameMap = layerNameMap;
            this.features = features;
            this.layerIndices = layerIndices;
        }

        
        /**
         * The graphic becomes the feature id, and the layer index is stored as a string at the
         * same list position so that getNextFeature can pair them through one cursor. The manager
         * argument is not used.
         */
        public void addObject(IlvGraphic gr,
                              IlvManager manager,
                              int layerIndex) {
            IlvMapFeature feature = new IlvMapFeature();
            feature.setId(gr);
            features.add(feature);
            layerIndices.add(""+layerIndex);
        }
        
        /**
         * Graphics delivered through this bag variant only produce a message and never become
         * features.
         */
        public void addObject(IlvGraphic object, 
                              IlvGraphicBag destination) {
            System.err.println("adding object "+object+" into "+destination+" is not supported ");
                               
        }
        
        /**
         * The new layer is appended at the end, so its index equals the previous count. For
         * example, with 2 existing layers it gets index 2, and the map receives "2" -> layerName
         * in the same string form that addObject stores.
         */
        public IlvManagerLayer prepareLayer(IlvManager manager, String layerName) {
            int layerCount =  manager.getLayersCount();
            manager.addLayer(layerCount);
            manager.setLayerName(layerCount, layerName);
            layerNameMap.put(""+layerCount, layerName);
            return manager.getManagerLayer(layerCount);
            
        }

        public IlvGraphic createPoint(IlvPoint point, 
                                      float lineWidth, 
                                      Color color){
            // The point becomes a marker; lineWidth is kept as a Float property because a marker
            // has no stroke of its own here.
            IlvGraphic g = new IlvMapMarker(point);
            g.setProperty("foreground", color);
            g.setProperty("lineWidth", new Float(lineWidth));
            return g;
        }
        
        
        public IlvGraphic createLine(IlvPoint startPoint,
                                     IlvPoint endPoint,
                                     float lineWidth,
                                     Color color){
            return createPolyline(new IlvPoint[]{startPoint, endPoint}, 
                                  false, 
                                  false, 
                                  lineWidth,
                                  color);
        }
        
        
        public IlvGraphic createArc(IlvPoint center, 
                                    float radius, 
                                    float angleStart, 
                                    float angleExtent, 
                                    float lineWidth, 
                                    Color color){

            // ARC_STEP_DEGREES must divide 360 evenly. With 5 the array holds 73 points, the
            // last one at the end angle.
            IlvPoint[] polygon = new IlvPoint[360/ARC_STEP_DEGREES + 1];
            // For example, start 90 and extent -45 become start 45 and extent 45, which covers the
            // same arc swept with a positive extent so the loop below needs only one direction.
            if (angleExtent < 0){
                // swap arc bounds to treat arcs going clockwise
                angleStart = angleStart + angleExtent;
                angleExtent = - angleExtent;
            }
            
            for (int i = 0; i <= 360; i+=ARC_STEP_DEGREES){
                // Spreads the 73 samples over the extent in steps of extent/72 degrees from
                // angleStart.
                double angleRad =  (float)(angleExtent *i/360f + angleStart);
                // angleRad holds degrees and is converted at use. The sine term is subtracted, so
                // for start 0 and extent 90 the sample i=180 lands at 45 degrees: (cx + r*cos45,
                // cy - r*sin45).
                polygon[i/ARC_STEP_DEGREES] = new IlvPoint((float)(center.x + radius*Math.cos(Math.toRadians(angleRad))),
                                                           (float)(center.y - radius*Math.sin(Math.toRadians(angleRad))));
            }
            
            return createPolyline(polygon, false, false,
                                  lineWidth, color);
        }
        
        
        /**
         * The circle is sampled at 0, 5, ..., 355 degrees. No endpoint is repeated, because the
         * polyline is marked closed and joins the last vertex back to the first.
         */
        public IlvGraphic createCircle(IlvPoint center, 
                                       float radius, 
                                       float lineWidth, 
                                       Color color){
            IlvPoint[] polygon = new IlvPoint[360/ARC_STEP_DEGREES];
            for (int i = 0; i < 360; i+=ARC_STEP_DEGREES){
                polygon[i/ARC_STEP_DEGREES] = new IlvPoint((float)(center.x  + radius*Math.cos(Math.toRadians(i))),
                                                           (float)(center.y  + radius*Math.sin(Math.toRadians(i))));
            }
            return createPolyline(polygon, true, false,
                                  lineWidth, color);
        }
        
        
        /**
         * Common target of the line, arc, circle, trace, solid, 3D-face and spline builders, so
         * the style properties set here apply to all of them. When filled is true, the closed
         * argument is not consulted.
         */
        public IlvGraphic createPolyline(IlvPoint[] points, 
                                         boolean closed, 
                                         boolean filled, 
                                         float lineWidth, 
                                         Color color){
            IlvGraphic g;
            // Filled shapes become paths. All other shapes become polylines with fill turned off.
            if (filled){
            	g = new IlvMapGraphicPath(points,
            	                          true);
            } else {
                g = new IlvMapPolyline(points, closed);
                g.setFillOn(false);
            }
            g.setProperty("foreground", color);
            g.setProperty("lineWidth", new Float(lineWidth));
            return g;
        }
        
        
        /**
         * A trace is kept as an open, unfilled polyline through its points.
         */
        public IlvGraphic createTrace(IlvPoint[] points, 
                                      float lineWidth, 
                                      Color color){
            return createPolyline(points, 
                                  false, 
                                  false,
                                  lineWidth,
                                  color);
        }

        /**
         * A solid is the only shape requesting fill, so it is the one factory path that produces
         * an IlvMapGraphicPath.
         */
        public IlvGraphic createSolid(IlvPoint[] points, 
                                      float lineWidth, 
                                      Color color){
            return createPolyline(points, 
                                  true, 
                                  true,
                                  lineWidth,
                                  color);
        }

        /**
         * 3D faces have no width parameter, so they get a fixed line width of 1 and stay open.
         */
        public IlvGraphic create3DFace(IlvPoint[] points,
                                       Color color){
            return createPolyline(points, 
                                  false, 
                                  false,
                                  1f,
                                  color);
        }

        /**
         * The points are joined as given by straight segments; the rational flag is not used.
         */
        public IlvGraphic createSpline(IlvPoint[] points, 
                                       boolean rational, 
                                       float lineWidth, 
                                       Color color){
            return createPolyline(points, 
                                  false, 
                                  false,
                                  lineWidth,
                                  color);
        }

        public IlvGraphic createText(IlvPoint point,
                                     String text,
                                     boolean horizontalRight, 
                                     boolean verticalCenter,
                                     Font font,
                                     Color color) {
            // The IlvText object only serves to measure the text with the given font; its bounding
            // box sizes the map text. The alignment flags are not used.
            IlvText t = new IlvText(point, text);
            /* Set styles */
            
            t.setFont(font);

            IlvGraphic g = new IlvMapGraphicText(t.boundingBox(),
                                                 text);
            g.setProperty("foreground", color);
            return g;
            
        }

        public IlvGraphic createDimension(String text, 
                                          short type,
                                          IlvPoint defPoint,
                                          IlvPoint p1,
                                          IlvPoint p2,
                                          IlvPoint p3,
                                          IlvPoint p4,
                                          IlvPoint p5,
                                          IlvPoint tPoint) {
            // Dimension entities yield no graphic: this prints a message and returns null.
            System.err.println("Dimension objects not created");
            return null;
        }
        
        public IlvGraphic createInsert(IlvGraphicVector graphicVector,
                                       String blockName,
                                       Color color){
            // Gathers the block's graphics into one map graphic set; blockName and color are not
            // used.
            IlvGraphicSet result = new IlvMapGraphicSet();
            for (int i = 0; i < graphicVector.size(); i++){
                result.addObject(graphicVector.elementAt(i), false);
            }
            return result;
        }
    }
    
    /**
     * Name of the single feature attribute; its value is the layer index string, not the layer
     * name.
     */
    static final String LAYER_NAME = "Layer";
    private static final String[] ATTRIBUTE_NAMES = new String[] {
        LAYER_NAME
    };
    private static final Class[] ATTRIBUTE_TYPES = new Class[] {
        IlvStringAttribute.class
    };
    private static final boolean[] ATTRIBUTE_FLAGS = new boolean[] {
        true
    };

    /**
     * Shared by every returned feature; it describes one IlvStringAttribute column named "Layer".
     */
    static final IlvAttributeInfoProperty ATTRIBUTE_INFO =
    new IlvAttributeInfoProperty(ATTRIBUTE_NAMES,
            ATTRIBUTE_TYPES,
            ATTRIBUTE_FLAGS);
    
    /**
     * Source of the DXF data. It is null for derived readers, which read through parentReader
     * instead.
     */
    private URL url;
    /**
     * Filled by load() or shared from the parent; dispose() clears it, and a later getNextFeature
     * reloads.
     */
    private transient ArrayList/*<IlvMapFeature>*/ features;
    private transient ArrayList/*<String>*/ layerIndices;
    private transient HashMap /*<String, String>*/ layerNames;
    /**
     * Position of the next candidate in features and layerIndices; load() resets it to 0.
     */
    private transient int featureIndex;
    /**
     * Not persisted; deserialization rebuilds it only through setDestinationBounds, so a system
     * set by setInternalTransformation or setCoordinateSystem is not restored.
     */
    private transient IlvCoordinateSystem coordinateSystem;
    private IlvFeatureClassInformation featureClassInfo;
    private IlvGeometryClassFilter geometryClassFilter;
    /**
     * Union of all feature bounding boxes in the coordinates the DXF reader produced (y pointing
     * down).
     */
    private transient Rectangle2D.Double dataBounds;
    /**
     * Cached result of getLatLonBounds, used by the corner accessors.
     */
    private transient Rectangle2D.Double latLonBounds;
    /**
     * Held in degrees; setRegionOfInterest converts its radian arguments.
     */
    private Rectangle2D.Double regionOfInterest;
    /**
     * When set, load() reuses this reader's lists instead of parsing, and write() stores this
     * reference instead of a URL.
     */
    private IlvMapDXFReader parentReader;
    private Rectangle2D destinationBounds;
    private IlvThreadMonitoringData monitoringData;
    
    public IlvMapDXFReader(URL url) {
        this.url = url;
    }
    /**
     * A plain path such as data/plan.dxf has no protocol, so URL parsing fails and the path
     * becomes an absolute file: URL resolved against the working directory.
     */
    public IlvMapDXFReader(String path) throws MalformedURLException{
        try {
            this.url = new URL(path);
        } catch (MalformedURLException e){
            File f = new File(path);
            url = f.toURI().toURL();
        }
    }
    
    public IlvThreadMonitoringData getMonitoringData(){
        return monitoringData;
    }
    public void setMonitoringData(IlvThreadMonitoringData monitoringData){
        this.monitoringData = monitoringData;
    }

    /**
     * Package-private; it triggers a load on first use so that the index-to-name map exists.
     */
    HashMap getLayerNames() throws IOException{
        if (layerNames == null) load();
        return layerNames;
    }
    
    /** Constructs a reader from the given input stream.
     * This stream should contain information written by the write()
     * method of this reader via @see IlvOutputStream.
     */
    public IlvMapDXFReader(IlvInputStream input) {
        // The stored URL string is first resolved through IlvMapDataPathManager, and parsed
        // directly only when that yields null. Each field group is read in its own try, so a
        // missing group only leaves its fields unset.
        try {
            String urlString = input.readString("url");
            url = IlvMapDataPathManager.ResolveURL(urlString);
            if (url == null){
                url = new URL(urlString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IlvFieldNotFoundException e) {
            
        } catch (IlvReadFileException e){
            
        }
        
        try {
            // A reference written by write() takes the place of the url field for derived readers.
            parentReader = (IlvMapDXFReader)input.readPersistentObject("reference");
        }catch (IlvReadFileException e) {

        }
        
        try {
            // Both code and name must be present; if either is missing, no feature-class filter is
            // set.
            String code = input.readString("fcCode");
            String name = input.readString("fcName");
            featureClassInfo = new IlvFeatureClassInformation(name, code);
                
        }catch (IlvReadFileException e){

        }
        
        try {
            // gcOrder is optional and defaults to 0. An unknown class name prints a trace and
            // leaves the filter unset.
            String className = input.readString("gcClass");
            String gcName = input.readString("gcName");
            int gcOrder = 0;
            try {
                gcOrder = input.readInt("gcOrder");
            }catch (IlvReadFileException e){
                
            }
            geometryClassFilter = 
                new IlvGeometryClassFilter(Class.forName(className), 
                                           gcName,
                                           gcOrder);
        }catch (IlvReadFileException e){
            
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        
        // Destination bounds
        try {
            // Passing the bounds through setDestinationBounds also rebuilds the coordinate system
            // from them.
            Rectangle2D.Double dbounds = new Rectangle2D.Double();
            dbounds.x = input.readDouble("dx");
            dbounds.y = input.readDouble("dy");
            dbounds.width = input.readDouble("dwidth");
            dbounds.height = input.readDouble("dheight");
            setDestinationBounds(dbounds);
        }catch (IlvReadFileException e){
            
        }
        
        // Region of interest
        try {
            // Stored as read, since write() emits the rectangle already in degrees.
            Rectangle2D.Double roi = new Rectangle2D.Double();
            roi.x = input.readDouble("x");
            roi.y = input.readDouble("y");
            roi.width = input.readDouble("width");
            roi.height = input.readDouble("height");
            regionOfInterest = roi;
        }catch (IlvReadFileException e){
            
        }
    }
    
    /** Write this persistent object into the given output stream, so that it 
     * can be later on be constructed via an @see IlvInputStream.
     */
    public void write(IlvOutputStream output) throws IOException {
        
        // A reader with a parent writes only the reference, so on reading back it shares the
        // parent's data rather than loading a URL.
        if (parentReader != null){
            output.write("reference", parentReader);
        } else if (url!= null){
            output.write("url", url.toExternalForm());
        }
        if (featureClassInfo != null){
            output.write("fcCode", featureClassInfo.getCode());
            output.write("fcName", featureClassInfo.getName());
        }
        if (geometryClassFilter != null){
            output.write("gcClass", geometryClassFilter.getFeatureClass().getName());
            output.write("gcName", geometryClassFilter.getName());
            // The order is written last; the constructor reads it in a nested try, so streams
            // without it still load the filter.
            output.write("gcOrder", geometryClassFilter.getOrder());
        }

        // Destination bounds
        if (destinationBounds != null){
            output.write("dx", destinationBounds.getX());
            output.write("dy", destinationBounds.getY());
            output.write("dwidth", destinationBounds.getWidth());
            output.write("dheight", destinationBounds.getHeight());
        }

        // Region of interest
        if (regionOfInterest != null){
            output.write("x", regionOfInterest.x);
            output.write("y", regionOfInterest.y);
            output.write("width", regionOfInterest.width);
            output.write("height", regionOfInterest.height);
        }
    }
    
    /**
     * Reparses the file and resets the cursor. IOException is printed, not thrown, so callers see
     * an empty or stale iteration on failure.
     */
    public void restart(){
        try {
            load();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A root reader creates new list objects, so derived readers that loaded earlier keep
     * references to the previous lists.
     */
    private void load() throws IOException  {
        if (parentReader != null){
            // The parent is loaded on demand, which lets a derived reader be iterated first.
            if(parentReader.features == null)
                parentReader.load();
            features = parentReader.features;
            layerIndices = parentReader.layerIndices;
            layerNames = parentReader.layerNames;
            featureIndex = 0;
        } else {
            layerNames= new HashMap();
            features = new ArrayList();
            layerIndices = new ArrayList();
            MapDXFGraphicFactory gf = new MapDXFGraphicFactory(layerNames, features, layerIndices);
            // The manager is only a target that the reader needs; graphics reach the lists through
            // the factory's addObject, not through the manager.
            IlvDXFReader reader = new IlvDXFReader();
            
            reader.getConfigurator().setGraphicFactory(gf);
            IlvManager manager = new IlvManager();
            InputStream inputStream =  IlvURLUtil.openStream(url);
            try {
                // The stream is closed in finally even if parsing throws, and the exception still
                // propagates to the caller.
                reader.read(inputStream, manager);
            } finally {
                inputStream.close();
            }
            
            featureIndex = 0;
        }
    }
    
    /**
     * Returns the next feature passing all filters, or null once the lists are exhausted; after
     * that it keeps returning null until load() resets the cursor.
     */
    public IlvMapFeature getNextFeature() throws IOException{
        if (features == null) load();
        int featureCount = features.size();
        while (featureIndex < featureCount){
            IlvMapFeature feature = (IlvMapFeature) features.get(featureIndex);
            // The coordinate system is set on each visited feature, including ones the filters
            // then skip.
            feature.setCoordinateSystem(getCoordinateSystem());
            String layerIndexString = (String)layerIndices.get(featureIndex);            
            featureIndex++;
            // Progress runs from 30 toward 80 in integer arithmetic; for example, with 10
            // features, the 5th reports 30 + 50*5/10 = 55.
            if (getMonitoringData() != null)
                getMonitoringData().updateProgress(30 + 50 * featureIndex / featureCount);
            /* If needed, check for spatial intersection with region of interest
             * in the target coordinate system
             */
            IlvGraphic g = (IlvGraphic)feature.getId();
            if (regionOfInterest != null){
                // The feature box is converted to WGS84 degrees, the units of regionOfInterest.
                // The transformation is created again for each feature.
                IlvCoordinateTransformation transformation =
                    IlvCoordinateTransformation.CreateTransformation(getCoordinateSystem(),
                                                         IlvGeographicCoordinateSystem.WGS84);
                Rectangle2D.Double r;
                try {
                    r = transformBounds(g.boundingBox(), transformation);
                    if (regionOfInterest != null) {
                        /*
                         * if w and h of r are 0, test for contains, else intersection
                         */
                        if (((r.width == 0) && (r.height == 0)) ? !regionOfInterest.contains(r.x, r.y) : !regionOfInterest.intersects(r))
                            continue;
                    }
                } catch (IlvCoordinateTransformationException e) {
                    // If the transformation fails, the trace is printed and the feature is not
                    // excluded by the region test.
                    e.printStackTrace();
                }
            }
            
            feature.setAttributeInfo(ATTRIBUTE_INFO);
            IlvFeatureAttribute[] attributes = new IlvFeatureAttribute[1];
            
            // The class code is compared with the layer index string, so a code of "2" keeps only
            // graphics from manager layer 2. A null filter accepts everything.
            if (((featureClassInfo == null)|| layerIndexString.equals(featureClassInfo.getCode())) &&
                ((geometryClassFilter == null) || (geometryClassFilter.accept(g.getClass())))){
                    
                attributes[0] = new IlvStringAttribute(layerIndexString);
                feature.setAttributes(new IlvFeatureAttributeProperty(ATTRIBUTE_INFO, attributes));
                
                return feature;
            }
        }
        // Reached only after the last index; progress reports completion before null is returned.
        if (getMonitoringData() != null)
            getMonitoringData().updateProgress(100);
        return null;
    }
    
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    /**
     * Always reports true, whatever coordinate system is set.
     */
    public boolean isGeoreferenced() {
        return true;
    }

    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Uses min x and max y of the cached geographic bounds. It returns null until getLatLonBounds
     * has succeeded.
     */
    public IlvCoordinate getUpperLeftCorner() {
        if (latLonBounds != null) {
            return new IlvCoordinate(latLonBounds.getMinX(), latLonBounds.getMaxY());
        }
        return null;
    }

    /**
     * Uses max x and min y of the same cached bounds, with the same null rule.
     */
    public IlvCoordinate getLowerRightCorner() {
        if (latLonBounds != null) {
            return new IlvCoordinate(latLonBounds.getMaxX(), latLonBounds.getMinY());
        }
        return null;
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDXFFeatureRenderer(false);
    }

    /**
     * Only the feature list is dropped; layerIndices and layerNames remain, and readers sharing
     * the list keep their own reference.
     */
    public void dispose() {
        features = null;
    }

    /**
     * The new reader has no URL and loads through this reader. The coordinate system and
     * destination bounds are shared by reference, while the region of interest and monitoring data
     * are not copied.
     */
    public IlvMapRegionOfInterestIterator deriveReader(IlvFeatureClassInformation originalFeatureClass,
                                                       IlvGeometryClassFilter geometryClass){
        IlvMapDXFReader newReader = new IlvMapDXFReader((URL)null);
        newReader.parentReader =this;
        newReader.setFeatureClassFilter(originalFeatureClass);
        newReader.setGeometryClassFilter(geometryClass);
        newReader.coordinateSystem = coordinateSystem;
        newReader.destinationBounds = destinationBounds;
        return newReader;
    }

    public void setFeatureClassFilter(IlvFeatureClassInformation fc) {
        featureClassInfo = fc;
    }

    public void setGeometryClassFilter(IlvGeometryClassFilter gc) {
        geometryClassFilter = gc;
    }

    /**
     * Arguments are radians and are converted to degrees. min and abs make their order irrelevant:
     * minLon=0.1 and maxLon=0.0 give x=0 and width of about 5.73 degrees.
     */
    public void setRegionOfInterest(double minLon,
                                    double minLat,
                                    double maxLon,
                                    double maxLat) {
        regionOfInterest = new Rectangle2D.Double(Math.toDegrees(Math.min(minLon, maxLon)),
                                                  Math.toDegrees(Math.min(minLat, maxLat)),
                                                  Math.toDegrees(Math.abs(maxLon - minLon)),
                                                  Math.toDegrees(Math.abs(maxLat - minLat)));
    }

    public Rectangle2D getLatLonBounds() {
        // Computed only once. If the features are not loaded yet, latLonBounds stays null and the
        // computation is tried again on the next call. dataBounds is no flag: the destination
        // projection computes it too.
        if(latLonBounds == null){
            dataBounds = computeDataBounds();
            if (dataBounds != null){
                // Converts to the KERNEL geographic system, unlike the WGS84 target used for
                // region tests in getNextFeature.
                IlvCoordinateTransformation transformation =
                    IlvCoordinateTransformation.CreateTransformation(getCoordinateSystem(),
                                                         IlvGeographicCoordinateSystem.KERNEL);
                try {
                    latLonBounds = transformBounds(dataBounds, transformation);
                }catch (IlvCoordinateTransformationException e){
                    e.printStackTrace();
                }
            }
        }
        return latLonBounds;
    }
    
    /**
     * Each corner is negated in y before transforming, because the graphics use y pointing down.
     * For example, bounds (0,10,5,5) yield the corners (0,-10), (5,-10), (5,-15) and (0,-15); the
     * result is the axis-aligned box around the four transformed corners.
     */
    private static Rectangle2D.Double transformBounds(Rectangle2D bounds,
                                                      IlvCoordinateTransformation transformation)
        throws IlvCoordinateTransformationException
    {
        IlvCoordinate c1 = new IlvCoordinate(bounds.getX(),
                                             bounds.getY());

        c1.y = -c1.y;
        // The transformation writes into the same coordinate it reads, so each corner is replaced
        // in place.
        transformation.transform(c1, c1);
        IlvCoordinate c2 = new IlvCoordinate(bounds.getX()+bounds.getWidth(),
                                             bounds.getY());
        c2.y = -c2.y;
        transformation.transform(c2, c2);
        IlvCoordinate c3 = new IlvCoordinate(bounds.getX()+bounds.getWidth(),
                                             bounds.getY()+bounds.getHeight());
        c3.y = -c3.y;
        transformation.transform(c3, c3);
        IlvCoordinate c4 = new IlvCoordinate(bounds.getX(),
                                             bounds.getY()+bounds.getHeight());
        c4.y = -c4.y;
        transformation.transform(c4, c4);

        double minX, minY, maxX, maxY;
        
        minX = Math.min(Math.min(Math.min(c1.x, c2.x), c3.x), c4.x);
        minY = Math.min(Math.min(Math.min(c1.y, c2.y), c3.y), c4.y);
        maxX = Math.max(Math.max(Math.max(c1.x, c2.x), c3.x), c4.x);
        maxY = Math.max(Math.max(Math.max(c1.y, c2.y), c3.y), c4.y);

        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Also stores the result in dataBounds as a side effect. For example, boxes (0,0,2,2) and
     * (5,1,1,1) give (0,0,6,2). The result is null when no features are loaded or the list is
     * empty.
     */
    private Rectangle2D.Double computeDataBounds() {
        dataBounds = null;

        if(features != null){
            for (int i = 0; i < features.size(); i++) {
                IlvRect rect = ((IlvGraphic)((IlvMapFeature)features.get(i)).getId()).boundingBox();
                if (dataBounds == null) {
                    dataBounds = new Rectangle2D.Double(rect.x, rect.y, rect.width, rect.height);
                } else {
                    dataBounds.add(rect);
                }
            }
        }
        return dataBounds;
    }
    
    /**
     * Wraps a math transform as a projection: forward applies the transform and then flips y, and
     * inverse flips y first and then applies the inverse transform, so graphic y-down coordinates
     * meet the transform's y-up convention.
     */
    public void setInternalTransformation(final IlvMathTransform transform){
        final IlvMathTransform forward = transform;
        final IlvMathTransform inverse = transform.getInverse();
        IlvProjection projection
        = new IlvProjection(false, true, 0) {
            
            @Override
            public IlvProjection copy() {
                // Returns the same instance; the projection has no mutable state of its own to
                // duplicate.
                return this;
            }
            
            @Override
            public void forward(IlvCoordinate latLon)
                    throws IlvToleranceConditionException {
                try {
                    IlvCoordinate dest = new IlvCoordinate();
                    forward.transform(latLon, dest);
                    IlvProjectionUtil.invertY(dest);
                    latLon.x = dest.x;
                    latLon.y = dest.y;
                } catch (IlvCoordinateTransformationException e) {
                    // Transformation failures are rethrown as tolerance errors, the only checked
                    // exception these overrides may throw.
                    throw new IlvToleranceConditionException(e.getMessage());
                }
            }
            
            @Override
            public void inverse(IlvCoordinate coord)
                    throws IlvToleranceConditionException {
                try {
                    IlvCoordinate dest = new IlvCoordinate();
                    IlvProjectionUtil.invertY(coord);
                    inverse.transform(coord, dest);
                    coord.x = dest.x;
                    coord.y = dest.y;
                } catch (IlvCoordinateTransformationException e) {
                    throw new IlvToleranceConditionException(e.getMessage());
                }
            }
            
            @Override
            protected void sForward(IlvCoordinate latLon)
            throws IlvToleranceConditionException {
                // forward and inverse are both overridden, and this hook throws on any call.
                throw new IlvToleranceConditionException("bad access"); //$NON-NLS-1$
            }
        };
        
        setCoordinateSystem(new IlvProjectedCoordinateSystem("mytcs", projection));
    }
    
    /**
     * Installs a linear mapping between the destination rectangle and dataBounds. Each call
     * replaces the coordinate system, so the last of this, setInternalTransformation and
     * setCoordinateSystem wins.
     */
    public void setDestinationBounds(Rectangle2D bounds){
        this.destinationBounds = bounds;
        final IlvMapDXFReader thisReference = this;
        IlvProjection projection
        = new IlvProjection(false, true, 0) {
            
            @Override
            public IlvProjection copy(){
                return this;
            }
            
            @Override
            public void forward(IlvCoordinate latLon)
            {
                // translate and scale coordinates from read domain to destination domain
                if (dataBounds == null)
                    thisReference.computeDataBounds();
                // Takes destination coordinates to data coordinates with y negated. Example:
                // destination (0,0,100,100) and data (0,-50,10,10) map y=100 to (100-0-100)*0.1+50
                // = 50 and y=0 to 40.
                latLon.x = (latLon.x - destinationBounds.getX()) * (dataBounds.getWidth()  / destinationBounds.getWidth()) +
                            dataBounds.getX();
                latLon.y = (latLon.y - destinationBounds.getY() - destinationBounds.getHeight()) * (dataBounds.getHeight()  / destinationBounds.getHeight()) -
                dataBounds.getY();
            }
            
            @Override
            public void inverse(IlvCoordinate coord)
            {
                // translate and scale coordinates from destination domain to read domain
                if (dataBounds == null)
                    thisReference.computeDataBounds();
                // Exact inverse of forward: in the same example, y=50 gives (50-50)*10+0+100 =
                // 100.
                coord.x = (coord.x - dataBounds.getX()) * (destinationBounds.getWidth()  / dataBounds.getWidth()) +
                destinationBounds.getX();
                coord.y = (coord.y + dataBounds.getY()) * (destinationBounds.getHeight()  / dataBounds.getHeight()) +
                destinationBounds.getY() + destinationBounds.getHeight();
                
            }
            
            @Override
            protected void sForward(IlvCoordinate latLon)
                    throws IlvToleranceConditionException {
                // As with the internal transformation, only forward and inverse are meant to run;
                // this hook throws on any call.
                throw new IlvToleranceConditionException("bad access"); //$NON-NLS-1$
            }
        };
        
        setCoordinateSystem(new IlvProjectedCoordinateSystem("mypcs", projection));
    }
}
