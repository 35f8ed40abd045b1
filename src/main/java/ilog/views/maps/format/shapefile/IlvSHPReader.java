package ilog.views.maps.format.shapefile;

import ilog.jlm.Jlm;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLookAheadFeatureIterator;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.attribute.IlvAttributeArray;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapMultiPointInterface;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.internalutil.IlvBufferedRandomAccessFile;
import ilog.views.maps.internalutil.IlvRandomAccessDataInput;
import ilog.views.maps.internalutil.IlvRandomAccessURL;
import ilog.views.maps.rendering.IlvDefaultAreaRenderer;
import ilog.views.maps.rendering.IlvDefaultCurveRenderer;
import ilog.views.maps.rendering.IlvDefaultMultiPointRenderer;
import ilog.views.maps.rendering.IlvDefaultPointRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

/**
 * This class is a reader for ESRI shapefiles.
 * <p>This class reads files in the format expected by ArcView. It
 * supports the geometric feature types except multi-patch surfaces, but
 * does not read associated metadata from dBase files, except for the Z
 * value and M value attributes, if they exist. If necessary you can
 * subclass this class to handle user attributes.
 */
public class IlvSHPReader implements IlvLookAheadFeatureIterator {

    private static boolean registered = false;
    private static final Runnable releaseListener = 
        new Runnable() {
            public void run() {
                registered = false;
            }
        };
    private IlvMapInput input;

    // only used when the shapefile can be accessed using random access
    private DataInput dataInput = null;
    private boolean indexed = false;
    private IlvRandomAccessDataInput randomAccessInput = null;
    private IlvShapeFileIndex shapeIndex = null;

    private int shapeType;
    private IlvCoordinate upperLeft = new IlvCoordinate();
    private IlvCoordinate lowerRight = new IlvCoordinate();
    private double zMin, zMax;
    private double minMeasure, maxMeasure;

    // data used while reading a feature
    private IlvMapFeature feature = new IlvMapFeature();
    private IlvMapPoint pointGeometry = new IlvMapPoint();
    private IlvMapMultiPoint multiPointGeometry = new IlvMapMultiPoint();
    private IlvMapMultiCurve multiCurveGeometry = new IlvMapMultiCurve();
    private IlvMapMultiArea multiAreaGeometry = new IlvMapMultiArea();


    // temporary data, reused to avoid allocating buffers
    // for each feature
    private IlvDoubleAttribute[] measureAttributes = null;
    private IlvAttributeArray measureArray = null;
    private IlvDoubleAttribute[] zAttributes = null;
    private IlvAttributeArray zArray = null;

    private Vector parts = new Vector(0, 0);
    private IlvMapMultiPointInterface[] partGeometries = null;
    private int[] partIndices = null;
    private IlvCoordinate[] pointBuffer = null;
    private int pointCursor = 0;

    private IlvAttributeInfoProperty attributeInfo;
    private boolean attributeInfoBuilt = false;
    private IlvFeatureAttributeProperty featureAttributes;

    int featureIndex = 0;
    private IlvCoordinateSystem coordinateSystem;

    /**
     * Constant used to mark a feature as having null shape.
     */
    public static final int NULL	       = 0;
    /**
     * Constant used to mark a point shape.
     */
    public static final int POINT          = 1;
    /**
     * Constant used to mark a polyline shape.
     */
    public static final int POLYLINE       = 3;
    /**
     * Constant used to mark a polygon shape.
     */
    public static final int POLYGON        = 5;
    /**
     * Constant used to mark a set of points shape.
     */
    public static final int MULTIPOINT     = 8;
    /**
     * Constant used to mark a 3D point.
     */
    public static final int POINTZ         = 11;
    /**
     * Constant used to mark a 3D polyline.
     */
    public static final int POLYLINEZ      = 13;
    /**
     * Constant used to mark a 3D polygon.
     */
    public static final int POLYGONZ       = 15;
    /**
     * Constant used to mark a 3D set of points.
     */
    public static final int MULTIPOINTZ    = 18;
    /**
     * Constant used to mark a point with a valued measure.
     */
    public static final int POINTM         = 21;
    /**
     * Constant used to mark a polyline with valued measures.
     */
    public static final int POLYLINEM      = 23;
    /**
     * Constant used to mark a polygon with valued measures.
     */
    public static final int POLYGONM       = 25;
    /**
     * Constant used to mark a set of points with valued measures.
     */
    public static final int MULTIPOINTM    = 28;
    /**
     * Constant used to mark a multi-patch surface.
     */
    public static final int MULTIPATCH     = 31;

    /**
     * Creates an IlvSHPReader from the given file.
     * @param path A String containing the path to the file
     * @exception java.io.IOException An I/O error occurred
     * @exception ilog.views.maps.format.IlvMapFormatException An exception
     *            occured while parsing the data
     */
    public IlvSHPReader(String path)
        throws IOException, IlvMapFormatException
    {
        this(path, null);
    }

    /**
     * Creates an IlvSHPReader from the given file.
     * @param path  A String containing the path to the file
     * @param indexPath     A String containing the path to the index file
     *     or null if none.
     * @exception java.io.IOException An I/O error occurred
     * @exception ilog.views.maps.format.IlvMapFormatException An exception
     *            occured while parsing the data
     */
    public IlvSHPReader(String path, String indexPath)
        throws IOException, IlvMapFormatException
    {
        // The delegated constructor reads the header before these fields are set. The file is
        // buffered in 4096-byte blocks, and indexed marks the input as seekable.
        this(new IlvBufferedRandomAccessFile(path, 4096));
        this.dataInput = input.getInput();
        randomAccessInput =
            (IlvRandomAccessDataInput)dataInput;
        indexed = true;
        if (indexPath != null)
            shapeIndex = new IlvShapeFileIndex(indexPath);
    }

    /**
     * Creates an IlvSHPReader from the given URL.
     * @param url An URL containing the file
     * @exception java.io.IOException An I/O error occurred
     * @exception ilog.views.maps.format.IlvMapFormatException An exception
     *            occured while parsing the data
     */
    public IlvSHPReader(URL url)
        throws IOException, IlvMapFormatException
    {
        // No index file is attached, so getFeatureAt throws for readers built from a URL.
        this(new IlvRandomAccessURL(url));
        this.dataInput = input.getInput();
        this.randomAccessInput =
            (IlvRandomAccessDataInput)dataInput;
        indexed = true;
    }

    /**
     * Creates an IlvSHPReader from the given DataInput.
     * @param input A DataInput
     * @exception java.io.IOException An I/O error occurred
     * @exception ilog.views.maps.format.IlvMapFormatException An exception occured while parsing the data
     */
    public IlvSHPReader(DataInput input)
        throws IOException, IlvMapFormatException
    {
        // A reader built only from a DataInput leaves dataInput null, so dispose does not close
        // that input and getFeatureAt is unsupported.
        this.input = new IlvMapInput(input);
        readHeader();
    }

    /**
     * Get Attribute Information for the Shapefile
     */
    public IlvAttributeInfoProperty getAttributeInfo() {
        if (!hasAttributes)
            return null;
        // Built once, from the header shape type. M types get a single "Measure_shp" column. Z
        // types get "Z_shp" at index 0 and "Measure_shp" at index 1, which is why the Z readers
        // store measures at index 1. Point types hold one double per column, and the other types
        // hold an array with one value per point. Every other type has no attribute info.
        if (!attributeInfoBuilt) {
            String[] names;
            Class[] classes;
            boolean[] nullable;
            switch (shapeType) {
            case POINTM: case POLYLINEM: case POLYGONM:
            case MULTIPOINTM:
                names = new String[] {"Measure_shp"};
                classes = new Class[1];
                nullable = new boolean[] {true};
                if (shapeType == IlvSHPReader.POINTM)
                    classes [0] = IlvDoubleAttribute.class;
                else
                    classes [0] = IlvAttributeArray.class;
                attributeInfo = new IlvAttributeInfoProperty(names, classes, nullable);
                featureAttributes
                    = new IlvFeatureAttributeProperty(attributeInfo,
                                                new IlvFeatureAttribute[1]);
                break;
            case POINTZ: case POLYLINEZ: case POLYGONZ:
            case MULTIPOINTZ:
                names = new String[] {"Z_shp", "Measure_shp"};
                classes = new Class[2];
                nullable = new boolean[] {true, true};
                if (shapeType == IlvSHPReader.POINTZ) {
                    classes [0] = IlvDoubleAttribute.class;
                    classes [1] = IlvDoubleAttribute.class;
                }
                else {
                    classes [0] = IlvAttributeArray.class;
                    classes [1] = IlvAttributeArray.class;
                }
                attributeInfo = new IlvAttributeInfoProperty(names, classes, nullable);
                featureAttributes
                    = new IlvFeatureAttributeProperty(attributeInfo,
                                                new IlvFeatureAttribute[2]);
                break;
            case MULTIPATCH:
            case POINT: case POLYLINE: case POLYGON:
            case NULL: case MULTIPOINT:
                attributeInfo = null;
                break;
            default:
                attributeInfo = null;
                break;
            }
            attributeInfoBuilt = true;
        }
        return attributeInfo;
    }

    /**
     * Close any underlying input.
     */
    public void dispose() {
        // Close errors are ignored. Fields are nulled, so a second call does nothing, but after
        // disposal the reader has no input to read from.
        try {
            if (dataInput != null) {
                if (dataInput instanceof DataInputStream) {
                    ((DataInputStream) dataInput).close();
                } else if (dataInput instanceof IlvRandomAccessDataInput) {
                    ((IlvRandomAccessDataInput) dataInput).close();
                }
            }
        } catch (Exception ex) {
        }
        dataInput = null;
        randomAccessInput = null;
        try {
            if (shapeIndex != null) {
                shapeIndex.dispose();
                shapeIndex = null;
            }
        } catch (Exception ex) {
        }
        input = null;
    }

    @Override
    public void finalize() {
        dispose();
    }


    /* 
     * Reads and parses the header of the shapefile.
     * @exception java.io.IOException
     * @exception ilog.views.maps.format.IlvMapFormatException An exception
     *            occured while parsing the data
     */
    private void readHeader()
        throws IOException, IlvMapFormatException
    {
        IlvMapInput in = input;

        // The file code 9994 and the file length are big-endian. The version, the shape type and
        // all doubles are little-endian. The header spans 100 bytes: 4 + 20 + 4 + 4 + 4 + 32 + 16
        // + 16.
        if (in.readBigInt() != 9994)
            throw new IlvMapFormatException("Not a Shapefile (bad file code)");
        in.skipBytes(20);		// skip unused bytes
        in.readBigInt();		// file length
        if (!registered) {
            Jlm.removePropertyChangeListener("Module-Maps", IlvMapsProduct.class,
                                       IlvMapsProduct.getReleaseDate(), releaseListener);
            registered = true;
        }

        if (in.readLittleInt() != 1000)
            throw new IlvMapFormatException("Bad Shapefile version number");

        shapeType = in.readLittleInt();

        // bounding box stored as Xmin, Ymin, Xmax, Ymax
        upperLeft.x = in.readLittleDouble();
        // Ymin goes to lowerRight and Ymax to upperLeft. So upperLeft is (Xmin, Ymax) and
        // lowerRight is (Xmax, Ymin), with y growing upward.
        lowerRight.y = in.readLittleDouble();
        lowerRight.x = in.readLittleDouble();
        upperLeft.y = in.readLittleDouble();

        zMin = in.readLittleDouble();
        zMax = in.readLittleDouble();

        minMeasure = in.readLittleDouble();
        maxMeasure = in.readLittleDouble();
    }

    /**
     * Returns the type of the shape. <p>The resulting value will be
     * one of the valid shape type values,
     * including <code>NULL, POINT, POLYLINE, POLYGON, MULTIPOINT,
     * POINTZ, POLYLINEZ, POLYGONZ, MULTIPOINTZ, POINTM, POLYLINEM,
     * POLYGONM, MULTIPOINTM,</code> or <code>MULTIPATCH</code>.
     * @return The type identifier.
     */
    public final int getShapeType() {
        return shapeType;
    }

    /**
     * Returns a short string description of the shape type.
     * @return A String describing the shape type. It can be one of
     * <CODE>"NULL", "POINT", "POLYLINE", "POLYGON", "MULTIPOINT",
     * "3D POINT", "3D POLYLINE", "3D POLYGON", "3D MULTIPOINT",
     * "VALUED POINT", "VALUED POLYLINE", "VALUED POLYGON",
     * "VALUED MULTIPOINT",</CODE> or <CODE>"MULTI PATCH SURFACE"</CODE>.
     */
    public String getShapeTypeDescription() {
        switch (shapeType) {
        case NULL:	return "NULL";
        case POINT:     return "POINT";
        case POLYLINE:  return "POLYLINE";
        case POLYGON:   return "POLYGON";
        case MULTIPOINT: return "MULTIPOINT";
        case POINTZ: return "3D POINT";
        case POLYLINEZ: return "3D POLYLINE";
        case POLYGONZ: return "3D POLYGON";
        case MULTIPOINTZ: return "3D MULTIPOINT";
        case POINTM: return "VALUED POINT";
        case POLYLINEM: return "VALUED POLYLINE";
        case POLYGONM: return "VALUED POLYGON";
        case MULTIPOINTM: return "VALUED MULTIPOINT";
        case MULTIPATCH: return "MULTI PATCH SURFACE";
        default: return "UNKNOWN";
        }
    }



    /**
     * Returns the upper left corner point of the shapefile bounding box.
     */
    public IlvCoordinate getUpperLeftCorner() {
        // Returns a copy so callers cannot alter the stored bounding box.
        return new IlvCoordinate(upperLeft);
    }

    /**
     * Returns the lower right corner point of the shapefile bounding box.
     */
    public IlvCoordinate getLowerRightCorner() {
        return new IlvCoordinate(lowerRight);
    }

    /**
     * Returns the minimum Z value.
     */
    public double getZMin() {
        return zMin;
    }

    /**
     * Returns the maximum Z value.
     */
    public double getZMax() {
        return zMax;
    }

    /**
     * Returns the minimum measure value.
     */
    public double getMinMeasure() {
        return minMeasure;
    }

    /**
     * Returns the maximum measure value.
     */
    public double getMaxMeasure() {
        return maxMeasure;
    }

    /**
     * Returns the i-th feature.
     * @param index Position of the feature to read.
     * @return The i-th feature read from the file.
     * @exception java.io.IOException
     */
    public IlvMapFeature getFeatureAt(int index)
        throws IOException
    {
        // Random access needs both an index file and a seekable input. Only the path constructor
        // given a non-null index path provides both.
        if (this.shapeIndex == null || !indexed)
            throw new UnsupportedOperationException("No index file.");
        if (index < 0 || index >= shapeIndex.getRecordCount())
            throw new IllegalArgumentException("Index out of range");
        long offset = shapeIndex.getRecordOffset(index);
        randomAccessInput.seek(offset);
        // featureIndex is set so the returned feature's id equals index and sequential reading
        // continues with the following record.
        this.featureIndex = index;
        return getNextFeature();
    }

    /**
     * Returns next feature or <CODE>null</CODE> if end of file has been
     * reached.
     */
    public IlvMapFeature getNextFeature()
        throws IOException, IlvMapFormatException
    {
        boolean hasMoreFeatures = true;
        // Called first so featureAttributes exists before the Z and M readers store values into
        // it.
        getAttributeInfo();
        try {
            int length = readRecordLength();
            long beginIndex = input.getIndex();
            // recordEnd must be set before readShape runs, because checkRecordCounts and
            // atRecordEnd measure the remaining bytes against it while the shape is parsed.
            recordEnd = beginIndex + length;
            // The read methods here fill and return the single feature field, so every call
            // returns the same object refilled with the new record.
            feature = readShape();
            long endIndex = input.getIndex();
            // Content the reader did not consume is skipped so the next call starts on the next
            // record header. With a length of 40 and 28 bytes read, 12 bytes are skipped.
            if (endIndex < beginIndex + length) {
                input.skipBytes(length - (int) (endIndex - beginIndex));
            }
	    feature.setId(new Integer(featureIndex));
            this.featureIndex++;
        } catch (EOFException eof) {
            hasMoreFeatures = false;
        }
        if (hasMoreFeatures) {
            feature.setCoordinateSystem(coordinateSystem);
            return feature;
        } else
            return null;
    }

    /**
     * Skips a whole record using its stored length. It always returns true. At end of file, the
     * EOFException from the record header propagates.
     */
    public boolean skipNextFeature() throws IOException {
        int length = readRecordLength();
        input.skipBytes(length);
        this.featureIndex++;
        return true;
    }

    public int getNextFeatureIndex() {
        return featureIndex;
    }

    /**
     * Matches the id that getNextFeature gives the next feature it reads.
     */
    public Object getNextFeatureId() throws IOException {
        return new Integer(getNextFeatureIndex());
    }

    private final int readRecordLength()
        throws IOException
    {
        IlvMapInput in = input;
        in.readBigInt(); // skip record number
        // Record headers are big-endian: a record number, ignored here, then the content length in
        // 16-bit words, doubled here to get bytes. A stored length of 20 means 40 content bytes
        // follow the 8-byte header.
        return 2 * in.readBigInt();
    }

    private final IlvMapFeature readShape()
        throws IOException
    {
        // Dispatches on each record's own type, not the header type. MULTIPATCH and any unknown
        // code raise IlvMapFormatException with the stream position.
        int shapetype = input.readLittleInt();
        switch(shapetype) {
        case NULL: return readNullShape();
        case POINT: return readPointShape();
        case POLYLINE: return readPolylineShape();
        case POLYGON: return readPolygonShape();
        case MULTIPOINT: return readMultiPointShape();
        case POINTZ: return readPointZShape();
        case POLYLINEZ: return readPolylineZShape();
        case POLYGONZ: return readPolygonZShape();
        case MULTIPOINTZ: return readMultiPointZShape();
        case POINTM: return readPointMShape();
        case POLYLINEM: return readPolylineMShape();
        case POLYGONM: return readPolygonMShape();
        case MULTIPOINTM: return readMultiPointMShape();
        default: throw new IlvMapFormatException("unknown type "
                                           +Integer.toString(shapetype)
                                           +"("+Integer.toHexString(shapetype)+")"
                                           + " at position " + input.getIndex()); 
        }
    }

    private long recordEnd;
    private boolean hasAttributes = true;

    /**
     * When the 2D data already fills the record, no Z or M section follows. The feature then
     * carries no attributes, and hasAttributes becomes false. This makes getAttributeInfo return
     * null until a later record holds extra data.
     */
    private boolean atRecordEnd() {
        if (input.getIndex() == recordEnd) {
            feature.setAttributeInfo(null);
            feature.setAttributes(null);
            hasAttributes = false;
            return true;
        } else {
            hasAttributes = true;
            return false;
        }
    }

    /**
     * Reads any feature with a null shape. This implementation may returns
     * a null geometry. The returned feature has a null AttributeInfo and a
     * null Attributes.
     */
    protected IlvMapFeature readNullShape() throws IOException {
        // Null-shape records carry no geometry and no attributes.
        feature.setGeometry(null);
        feature.setAttributes(null);
        feature.setAttributeInfo(null);
        return feature;
    }

    /**
     * Reads any feature with a point shape. The geometry will hold an
     * IlvMapPoint. The returned feature has a null AttributeInfo and
     * a null Attributes.
     */
    protected IlvMapFeature readPointShape() throws IOException {
        readPoint(pointGeometry.getPoint());
        feature.setGeometry(pointGeometry);
        feature.setAttributes(null);
        feature.setAttributeInfo(null);
        return feature;
    }
    /**
     * Reads any feature with a point M shape. This method calls
     * readPointShape() and reads the M-value. The returned feature
     * can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature will always have an AttributeInfo
     * and an Attributes. The attribute info is read from that available in
     * subclass of this class.
     */
    protected IlvMapFeature readPointMShape() throws IOException {
        IlvMapFeature feat = readPointShape();
        if (atRecordEnd())
            return feat;
        // A point carries a single measure right after its coordinates, with no M range before it.
        IlvDoubleAttribute[] attributes = readMeasures(1);
        feat.setAttributeInfo(getAttributeInfo());
        featureAttributes.unsafeSetAttribute(0, attributes[0]);
        feat.setAttributeInfo(attributeInfo);
        feat.setAttributes(featureAttributes);
        return feat;
    }

    /**
     * Reads any feature with a point Z shape. This method calls
     * readPointShape() and reads the Z-value. The returned feature
     * can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature will always have an AttributeInfo
     * and an Attributes. The attribute info is read from that available in
     * subclass of this class.
     */
    protected IlvMapFeature readPointZShape() throws IOException {
        IlvMapFeature feat = readPointShape();
        if (atRecordEnd())
            return feat;
        IlvDoubleAttribute[] zattrs = readZValues(1);
        ((IlvAttributeProperty)featureAttributes).unsafeSetValue(0, new IlvDoubleAttribute(zattrs[0]));
        // The M value is optional, as for the other Z shapes.
        IlvDoubleAttribute[] measureAttrs = input.getIndex() < recordEnd ? readMeasures(1) : null;
        ((IlvAttributeProperty)featureAttributes).unsafeSetValue(1, measureAttrs == null ? null : measureAttrs[0]);
        feat.setAttributeInfo(attributeInfo);
        feat.setAttributes(featureAttributes);
        return feat;
    }

    /**
     * Reads any feature with a multi-point shape. The returned feature
     * can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature has a null AttributeInfo and
     * a null Attributes.
     */
    protected IlvMapFeature readMultiPointShape() throws IOException {
        skipBoundingBox();
        // Multipoints have no part table, so the counts are checked with zero parts and all points
        // go into one multipoint.
        int numPoints = input.readLittleInt();
        checkRecordCounts(0, numPoints);
        ensurePointCapacity(numPoints);
        pointCursor = 0;
        readPartPoints(numPoints, multiPointGeometry);
        feature.setGeometry(multiPointGeometry);
        feature.setAttributeInfo(null);
        feature.setAttributes(null);
        return feature;
    }

    /**
     * Reads any feature with a multi-point M shape. This method calls
     * readMultiPointShape() and reads the M-values. The returned feature
     * can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature will always have an AttributeInfo
     * and an Attributes. The attribute info is read from that available in
     * subclass of this class.
     */
    protected IlvMapFeature readMultiPointMShape() throws IOException {
        IlvMapFeature feat = readMultiPointShape();
        if (atRecordEnd())
            return feat;
        IlvMapMultiPoint geom
            = (IlvMapMultiPoint)feat.getGeometry();
        // The M section is optional and is read only if bytes remain before recordEnd. Its range
        // is read and discarded, then one measure per point follows.
        if (input.getIndex() < recordEnd) {
            // skip M-range
            float mMin = (float)input.readLittleDouble();
            float mMax = (float)input.readLittleDouble();
            int numMeasures = geom.getPointCount();
            IlvDoubleAttribute[] attributes = readMeasures(numMeasures);
            setMeasureAttributes(featureAttributes, 0, attributes, numMeasures);
        }
        feat.setAttributeInfo(attributeInfo);
        feat.setAttributes(featureAttributes);
        return feat;
    }

    /**
     * Reads any feature with a multi-point Z shape. This method calls
     * readMultiPointShape() and reads the Z-value and M-values. The returned
     * feature
     * can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature will always have an AttributeInfo
     * and an Attributes. The attribute info is read from that available in
     * subclass of this class.
     */
    protected IlvMapFeature readMultiPointZShape() throws IOException {
        IlvMapFeature feat = readMultiPointShape();
        if (atRecordEnd())
            return feat;
        IlvMapGeometry g = feat.getGeometry();
        // Once anything follows the 2D data, the Z range and one Z value per point are read
        // unconditionally. Only the M section after them is optional.
        float zMin = (float)input.readLittleDouble();
        float zMax = (float)input.readLittleDouble();
        int numPoints = ((IlvMapMultiPoint)g).getPointCount();
        IlvDoubleAttribute[] zattrs = readZValues(numPoints);
        setZAttributes(featureAttributes, 0, zattrs, numPoints);
        if (input.getIndex() < recordEnd) {
            float mMin = (float)input.readLittleDouble();
            float mMax = (float)input.readLittleDouble();
            IlvDoubleAttribute[] measureAttrs = readMeasures(numPoints);
            setMeasureAttributes(featureAttributes, 1, measureAttrs, numPoints);
        }
        feat.setAttributeInfo(attributeInfo);
        feat.setAttributes(featureAttributes);
        return feat;
    }

    /**
     * Reads any feature with a polyline shape. The returned feature
     * can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature has a null AttributeInfo and
     * a null Attributes.
     */
    protected IlvMapFeature readPolylineShape() throws IOException {
        skipBoundingBox();
        readParts();
        int numParts = parts.size();
        IlvMapFeature feat = feature;
        // One part gives the line string itself. Zero or several parts give the reused
        // multi-curve.
        if (numParts == 1)
            feat.setGeometry((IlvMapLineString)parts.elementAt(0));
        else {
            multiCurveGeometry.removeAll();
            for (int i = 0; i < numParts; i++) {
                multiCurveGeometry.addCurve((IlvMapLineString)parts.elementAt(i));
            }
            feat.setGeometry(multiCurveGeometry);
        }
        feat.setAttributeInfo(null);
        feat.setAttributes(null);
        return feat;
    }

    /**
     * Reads any feature with a polyline M shape. This method calls
     * readPolylineShape() and reads the M-range. The returned
     * feature can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature will always have an AttributeInfo
     * and an Attributes. The attribute info is read from that available in
     * subclass of this class.
     */
    protected IlvMapFeature readPolylineMShape() throws IOException {
        IlvMapFeature feat = readPolylineShape();
        if (atRecordEnd())
            return feat;
        IlvMapGeometry geom = feat.getGeometry();
        int numParts = 1;
        if (geom instanceof IlvMapMultiCurve)
            numParts = ((IlvMapMultiCurve)geom).getCardinal();
        int numPoints = 0;
        if (geom instanceof IlvMapLineString)
            numPoints = ((IlvMapLineString)geom).getPointCount();
        else for (int i = 0; i < numParts; i++) {
            // Point counts are summed over all parts because one measure is stored per point, in
            // file order, across the whole record.
            numPoints += ((IlvMapLineString)((IlvMapMultiCurve)geom).getCurve(i)).getPointCount();
        }
        if (input.getIndex() < recordEnd) {
            // skip M-range
            float mMin = (float)input.readLittleDouble();
            float mMax = (float)input.readLittleDouble();
            IlvDoubleAttribute[] values = readMeasures(numPoints);
            setMeasureAttributes(featureAttributes, 0, values, numPoints);
        }
        feat.setAttributeInfo(attributeInfo);
        feat.setAttributes(featureAttributes);
        return feat;
    }

    /**
     * Reads any feature with a polyline Z shape. This method calls
     * readPolylineShape() and reads the Z-range and M-range. The returned
     * feature can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature will always have an AttributeInfo
     * and an Attributes. The attribute info is read from that available in
     * subclass of this class.
     */
    protected IlvMapFeature readPolylineZShape() throws IOException {
        IlvMapFeature feat = readPolylineShape();
        if (atRecordEnd())
            return feat;
        IlvMapGeometry geom = feat.getGeometry();
        int numParts = 1;
        if (geom instanceof IlvMapMultiCurve)
            numParts = ((IlvMapMultiCurve)geom).getCardinal();
        int numPoints = 0;
        if (geom instanceof IlvMapLineString)
            numPoints = ((IlvMapLineString)geom).getPointCount();
        else for (int i = 0; i < numParts; i++) {
            numPoints += ((IlvMapLineString)((IlvMapMultiCurve)geom).getCurve(i)).getPointCount();
        }
        // Same layout as for multipoints: the Z block is required here, while the M block after it
        // is read only if bytes remain.
        float zMin = (float)input.readLittleDouble();
        float zMax = (float)input.readLittleDouble();
        IlvDoubleAttribute[] zattrs = readZValues(numPoints);
        setZAttributes(featureAttributes, 0, zattrs, numPoints);
        if (input.getIndex() < recordEnd) {
            float mMin = (float)input.readLittleDouble();
            float mMax = (float)input.readLittleDouble();
            IlvDoubleAttribute[] measureAttrs = readMeasures(numPoints);
            setMeasureAttributes(featureAttributes, 1, measureAttrs, numPoints);
        }
        feat.setAttributeInfo(attributeInfo);
        feat.setAttributes(featureAttributes);
        return feat;
    }

    /**
     * Reads any feature with a polygon shape. The returned feature
     * can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature has a null AttributeInfo and
     * a null Attributes.
     */
    protected IlvMapFeature readPolygonShape() throws IOException {
        skipBoundingBox();
        readParts();
        IlvMapPolygon pol;
        multiAreaGeometry.removeAll();
        int numParts = parts.size();
        // The first ring opens a polygon. Each later ring whose start point lies inside the
        // current polygon's exterior ring becomes a hole. Any other ring closes that polygon and
        // opens a new one. Only the current polygon is tested, so a hole is attached only when it
        // follows its own outer ring. A record with no parts yields one polygon with an empty
        // ring.
        pol =
            numParts > 0 ? new IlvMapPolygon(new IlvMapSegmentRing((IlvMapLineString)parts.elementAt(0))) :
            new IlvMapPolygon(new IlvMapSegmentRing());
        for (int i = 1; i < numParts; i++) {
            IlvMapLineString ring = (IlvMapLineString)parts.elementAt(i);
            if (pol.getExteriorRing().contains(ring.getStartPoint()))
                pol.addInteriorRing(new IlvMapSegmentRing(ring));
            else {
                multiAreaGeometry.addArea(pol);
                pol = new
                    IlvMapPolygon(new IlvMapSegmentRing(ring));
            }
        }
        // A single polygon is returned as is. Two or more are wrapped in the reused multi-area.
        if (multiAreaGeometry.getCardinal() == 0)
            feature.setGeometry(pol);
        else {
            multiAreaGeometry.addArea(pol);
            feature.setGeometry(multiAreaGeometry);
        }
        feature.setAttributeInfo(null);
        feature.setAttributes(null);
        return feature;
    }

    /**
     * Reads any feature with a polygon M shape. This method calls
     * readPolygonShape() and reads the M-range. The returned feature
     * can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature will always have an AttributeInfo
     * and an Attributes. The attribute info is read from that available in
     * subclass of this class.
     */
    protected IlvMapFeature readPolygonMShape() throws IOException {
        IlvMapFeature feat = readPolygonShape();
        if (atRecordEnd())
            return feat;
        IlvMapGeometry geom = feat.getGeometry();
        int numParts;
        if (geom instanceof IlvMapMultiArea)
            numParts = ((IlvMapMultiArea)geom).getCardinal();
        else numParts = 1;
        int numPoints = 0;
        for (int i = 0; i < numParts; i++) {
            IlvMapPolygon pol;
            if (geom instanceof IlvMapMultiArea)
                pol = (IlvMapPolygon)((IlvMapMultiArea)geom).getArea(i);
            else pol = (IlvMapPolygon)geom;
            // Exterior and interior rings are counted alike, since the file stores one measure per
            // vertex of every ring.
            numPoints += ((IlvMapLineString)pol.getExteriorRing().getOutline()).getPointCount();
            for (int j = 0; j < pol.getInteriorRingCount(); j++) {
                numPoints
                    += ((IlvMapLineString)pol.getInteriorRing(j).getOutline()).getPointCount();
            }
        }
        if (input.getIndex() < recordEnd) {
            // skip M-range
            float mMin = (float)input.readLittleDouble();
            float mMax = (float)input.readLittleDouble();
            IlvDoubleAttribute[] values = readMeasures(numPoints);
            setMeasureAttributes(featureAttributes, 0, values, numPoints);
        }
        feat.setAttributeInfo(attributeInfo);
        feat.setAttributes(featureAttributes);
        return feat;
    }

    /**
     * Reads any feature with a polygon Z shape. This method calls
     * readPolygonShape() and reads the Z-range and M-range. The returned
     * feature can not have any geometry if the file does not contain any point
     * for this feature, but the returned feature will always have an AttributeInfo
     * and an Attributes. The attribute info is read from that available in
     * subclass of this class.
     */
    protected IlvMapFeature readPolygonZShape() throws IOException {
        IlvMapFeature feat = readPolygonShape();
        if (atRecordEnd())
            return feat;
        IlvMapGeometry geom = feat.getGeometry();
        int numParts;
        if (geom instanceof IlvMapMultiArea)
            numParts = ((IlvMapMultiArea)geom).getCardinal();
        else numParts = 1;
        int numPoints = 0;
        for (int i = 0; i < numParts; i++) {
            IlvMapPolygon pol;
            if (geom instanceof IlvMapMultiArea)
                pol = (IlvMapPolygon)((IlvMapMultiArea)geom).getArea(i);
            else pol = (IlvMapPolygon)geom;
            IlvMapLineString outline =
                (IlvMapLineString)pol.getExteriorRing().getOutline();
            // A ring without an outline contributes no points to the count.
            if (outline != null)
                numPoints += outline.getPointCount();
            for (int j = 0; j < pol.getInteriorRingCount(); j++) {
                outline =
                    (IlvMapLineString)pol.getInteriorRing(j).getOutline();
                if (outline != null)
                    numPoints += outline.getPointCount();
            }
        }
        // Z range and per-point Z values are required once the record extends past the rings. The
        // M block is optional.
        float zMin = (float)input.readLittleDouble();
        float zMax = (float)input.readLittleDouble();
        IlvDoubleAttribute[] zattrs = readZValues(numPoints);
        setZAttributes(featureAttributes, 0, zattrs, numPoints);
        if (input.getIndex() < recordEnd) {
            float mMin = (float)input.readLittleDouble();
            float mMax = (float)input.readLittleDouble();
            IlvDoubleAttribute[] measureAttrs = readMeasures(numPoints);
            setMeasureAttributes(featureAttributes, 1, measureAttrs, numPoints);
        }
        feat.setAttributeInfo(attributeInfo);
        feat.setAttributes(featureAttributes);
        return feat;
    }

    /* readPoint
       Reads a point from the stream to the given point instance
    */

    private void readPoint(IlvCoordinate p)
        throws IOException
    {
        IlvMapInput in = input;
        p.x = in.readLittleDouble();
        p.y = in.readLittleDouble();
    }

    private void skipBoundingBox()
        throws IOException
    {
        // Skips the per-record box of four little-endian doubles, which is not kept.
        input.skipBytes(32);
    }

    /**
     * Grows to max(2 × old length, numParts), keeping existing part geometries and creating new
     * ones only for added slots. It never shrinks. From 4 slots, a need of 5 gives 8 and a need of
     * 9 gives 9.
     */
    private void ensurePartCapacity(int numParts) {
        if (partGeometries == null) {
            partGeometries = new IlvMapMultiPointInterface[numParts];
            for (int i = 0; i < numParts; i++) {
                partGeometries[i] = createPart();
            }
        }
        else if (partGeometries.length >= numParts)
            return;
        else {
            IlvMapMultiPointInterface[] oldParts = partGeometries;
            if (oldParts.length*2 > numParts)
                partGeometries = new IlvMapMultiPointInterface[oldParts.length*2];
            else
                partGeometries = new IlvMapMultiPointInterface[numParts];
            for (int i = 0; i < oldParts.length; i++) {
                partGeometries[i] = oldParts[i];
            }
            for (int i = oldParts.length; i < partGeometries.length; i++) {
                partGeometries[i] = createPart();
            }
        }
    }

    /**
     * The part type follows the header shape type, not each record's type. Multipoint types get
     * IlvMapMultiPoint and all others get IlvMapLineString.
     */
    private IlvMapMultiPointInterface createPart() {
        if (shapeType == POLYGON || shapeType == POLYGONZ
            || shapeType == POLYGONM)
            return new IlvMapLineString();
        else if (shapeType == MULTIPOINT || shapeType == MULTIPOINTZ
                 || shapeType == MULTIPOINTM)
            return new IlvMapMultiPoint();
        else return new IlvMapLineString();
    }

    /**
     * Unlike the other buffers, old contents are not copied, because readParts rewrites every
     * index for each record.
     */
    private void ensurePartIndexCapacity(int numIndex) {
        if (partIndices == null)
            partIndices = new int[numIndex];
        else if (partIndices.length >= numIndex)
            return;
        else {
            if (partIndices.length*2 > numIndex)
                partIndices = new int[partIndices.length*2];
            else
                partIndices = new int[numIndex];
        }
    }

    /**
     * Same growth rule as the part buffer. Existing coordinate objects are kept and new slots get
     * fresh ones.
     */
    private void ensurePointCapacity(int numPoints) {
        if (pointBuffer == null) {
            pointBuffer = new IlvCoordinate[numPoints];
            for (int i = 0; i < numPoints; i++) {
                pointBuffer[i] = new IlvCoordinate();
            }
        }
        else if (pointBuffer.length >= numPoints)
            return;
        else {
            IlvCoordinate[] oldPoints = pointBuffer;
            if (oldPoints.length*2 > numPoints)
                pointBuffer = new IlvCoordinate[oldPoints.length*2];
            else
                pointBuffer = new IlvCoordinate[numPoints];
            for (int i = 0; i < oldPoints.length; i++) {
                pointBuffer[i] = oldPoints[i];
            }
            for (int i = oldPoints.length; i < pointBuffer.length; i++) {
                pointBuffer[i] = new IlvCoordinate();
            }
        }
    }

    private void readParts()
        throws IOException
    {
        final IlvMapInput in = input;
        // The parts vector and the part geometries are reused between records. Geometry returned
        // for an earlier record is refilled by this call.
        parts.setSize(0);

        // Points are read in order into pointBuffer from slot 0 for every record, so the previous
        // record's coordinate objects are overwritten.
        pointCursor = 0;

        int numParts = in.readLittleInt();
        int numPoints = in.readLittleInt();
        checkRecordCounts(numParts, numPoints);
        ensurePartCapacity(numParts);
        ensurePartIndexCapacity(numParts);
        ensurePointCapacity(numPoints);

        int[] indices = partIndices;
        for (int i = 0; i < numParts; i++) {
            indices[i] = in.readLittleInt();
            // Part start indices must lie in [0, numPoints] and never decrease. Equal neighbours
            // give an empty part.
            if (indices[i] < 0 || indices[i] > numPoints
                || (i > 0 && indices[i] < indices[i-1]))
                throw new IlvMapFormatException("Bad part index "
                                                + indices[i]
                                                + " at position "
                                                + in.getIndex());
        }
        IlvMapMultiPointInterface[] parts
            = partGeometries;
        // Part i spans from indices[i] to indices[i+1], and the last part runs to numPoints. With
        // 10 points and indices {0, 4}, the parts hold 4 and 6 points.
        for (int i = 0; i+1 < numParts; i++) {
            int partSize = indices[i+1] - indices[i];
            readPartPoints(partSize, parts[i]);
            this.parts.addElement(parts[i]);
        }
        if (numParts > 0) {
            int partSize = numPoints - indices[numParts-1];
            readPartPoints(partSize, parts[numParts-1]);
            this.parts.addElement(parts[numParts-1]);
        }
    }


    private void checkRecordCounts(int numParts, int numPoints)
        throws IOException
    {
        // Each part index takes 4 bytes and each point 16 bytes (two doubles). So 2 parts and 10
        // points need 8 + 160 = 168 bytes before recordEnd. The sum is computed in long so large
        // counts cannot overflow int. The check runs before any buffer grows, so a corrupt count
        // fails here instead of triggering an allocation.
        long needed = 4L * numParts + 16L * numPoints;
        if (numParts < 0 || numPoints < 0
            || needed > recordEnd - input.getIndex())
            throw new IlvMapFormatException("Bad part or point count ("
                                            + numParts + ", " + numPoints
                                            + ") at position "
                                            + input.getIndex());
    }

    private void readPartPoints(int partSize,
                                IlvMapMultiPointInterface part)
        throws IOException
    {
        part.removeAll();
        IlvMapInput in = input;
        int pc = pointCursor;
        IlvCoordinate[] points = pointBuffer;
        for (int i = 0; i < partSize; i++) {
            IlvCoordinate p = points[pc];
            p.x = in.readLittleDouble();
            p.y = in.readLittleDouble();
            part.addPoint(p);
            pc++;
        }
        pointCursor = pc;
    }

    /**
     * Returns a shared array that may be longer than numAttributes. Only the first numAttributes
     * entries hold this record's values, and the next call overwrites them. It grows to max(2 ×
     * old length, needed): from 8, a need of 10 gives 16 and a need of 20 gives 20. It never
     * shrinks.
     */
    private IlvDoubleAttribute[] readMeasures(int numAttributes)
        throws IOException
    {
        if (measureAttributes == null) {
            measureAttributes = new IlvDoubleAttribute[numAttributes];
            for (int i = 0; i < numAttributes; i++) {
                measureAttributes[i] = new IlvDoubleAttribute(0.0);
            }
        }
        else if (measureAttributes.length < numAttributes) {
            IlvDoubleAttribute[] oldAttributes = measureAttributes;
            int newSize = measureAttributes.length*2;
            if (numAttributes > newSize)
                newSize = numAttributes;
            measureAttributes = new IlvDoubleAttribute[newSize];
            for (int i = 0; i < oldAttributes.length; i++) {
                measureAttributes[i] =
                    oldAttributes[i];
            }
            for (int i = oldAttributes.length; i < newSize; i++) {
                measureAttributes[i] = new IlvDoubleAttribute(0.0);
            }
        }
        for (int i = 0; i < numAttributes; i++) {
            double value = input.readLittleDouble();
            measureAttributes[i].setValue(value);
        }
        return measureAttributes;
    }

    /**
     * Same sharing and growth rule as readMeasures, with a separate buffer so Z and M values of
     * one record do not overwrite each other.
     */
    private IlvDoubleAttribute[] readZValues(int numAttributes)
        throws IOException
    {
        if (zAttributes == null) {
            zAttributes = new IlvDoubleAttribute[numAttributes];
            for (int i = 0; i < numAttributes; i++) {
                zAttributes[i] = new IlvDoubleAttribute(0.0);
            }
        }
        else if (zAttributes.length < numAttributes) {
            IlvDoubleAttribute[] oldAttributes = zAttributes;
            int newSize = zAttributes.length*2;
            if (numAttributes > newSize)
                newSize = numAttributes;
            zAttributes = new IlvDoubleAttribute[newSize];
            for (int i = 0; i < oldAttributes.length; i++) {
                zAttributes[i] = oldAttributes[i];
            }
            for (int i = oldAttributes.length; i < newSize; i++) {
                zAttributes[i] = new IlvDoubleAttribute(0.0);
            }
        }
        for (int i = 0; i < numAttributes; i++) {
            double value = input.readLittleDouble();
            zAttributes[i].setValue(value);
        }
        return zAttributes;
    }

    private void setMeasureAttributes(IlvFeatureAttributeProperty info,
                                      int index,
                                      IlvDoubleAttribute[] attributes,
                                      int numAttributes)
    {
        if (measureArray == null) {
            measureArray = new IlvAttributeArray();
            measureArray.setCommonClass(IlvDoubleAttribute.class);
        }
        // The same array object is stored into every feature and resized to this record's count.
        // Values set earlier are replaced by the next record.
        info.unsafeSetAttribute(index, measureArray);
        measureArray.setSize(numAttributes);
        for (int i = 0; i < numAttributes; i++) {
            measureArray.unsafeSetAttribute(i, attributes[i]);
        }
    }

    private void setZAttributes(IlvFeatureAttributeProperty info,
                                int index,
                                IlvDoubleAttribute[] attributes,
                                int numAttributes)
    {
        if (zArray == null) {
            zArray = new IlvAttributeArray();
            zArray.setCommonClass(IlvDoubleAttribute.class);

        }
        info.unsafeSetAttribute(index, zArray);
        zArray.setSize(numAttributes);
        for (int i = 0; i < numAttributes; i++) {
            zArray.unsafeSetAttribute(i, attributes[i]);
        }
    }

    /**
     * @return the input.
     */
    protected IlvMapInput getInput() {
        return input;
    }
    

    /**
     * Gets the coordinate system of the shapefile.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Sets the coordinate system.
     * @param cs The coordinate system
     */
    public void setCoordinateSystem(IlvCoordinateSystem cs) {
        this.coordinateSystem = cs;
    }

    /**
     * Tells whether the shapefile represented by this reader
     * is georeferenced.
     */
    public boolean isGeoreferenced(){
	return (coordinateSystem != null);
    }

    /**
     * Returns the default renderer for the represented features.
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
	// Chosen from the header shape type. Null, multipatch and unknown types get the generic
	// renderer.
	switch (shapeType) {
	case POLYGON:
	case POLYGONZ:
	case POLYGONM:
	    return new IlvDefaultAreaRenderer();
	case POLYLINE:
	case POLYLINEZ:
	case POLYLINEM:
	    return new IlvDefaultCurveRenderer();
	case MULTIPOINT:
	case MULTIPOINTZ:
	case MULTIPOINTM:
	    return new IlvDefaultMultiPointRenderer();
	case POINT:
	case POINTZ:
	case POINTM:
	    return new IlvDefaultPointRenderer();
	default:
	    return new IlvDefaultFeatureRenderer();
	}
    }
}
