/*
 * Reads an SVG document into a temporary IlvManager through MapSVGGraphicFactory, then hands out
 * each resulting graphic as an IlvMapFeature tagged with a generated style name, one per
 * getNextFeature call. load parses the URL once and fills parallel lists of features and their
 * style names plus a map of styles by name; readers made by deriveReader skip parsing and share
 * their parent's lists while keeping their own cursor and filters. Filtering by region of
 * interest, by style name against the feature class code, and by graphic class happens during
 * iteration. The coordinate system is a custom projection built by setDestinationBounds or
 * setInternalTransformation.
 */
package ilog.views.maps.format.svg;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvRect;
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
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.format.IlvGeometryClassFilter;
import ilog.views.maps.format.dxf.IlvDXFFeatureRenderer;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.style.IlvMapStyle;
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
import ilog.views.svg.SVGInputStream;
import ilog.views.svg.SVGStreamFactory;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Iteration state (loaded features, cursor, cached bounds, coordinate system) is transient; what
 * gets persisted is the URL or the parent reference, the two filters, the destination bounds and
 * the region of interest.
 */
public class IlvMapSVGReader implements IlvMapRegionOfInterestIterator,
        IlvPersistentObject {

    final static String styleName = "Style";

    /**
     * One column per attribute; the three arrays below are read by index together, so they must
     * keep the same length.
     */
    private static final String[] attributeNames = new String[] { styleName, };

    private static final Class[] attributeTypes = new Class[] { IlvStringAttribute.class, };

    private static final boolean[] attributeFlags = new boolean[] { true, };

    /**
     * Shared by every feature this class returns: a single string attribute holding the feature's
     * generated style name.
     */
    static final IlvAttributeInfoProperty attributeInfo = new IlvAttributeInfoProperty(
            attributeNames, attributeTypes, attributeFlags);

    /**
     * Stays null for readers made by deriveReader, which take their data from parentReader
     * instead.
     */
    private URL url;

    /**
     * Null until load runs and again after dispose, so the next getNextFeature or getStyleMap call
     * reloads.
     */
    private transient ArrayList<IlvMapFeature> features;

    /**
     * Parallel to features: entry i is the style name of feature i.
     */
    private transient ArrayList<String> featureStyleNames;

    private transient HashMap<String, IlvMapStyle> styleByName;

    /**
     * Cursor into features for getNextFeature; load resets it to 0.
     */
    private transient int featureIndex;

    private transient IlvCoordinateSystem coordinateSystem;

    private IlvFeatureClassInformation featureClassInformation;

    private IlvGeometryClassFilter geometryClassFilter;

    /**
     * Union of all graphic bounding boxes in manager coordinates, read by the destination-bounds
     * projection and by getLatLonBounds.
     */
    private transient Rectangle2D.Double featureBounds;

    private transient Rectangle2D.Double latLonBounds;

    /**
     * Kept in degrees, x as longitude and y as latitude; null disables the spatial filter.
     */
    private Rectangle2D.Double regionOfInterest;

    private IlvMapSVGReader parentReader;

    private Rectangle2D destinationBounds;

    private IlvThreadMonitoringData monitoringData;

    public IlvMapSVGReader(URL url) {
        this.url = url;
    }

    /**
     * A string with a protocol such as "file:/data/map.svg" is used as a URL; a plain path such as
     * "data/map.svg" throws MalformedURLException and is turned into a file URI instead.
     */
    public IlvMapSVGReader(String fileName) throws MalformedURLException {
        try {
            url = new URL(fileName);
        } catch (MalformedURLException e) {
            File f = new File(fileName);
            url = f.toURI().toURL();
        }
    }

    /**
     * Loads on first use so the map of generated style names to styles is filled; it is shared
     * with the parent for derived readers.
     */
    HashMap<String, IlvMapStyle> getStyleMap() throws IOException {
        if (features == null) {
            load();
        }
        return styleByName;
    }

    /**
     * Returns the monitoring data.
     * 
     * @return The monitoring data or <code>null</code>.
     */
    public IlvThreadMonitoringData getMonitoringData() {
        return monitoringData;
    }

    /**
     * Sets the monitoring data.
     * 
     * @param monitoringData The monitoring data.
     */
    public void setMonitoringData(IlvThreadMonitoringData monitoringData) {
        this.monitoringData = monitoringData;
    }

    /**
     * Reads the fields written by write; each group is optional and a missing group leaves its
     * field null, so a reader saved with a parent reference comes back with a null URL.
     */
    public IlvMapSVGReader(IlvInputStream stream) {
        try {
            String sURL = stream.readString("url");
            url = new URL(sURL);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (IlvFieldNotFoundException ex) {
        } catch (IlvReadFileException ex) {
        }
        try {
            parentReader = (IlvMapSVGReader) stream.readPersistentObject("reference");
        } catch (IlvReadFileException ex) {
        }    
        try {
            String fcCode = stream.readString("fcCode");
            String fcName = stream.readString("fcName");
            featureClassInformation = new IlvFeatureClassInformation(fcName, fcCode);
        } catch (IlvReadFileException ex) {
        }
        try {
            String gcClassName = stream.readString("gcClass");
            String gcName = stream.readString("gcName");
            // Written by write, but older data may lack it.
            int gcOrder = 0;
            try {
                gcOrder = stream.readInt("gcOrder");
            } catch (IlvReadFileException e) {
                // assume 0 if not present
            }
            // Resolves the stored class name in the current class loader; if it cannot be found
            // the filter stays null and every geometry class is accepted.
            geometryClassFilter = new IlvGeometryClassFilter(Class
                    .forName(gcClassName), gcName, gcOrder);
        } catch (IlvReadFileException ex) {
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Rectangle2D.Double r = new Rectangle2D.Double();
            r.x = stream.readDouble("dx");
            r.y = stream.readDouble("dy");
            r.width = stream.readDouble("dwidth");
            r.height = stream.readDouble("dheight");
            // Goes through the setter rather than the field so the destination projection and
            // coordinate system are rebuilt.
            setDestinationBounds(r);
        } catch (IlvReadFileException e) {
        }
        try {
            Rectangle2D.Double r = new Rectangle2D.Double();
            r.x = stream.readDouble("x");
            r.y = stream.readDouble("y");
            r.width = stream.readDouble("width");
            r.height = stream.readDouble("height");
            regionOfInterest = r;
        } catch (IlvReadFileException e) {
        }
    }
    
    @Override
	public void write(IlvOutputStream stream) throws IOException {
    	// A derived reader writes only its parent reference, never its own URL, so the parent is
    	// written once and rebuilt by readPersistentObject.
    	if (parentReader != null) {
            stream.write("reference", parentReader);
        } else if (url != null) {
            stream.write("url", url.toExternalForm());
        }
    	if (featureClassInformation != null) {
            stream.write("fcCode", featureClassInformation.getCode());
            stream.write("fcName", featureClassInformation.getName());
        }
        if (geometryClassFilter != null) {
            stream.write("gcClass", geometryClassFilter.getFeatureClass().getName());
            stream.write("gcName", geometryClassFilter.getName());
            stream.write("gcOrder", geometryClassFilter.getOrder());
        }
        // The coordinate system itself is not written; on reading, these bounds are turned back
        // into a projection by setDestinationBounds.
        if (destinationBounds != null) {
            stream.write("dx", destinationBounds.getX());
            stream.write("dy", destinationBounds.getY());
            stream.write("dwidth", destinationBounds.getWidth());
            stream.write("dheight", destinationBounds.getHeight());
        }
        if (regionOfInterest != null) {
            stream.write("x", regionOfInterest.x);
            stream.write("y", regionOfInterest.y);
            stream.write("width", regionOfInterest.width);
            stream.write("height", regionOfInterest.height);
        }
    }

    /**
     * Reparses the SVG for a root reader, or reattaches to the parent's lists for a derived one,
     * and rewinds the cursor to the first feature.
     */
    public void restart() {
        try {
            load();
        } catch (IOException e) {
            // CHECKSTYLE:OFF
            e.printStackTrace();
            // CHECKSTYLE:ON
        }
    }

    /**
     * Fills features, featureStyleNames and styleByName and rewinds the cursor; parsing happens
     * only in the root reader.
     */
    private void load() throws IOException {
        if (parentReader != null) {
            // Loads the parent lazily so several derived readers share one parse; they hold the
            // same list objects, not copies.
            if (parentReader.features == null) {
                parentReader.load();
            }
            features = parentReader.features;
            featureStyleNames = parentReader.featureStyleNames;
            this.styleByName = parentReader.styleByName;
            featureIndex = 0;
        } else {
            features = new ArrayList<IlvMapFeature>();
            featureStyleNames = new ArrayList<String>();
            this.styleByName = new HashMap<String, IlvMapStyle>();
            // Temporary manager that receives the parsed graphics; collectFeatures empties it
            // afterwards.
            IlvManager manager = new IlvManager();

            MapSVGGraphicFactory f = new MapSVGGraphicFactory(manager);
            SVGStreamFactory factory = new SVGStreamFactory();
            // Routes SVG element creation through the map factory so paths and sets become
            // map-aware graphics.
            factory.getReaderConfigurator().setGraphicFactory(f);
            InputStream is = IlvURLUtil.openStream(url);
            try {
                SVGInputStream in = new SVGInputStream(
                        new BufferedInputStream(is), factory);
                // Lets relative references inside the SVG resolve against the document's own URL.
                in.setDocumentBase(url);
                try {
                    in.read(manager);
                } catch (IlvReadFileException e) {
                    // Turns read failures into IOException, the only checked exception callers of
                    // load handle.
                    throw new IOException(e.getMessage());
                }
            } finally {
                is.close();
            }
            f.collectFeatures(features);
            // Keyed by the style object itself so graphics with equal styles share one generated
            // name.
            HashMap<IlvMapStyle, IlvMapStyle> stylesMap = new HashMap<IlvMapStyle, IlvMapStyle>();
            featureStyleNames.clear();
            this.styleByName.clear();
            for (int i = 0; i < features.size(); i++) {
                IlvMapFeature feature = features.get(i);
                IlvMapStyle style = null;
                IlvGraphic obj = (IlvGraphic) feature.getId();
                if (obj instanceof IlvMapGraphic) {
                    IlvMapGraphic mapGraphic = (IlvMapGraphic) obj;
                    style = mapGraphic.getStyle();
                }
                // Graphics that are not IlvMapGraphic have a null style; nothing is ever stored
                // under a null key, so lookup returns null and they fall to the no-style branch.
                IlvMapStyle foundStyle = stylesMap.get(style);
                String styleName;
                if (foundStyle != null) {
                    styleName = foundStyle.getAttribute("Name").toString();
                } else if (style != null) {
                    stylesMap.put(style, style);
                    // The suffix is the number of distinct styles seen so far: the first new style
                    // gets base name plus 1, the second plus 2, and so on. The name is also stored
                    // on the style so later matches read it back.
                    styleName = IlvMapUtil.getString(IlvMapSVGReader.class, "IlvMapSVGReader.StyleBaseName") + stylesMap.size();
                    style.setAttribute("Name", styleName);
                    this.styleByName.put(styleName, style);
                } else {
                    styleName = IlvMapUtil.getString(IlvMapSVGReader.class, "IlvMapSVGReader.NoStyle");
                }
                featureStyleNames.add(styleName);
            }
            featureIndex = 0;
        }
    }

    /**
     * Returns the next feature that passes every filter, or null once the list is exhausted;
     * skipped features still advance the cursor.
     */
    public IlvMapFeature getNextFeature() throws IOException {
        if (features == null) {
            load();
        }

        int nbFeatures = features.size();
        while(featureIndex < nbFeatures) {
            IlvMapFeature feature = features.get(featureIndex);

            // Set before filtering, so skipped features also carry the reader's current coordinate
            // system.
            feature.setCoordinateSystem(getCoordinateSystem());
            String currentStyleName = featureStyleNames.get(featureIndex);
            featureIndex++;
            // Apply monitoring
            IlvThreadMonitoringData monitoringData = getMonitoringData();
            if (monitoringData != null) {
                // Maps iteration onto the 30 to 80 range with integer division: with 4 features,
                // after the third one 30 + 150 / 4 = 67.
                monitoringData.updateProgress(30 + 50 * featureIndex / nbFeatures);
            }
            IlvGraphic obj = (IlvGraphic) feature.getId();
            // check region of interest
            if (regionOfInterest != null){
                // Built per feature to compare graphic bounds with the region of interest, which
                // is held in degrees.
                IlvCoordinateTransformation ct = IlvCoordinateTransformation.CreateTransformation(getCoordinateSystem(), IlvGeographicCoordinateSystem.WGS84);
                try {
                    Rectangle2D.Double objectBounds = transformBounds(obj.boundingBox(), ct);
                    if (regionOfInterest != null){
                        // A zero-size box is a point, which intersects would never report, so
                        // containment is tested instead.
                        if (objectBounds.width == 0 && objectBounds.height == 0){
                            if (!regionOfInterest.contains(objectBounds.x, objectBounds.y))
                                continue;
                        }
                        else if (!regionOfInterest.intersects(objectBounds))
                            continue;
                    }
                } catch (IlvCoordinateTransformationException e) {
                    // If the bounds cannot be transformed the feature is not filtered out and goes
                    // on to the other checks.
                    e.printStackTrace();
                }
            }
            feature.setAttributeInfo(attributeInfo);
            IlvFeatureAttribute[] attributes = new IlvFeatureAttribute[1];
            // The feature class code is matched against the generated style name; the geometry
            // test below is the body of this if, so a feature must pass both to be returned.
            if (featureClassInformation == null || currentStyleName.equals(featureClassInformation.getCode()))
                if (geometryClassFilter == null || geometryClassFilter.accept(obj.getClass())) {
                    attributes[0] = new IlvStringAttribute(currentStyleName);
                    feature.setAttributes(new IlvFeatureAttributeProperty(attributeInfo, attributes));
                    return feature;
                }
        }
        
        // Apply monitoring
        IlvThreadMonitoringData monitoringData = getMonitoringData();
        // Signals completion once no feature is left.
        if (monitoringData != null) {
            monitoringData.updateProgress(100);
        }
        return null;
    }

    public void setCoordinateSystem(IlvCoordinateSystem tcs) {
        coordinateSystem = tcs;
    }

    @Override
    public boolean isGeoreferenced() {
        return true;
    }

    @Override
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    @Override
    public IlvCoordinate getUpperLeftCorner() {
        // Available only after getLatLonBounds has filled latLonBounds; upper left is minimum
        // longitude with maximum latitude.
        if (latLonBounds != null) {
            return new IlvCoordinate(latLonBounds.getMinX(), latLonBounds
                    .getMaxY());
        }
        return null;
    }

    @Override
    public IlvCoordinate getLowerRightCorner() {
        if (latLonBounds != null) {
            return new IlvCoordinate(latLonBounds.getMaxX(), latLonBounds
                    .getMinY());
        }
        return null;
    }

    @Override
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDXFFeatureRenderer(false);
    }

    @Override
    public void dispose() {
        // Drops only the feature list; the next access reloads, and lists already handed to
        // derived readers are unaffected.
        features = null;
    }

    public IlvMapRegionOfInterestIterator deriveReader(
            IlvFeatureClassInformation featureClassInformation,
            IlvGeometryClassFilter geometryClassFilter) {
        // The child gets no URL and loads through parentReader; the region of interest is not
        // carried over.
        IlvMapSVGReader newReader = new IlvMapSVGReader((URL)null);
        newReader.parentReader = this;
        newReader.setFeatureClassFilter(featureClassInformation);
        newReader.setGeometryClassFilter(geometryClassFilter);
        // Shares the parent's coordinate system object, whose projection reads the parent's
        // featureBounds and destinationBounds.
        newReader.coordinateSystem = this.coordinateSystem;
        newReader.destinationBounds = destinationBounds;
        return newReader;
    }
    
    public void setFeatureClassFilter(IlvFeatureClassInformation featureClassInformation) {
        this.featureClassInformation = featureClassInformation; 
    }

    public void setGeometryClassFilter(IlvGeometryClassFilter geometryClassFiter) {
        this.geometryClassFilter = geometryClassFiter; 
    }
    
    public void setRegionOfInterest(double startLongitude, double startLatitude, double endLongitude, double endLatitude) {
        // Inputs are in radians and may come in either order; they are normalised to a degree
        // rectangle. For longitudes 0.1 and -0.1 the origin is about -5.73 degrees and the width
        // about 11.46 degrees.
        regionOfInterest = new Rectangle2D.Double(Math.toDegrees(Math.min(startLongitude, endLongitude)), 
                Math.toDegrees(Math.min(startLatitude, endLatitude)), 
                Math.toDegrees(Math.abs(endLongitude - startLongitude)), 
                Math.toDegrees(Math.abs(endLatitude - startLatitude)));
    }

    /**
     * Returns this reader's objects bounds in degrees. Bounds are computed on
     * first call to this method.
     */
    public Rectangle2D getLatLonBounds() {
        // Computed once. If features are not loaded yet, or the transformation failed,
        // latLonBounds stays null and the next call tries again. featureBounds is no flag: the
        // destination projection computes it too.
        if (latLonBounds == null) {
            featureBounds = computeFeatureBounds();
            if (featureBounds != null) {
                IlvCoordinateTransformation ct = IlvCoordinateTransformation
                        .CreateTransformation(getCoordinateSystem(),
                                IlvGeographicCoordinateSystem.KERNEL);
                try {
                    latLonBounds = transformBounds(featureBounds, ct);
                } catch (IlvCoordinateTransformationException e) {
                    // CHECKSTYLE:OFF
                    e.printStackTrace();
                    // CHECKSTYLE:ON
                }
            }
        }
        return latLonBounds;
    }

    /**
     * Transforms all four corners rather than two because a projection may rotate or bend the box;
     * the result is the axis-aligned envelope of the transformed corners.
     */
    private static Rectangle2D.Double transformBounds(Rectangle2D r,
            IlvCoordinateTransformation ct)
            throws IlvCoordinateTransformationException {
        IlvCoordinate c1 = new IlvCoordinate(r.getX(), r.getY());
        // Manager y grows downward, so y is negated before handing the point to the coordinate
        // transformation; each corner repeats this.
        c1.y = -c1.y;
        ct.transform(c1, c1);
        IlvCoordinate c2 = new IlvCoordinate(r.getX() + r.getWidth(), r.getY());
        c2.y = -c2.y;
        ct.transform(c2, c2);
        IlvCoordinate c3 = new IlvCoordinate(r.getX() + r.getWidth(), r.getY()
                + r.getHeight());
        c3.y = -c3.y;
        ct.transform(c3, c3);
        IlvCoordinate c4 = new IlvCoordinate(r.getX(), r.getY()
                + r.getHeight());
        c4.y = -c4.y;
        ct.transform(c4, c4);
        double minX = Math.min(Math.min(Math.min(c1.x, c2.x), c3.x), c4.x);
        double minY = Math.min(Math.min(Math.min(c1.y, c2.y), c3.y), c4.y);
        double maxX = Math.max(Math.max(Math.max(c1.x, c2.x), c3.x), c4.x);
        double maxY = Math.max(Math.max(Math.max(c1.y, c2.y), c3.y), c4.y);
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Computes and returns this reader's objects bounds in the reader's
     * coordinate system.
     */
    private Rectangle2D.Double computeFeatureBounds() {
        // Returns null, and clears featureBounds, when no features are loaded; the result is also
        // stored in featureBounds as a side effect.
        IlvRect boundingBox = new IlvRect();
        featureBounds = null;
        if (features != null) {
            for (int i = 0; i < features.size(); i++) {
                IlvMapFeature feature = features.get(i);
                IlvGraphic obj = (IlvGraphic) feature.getId();
                IlvRect objectBox = obj.boundingBox();
                if (featureBounds == null) {
                    featureBounds = new Rectangle2D.Double(objectBox.x,
                            objectBox.y, objectBox.width, objectBox.height);
                } else {
                    // Grows the union to take in this box, starting from the first feature's box.
                    featureBounds.add(objectBox);
                }
            }
        }
        return featureBounds;
    }

    /**
     * Sets a custom coordinate transformation for this reader's features.
     * @param transform An {@link ilog.views.maps.srs.coordtrans.IlvMathTransform} object that will be used to transform coordinates before being
     * written in the {@link ilog.views.maps.graphic.IlvMapGraphic}'s coordinate system
     */
    public void setInternalTransformation(final IlvMathTransform transform) {
        // Wraps an arbitrary math transform in a projection so it can serve as the reader's
        // coordinate system; y is flipped after the forward transform and before the inverse one
        // to keep the manager's downward y axis consistent.
        final IlvMathTransform forwardTransform = transform;
        final IlvMathTransform inverseTransform = transform.getInverse();
        
        IlvProjection projection = new IlvProjection(false, true, 0) {

            @Override
            public IlvProjection copy() {
                // Returns the same instance since the projection holds no per-copy state beyond
                // the captured transforms.
                return this;
            }

            @Override
            public void forward(IlvCoordinate coord)
                    throws IlvToleranceConditionException {
                try {
                    IlvCoordinate transformedPoint = new IlvCoordinate();
                    // Writes into a separate point and copies back, so the input coordinate is
                    // changed only after the transform succeeds.
                    forwardTransform.transform(coord, transformedPoint);
                    IlvProjectionUtil.invertY(transformedPoint);
                    coord.x = transformedPoint.x;
                    coord.y = transformedPoint.y;
                    return;
                } catch (IlvCoordinateTransformationException e) {
                    // Transformation errors are reported as the exception type the projection
                    // interface declares.
                    throw new IlvToleranceConditionException(e.getMessage());
                }
                
            }

            @Override
            public void inverse(IlvCoordinate coord)
                    throws IlvToleranceConditionException {
                try {
                    IlvCoordinate transformedPoint = new IlvCoordinate();
                    // Flips the input in place first, so on failure the caller's coordinate is
                    // already modified.
                    IlvProjectionUtil.invertY(coord);
                    inverseTransform.transform(coord, transformedPoint);
                    coord.x = transformedPoint.x;
                    coord.y = transformedPoint.y;
                    return;
                } catch (IlvCoordinateTransformationException e) {
                    throw new IlvToleranceConditionException(e.getMessage());
                }
            }

            // forward and inverse are overridden directly, so this hook is not expected to be
            // reached.
            @Override
            protected void sForward(IlvCoordinate coord)
                    throws IlvToleranceConditionException {
                // Not called
                throw new IlvToleranceConditionException("bad access");
            }};
        setCoordinateSystem(new IlvProjectedCoordinateSystem("mytcs", projection)); 
    }
    
    /**
     * Sets the destination coordinate system bounds of this reader features. This internally defines an IlvProjection object to do the transformation. 
     */
    public void setDestinationBounds(final Rectangle2D bounds){
    	// Defines a linear projection between destinationBounds and featureBounds, with y flipped
    	// so destination y grows upward. It reads both fields at call time, so later changes to
    	// either take effect without rebuilding.
    	this.destinationBounds = bounds;
        IlvProjection projection = new IlvProjection(false, true, 0) {

            @Override
            public IlvProjection copy() {
                return this;
            }

            @Override
            public void forward(IlvCoordinate coord)
                    throws IlvToleranceConditionException {
            	if (featureBounds == null){
            		computeFeatureBounds();
            	}
            	// Destination to feature space. With feature bounds (0, 0, 100, 50) and
            	// destination (10, 20, 200, 100), point (110, 70) gives x = (110 - 10) * 0.5 + 0 =
            	// 50 and y = (70 - 20 - 100) * 0.5 - 0 = -25.
            	coord.x = (coord.x - destinationBounds.getX()) * (featureBounds.getWidth()/ destinationBounds.getWidth()) + featureBounds.getX();
            	coord.y = (coord.y - destinationBounds.getY() - destinationBounds.getHeight()) * (featureBounds.getHeight()/ destinationBounds.getHeight()) - featureBounds.getY();
            }

            @Override
            public void inverse(IlvCoordinate coord)
                    throws IlvToleranceConditionException {
            	// featureBounds is filled from the loaded features on first use.
            	if (featureBounds == null)
            		computeFeatureBounds();
                // Feature to destination, the exact reverse of forward: (50, -25) gives x = 50 * 2
                // + 10 = 110 and y = (-25 + 0) * 2 + 20 + 100 = 70, so the top of the features
                // maps to the destination's top edge.
                coord.x = (coord.x - featureBounds.getX()) * (destinationBounds.getWidth()/ featureBounds.getWidth()) + destinationBounds.getX();
                coord.y = (coord.y + featureBounds.getY()) * (destinationBounds.getHeight()/ featureBounds.getHeight()) + destinationBounds.getY() + destinationBounds.getHeight();
            }

            @Override
            protected void sForward(IlvCoordinate coord)
                    throws IlvToleranceConditionException {
                // Not called
                throw new IlvToleranceConditionException("bad access");
            }};
    setCoordinateSystem(new IlvProjectedCoordinateSystem("mypcs", projection)); 
    }
}
