package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * This class is designed to read the bounding boxes of the records of
 * Shape(TM) files or ArcView(TM) Shape files (*.shp files).
 */
final class IlvSHPBBoxReader {

    private IlvMapInput mapInput;
    private DataInputStream stream = null;

    private int shapeType;
    private IlvCoordinate upperLeft = new IlvCoordinate();
    private IlvCoordinate lowerRight = new IlvCoordinate();
    private double zMin;
    private double zMax;
    private double measureMin;
    private double measureMax;

    private IlvGeocodedRect rect = new IlvGeocodedRect();
    private IlvCoordinate point = new IlvCoordinate();

    /**
     * Null type field.
     */
    public final static int NULL = 0;

    /**
     * Point type field.
     */
    public final static int POINT = 1;

    /**
     * Polyline type field.
     */
    public final static int POLYLINE = 3;

    /**
     * Polygon type field.
     */
    public final static int POLYGON = 5;

    /**
     * Multiple point type field.
     */
    public final static int MULTIPOINT = 8;

    /**
     * 3D point type field.
     */
    public final static int POINTZ = 11;

    /**
     * 3D polyline type field.
     */
    public final static int POLYLINEZ = 13;

    /**
     * 3D polygon type field.
     */
    public final static int POLYGONZ = 15;

    /**
     * Multiple 3D points type field.
     */
    public final static int MULTIPOINTZ = 18;

    /**
     * Valued point type field.
     */
    public final static int POINTM = 21;

    /**
     * Valued polyline type field.
     */
    public final static int POLYLINEM = 23;

    /**
     * Valued polygon type field.
     */
    public final static int POLYGONM = 25;

    /**
     * Multiple valued point type field.
     */
    public final static int MULTIPOINTM = 28;

    /**
     * Multi patch type field.
     */
    public final static int MULTIPATCH = 31;

    IlvCoordinate minCorner = new IlvCoordinate(0, 0);
    IlvCoordinate maxCorner = new IlvCoordinate(0, 0);

    /**
     * Initializes this IlvSHPBBoxReader on a file.
     */
    IlvSHPBBoxReader(String fileName)
	throws IOException, IlvMapFormatException {

	this
	    ((DataInput)
	     new DataInputStream
	     (new BufferedInputStream(new FileInputStream(fileName))));
	// The stream is kept only so close() can release the file this constructor opened.
	this.stream = (DataInputStream) this.mapInput.getInput();
    }

    /**
     * Initializes this IlvSHPBBoxReader on a url.
     */
    IlvSHPBBoxReader(URL url)
	throws IOException, IlvMapFormatException {

	this
	    ((DataInput)
	     new DataInputStream
	     (new BufferedInputStream(IlvURLUtil.openStream(url))));
	this.stream = (DataInputStream) mapInput.getInput();
    }

    /**
     * Initializes this IlvSHPBBoxReader on a data input stream.
     */
    IlvSHPBBoxReader(DataInput input) throws IOException, IlvMapFormatException {
	// This path leaves stream null, so close() does not close an input the caller passed in; the
	// caller keeps ownership of it.
	this.mapInput = new IlvMapInput(input);
	readHeader();
    }

    /**
     * Closes the stream.
     */
    void close() {
	try {
	    if (stream != null)
		stream.close();
	    stream = null;
	} catch (Exception e) {}

	// close() can be called more than once; afterwards mapInput is null, so any further read
	// throws a NullPointerException.
	mapInput = null;
    }

    /**
     * Closes the stream.
     */
    @Override
    public void finalize() {
	close();
    }

    /**
     * Reads the file header.
     */
    private void readHeader() throws IOException, IlvMapFormatException {
	// The header is 100 bytes: a big-endian file code, 20 unused bytes, a big-endian length, a
	// little-endian version and shape type, then eight little-endian doubles (4 + 20 + 4 + 4 + 4 +
	// 64).
	if (mapInput.readBigInt() != 9994)
	    throw
		new IlvMapFormatException("Not a shape file (bad file code)");
	mapInput.skipBytes(20); // Read unused part of the header
	// The file length is in 16-bit words and is not needed for reading records in sequence.
	mapInput.readBigInt(); // file length
	if (mapInput.readLittleInt() != 1000)
	    throw new IlvMapFormatException("Bad shape file version number");
	shapeType = mapInput.readLittleInt();

	// Read bounding box
	upperLeft.x = mapInput.readLittleDouble();
	// The file stores Xmin, Ymin, Xmax, Ymax in that order, so upperLeft gets (Xmin, Ymax) and
	// lowerRight gets (Xmax, Ymin).
	lowerRight.y = mapInput.readLittleDouble();
	lowerRight.x = mapInput.readLittleDouble();
	upperLeft.y = mapInput.readLittleDouble();
	// Read elevation mininmum and maximum
	zMin = mapInput.readLittleDouble();
	zMax = mapInput.readLittleDouble();
	// Read measurement mininmum and maximum
	measureMin = mapInput.readLittleDouble();
	measureMax = mapInput.readLittleDouble();
    }

    /**
     * Returns the shape type.
     */
    final int getShapeType() {
	return shapeType;
    }

    /**
     * Returns the shape type name.
     */
    String getShapeTypeName() {
	switch(shapeType) {
	case NULL:
	    return "NULL";
	case POINT:
	    return "POINT";
	case POLYLINE:
	    return "POLYLINE";
	case POLYGON:
	    return "POLYGON";
	case MULTIPOINT:
	    return "MULTIPOINT";
	case POINTZ:
	    return "3D POINT";
	case POLYLINEZ:
	    return "3D POLYLINE";
	case POLYGONZ:
	    return "3D POLYGON";
	case MULTIPOINTZ:
	    return "3D MULTIPOINT";
	case POINTM:
	    return "VALUED POINT";
	case POLYLINEM:
	    return "VALUED POLYLINE";
	case POLYGONM:
	    return "VALUED POLYGON";
	case MULTIPOINTM:
	    return "VALUED MULTIPOINT";
	case MULTIPATCH:
	    return "MULTI PATCH SURFACE";
	default:
	    return "UNKNOWN";
	}
    }

    /**
     * Returns the bounding box top left corner.
     */
    public IlvCoordinate getUpperLeftCorner() {
	return new IlvCoordinate(upperLeft);
    }

    /**
     * Returns the bounding box bottom right corner.
     */
    public IlvCoordinate getLowerRightCorner() {
	return new IlvCoordinate(lowerRight);
    }

    /**
     * Returns the elevation mininmum.
     */
    double getZMin() {
	return zMin;
    }

    /**
     * Returns the elevation maximum.
     */
    double getZMax() {
	return zMax;
    }

    /**
     * Returns the measurement mininmum.
     */
    double getMeasureMin() {
	return measureMin;
    }

    /**
     * Returns the measurement maximum.
     */
    double getMeasureMax() {
	return measureMax;
    }

    /**
     * Reads the next record and returns its bounding box.
     */
    IlvGeocodedRect readRecord() throws IOException, IlvMapFormatException {
	// An EOFException anywhere in a record is taken as the end of the records and gives null. A
	// NULL shape record also gives null, so null alone does not mean the end. The same rect object
	// is filled on every call, so callers must copy it before reading the next record.
	try {
	    int size = readContentLength() ;

	    long idx = mapInput.getIndex() ;
	    rect = readRecordShape() ;
	    long ridx = mapInput.getIndex() ;

	    // The content length counts from just after the 8-byte record header, which is where idx
	    // is taken. Bytes not used for the box are skipped, for example 200 content bytes minus 36
	    // read (4 for the type and 32 for the box) leaves 164.
	    if (ridx < idx + size) {
		int skip = size - (int)(ridx - idx);
		mapInput.skipBytes(skip) ;
	    }
	} catch (EOFException ex) {
	    return null;
	}

	return rect;
    }

    /**
     * Reads the record header and return the length.
     */
    final int readContentLength() throws IOException {
	// The record number is discarded. The content length is in 16-bit words, so 10 becomes 20
	// bytes.
	mapInput.readBigInt();
	int length = mapInput.readBigInt();
	return length * 2;
    }

    /**
     * Reads the record shape.
     */
    private final IlvGeocodedRect readRecordShape() throws IOException {
	// After a NULL record rect becomes null, and the next point or poly read allocates a new one.
	int type = mapInput.readLittleInt();

	switch(type) {
	case NULL:
	    return null;
	case POINT:
	case POINTM:
	case POINTZ:
	    // Only X and Y are read; any Z or M values are skipped by readRecord. The box is
	    // degenerate, with both corners at the point.
	    return readPointRect();
	case POLYLINE:
	case POLYLINEM:
	case POLYLINEZ:
	case POLYGON:
	case POLYGONM:
	case POLYGONZ:
	case MULTIPOINT:
	case MULTIPOINTM:
	case MULTIPOINTZ:
	    // These record types all start with a box of Xmin, Ymin, Xmax, Ymax right after the type,
	    // so only the box is read.
	    return readPolyRect();
	// Every other type, MULTIPATCH included, stops the read with its value in decimal and hex and
	// the stream position.
	default:
	    throw new IlvMapFormatException("unknown type " +
						Integer.toString(type) + "(" +
						Integer.toHexString(type) +
						")"
						+ " at position " +
						mapInput.getIndex());
	}
    }

    /**
     * Reads the rectangle for a single point record.
     */
    private IlvGeocodedRect readPointRect() throws IOException {
	point.x = mapInput.readLittleDouble();
	point.y = mapInput.readLittleDouble();

	if (rect == null)
	    rect = new IlvGeocodedRect();
	rect.setCoordinates(point, point);
	return rect;
    }

    /**
     * Reads the rectangle for a polyline, polygon or multipoint record.
     */
    private IlvGeocodedRect readPolyRect()
	throws IOException {
	IlvMapInput input = mapInput;
	double minx = input.readLittleDouble();
	double miny = input.readLittleDouble();
	double maxx = input.readLittleDouble();
	double maxy = input.readLittleDouble();
	// The corner objects are reused fields, so no coordinate objects are allocated for each
	// record.
	minCorner.x = minx;
	minCorner.y = miny;
	maxCorner.x = maxx;
	maxCorner.y = maxy;

	if (rect == null)
	    rect = new IlvGeocodedRect();
	rect.setCoordinates(minCorner, maxCorner);

	return rect;
    }

    protected IlvMapInput getInput() {
	return mapInput;
    }

    IlvMapInput getMapInput() {
	return mapInput;
    }

    public IlvProjection getProjection() {
	return null;
    }

    public boolean isGeoreferenced() {
	return false;
    }
}
