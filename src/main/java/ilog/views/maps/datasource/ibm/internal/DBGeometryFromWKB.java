package ilog.views.maps.datasource.ibm.internal;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class converts a geometry stored in Well Known Binary format into an
 * IlvMapGeometry object. Most of the information for the conversion comes from
 * the header read from the stream (byte order and geometry type). The following
 * pseudo code demonstrates this:
 * 
 * <pre>
 * 
 * seek ResultSet(0,beginning) // Get bytes
 * bytes = rs.getByteBlob(); // Get an input stream
 * dis = DataInputStream(ByteArrayInputStream(bytes));
 * byteOrder = dis.readByte();
 * 
 * type = readInt();
 * switch (type) {
 * case 1: // 1-D
 * gf = GeometryFactory();
 * return gf.getPoint(readDoublesN(dim));
 * case 2: // 1-D
 * gf = GeometryFactory();
 * return gf.getLineString(readPoints(dim));
 * case 3: // 2-D
 * gf = GeometryFactory();
 * return gf.getPolygon(readPoints(dim));
 * case 4: // 1-D
 * gf = GeometryFactory();
 * return gf.getMultiPoint(readPoints(dim));
 * case 5: // 1-D
 * gf = GeometryFactory();
 * return gf.getMultiCurve(readPoints(dim));
 * case 6: // 2-D
 * gf = GeometryFactory();
 * return gf.getMultiSurface(readPoints(dim));
 * default:
 * throw new IOException("Invalid geometry type: " + type);
 * }
 * </pre>
 * 
 * And the readPoints function looks something like this:
 * 
 * <pre>
 * 
 * int npts = readInt();
 * points = Array(npts, dim);
 * for (int i = 0; i < npts; i++) {
 *     readDoubles(points[i], dim);
 * }
 * 
 * </pre>
 * 
 * See the OpenGIS Simple Features Specification for a description of the
 * possible values for dimension and the formats for the geometries.
 */
public class DBGeometryFromWKB {

    /**
     * Replaced on each call to getGeometry, and every read helper pulls from it, so one instance
     * cannot decode two geometries at the same time.
     */
    DataInputStream input = null;

    /**
     * Zero selects big-endian reads through DataInputStream. Any other value selects the
     * byte-by-byte little-endian assembly in readInt and readDouble.
     */
    byte byteOrder = 0;

    /**
     * Set from the type code. When true, readCoordinate reads and drops an extra 8-byte value for
     * each point.
     */
    boolean hasZ = false;

    /**
     * As hasZ, but for the measure value.
     */
    boolean hasM = false;

    boolean unusedFlag = false;

    /**
     * Base type from 1 to 6, chosen from the type code; the default of 1 is POINT.
     */
    int geometryType = 1;

    // Scaling parameters
    double scaleX = 1.0;

    /**
     * Scale factors go only to applyScale, which returns values unchanged, so they have no effect
     * here.
     */
    double scaleZ = 1.0;

    double scaleM = 1.0;

    /** Point WKB type identifier */
    private static final int POINT = 1;

    /** Point with Z and M WKB type identifier */
    private static final int POINT_ZM = 3001;

    /** Alternative Point with Z and M WKB type identifier */
    private static final int POINT_ZM_ALT = 2000001;

    /** Point with Z WKB type identifier */
    private static final int POINT_Z = 1001;

    /** Alternative Point with Z WKB type identifier */
    private static final int POINT_Z_ALT = 3000001;

    /** Point with M WKB type identifier */
    private static final int POINT_M = 2001;

    /** Alternative Point with M WKB type identifier */
    private static final int POINT_M_ALT = 4000001;

    /** LineString WKB type identifier */
    private static final int LINESTRING = 2;

    /** LineString with Z and M WKB type identifier */
    private static final int LINESTRING_ZM = 3002;

    /** Alternative LineString with Z and M WKB type identifier */
    private static final int LINESTRING_ZM_ALT = 2000002;

    /** LineString with Z WKB type identifier */
    private static final int LINESTRING_Z = 1002;

    /** Alternative LineString with Z WKB type identifier */
    private static final int LINESTRING_Z_ALT = 3000002;

    /** LineString with M WKB type identifier */
    private static final int LINESTRING_M = 2002;

    /** Alternative LineString with M WKB type identifier */
    private static final int LINESTRING_M_ALT = 4000002;

    /** Polygon WKB type identifier */
    private static final int POLYGON = 3;

    /** Polygon with Z and M WKB type identifier */
    private static final int POLYGON_ZM = 3003;

    /** Alternative Polygon with Z and M WKB type identifier */
    private static final int POLYGON_ZM_ALT = 2000005;

    /** Polygon with Z WKB type identifier */
    private static final int POLYGON_Z = 1003;

    /** Alternative Polygon with Z WKB type identifier */
    private static final int POLYGON_Z_ALT = 3000005;

    /** Polygon with M WKB type identifier */
    private static final int POLYGON_M = 2003;

    /** Alternative Polygon with M WKB type identifier */
    private static final int POLYGON_M_ALT = 4000005;

    /** Multipoint WKB type identifier */
    private static final int MULTIPOINT = 4;

    /** Multipoint with Z and M WKB type identifier */
    private static final int MULTIPOINT_ZM = 3004;

    /** Alternative Multipoint with Z and M WKB type identifier */
    private static final int MULTIPOINT_ZM_ALT = 2000007;

    /** Multipoint with Z WKB type identifier */
    private static final int MULTIPOINT_Z = 1004;

    /** Alternative Multipoint with Z WKB type identifier */
    private static final int MULTIPOINT_Z_ALT = 3000007;

    /** Multipoint with M WKB type identifier */
    private static final int MULTIPOINT_M = 2004;

    /** Alternative Multipoint with M WKB type identifier */
    private static final int MULTIPOINT_M_ALT = 4000007;

    /** Multilinestring LineString WKB type identifier */
    private static final int MULTILINESTRING = 5;

    /** Multilinestring with Z and M WKB type identifier */
    private static final int MULTILINESTRING_ZM = 3005;

    /** Alternative Multilinestring with Z and M WKB type identifier */
    private static final int MULTILINESTRING_ZM_ALT = 2000009;

    /** Multilinestring with Z WKB type identifier */
    private static final int MULTILINESTRING_Z = 1005;

    /** Alternative Multilinestring with Z WKB type identifier */
    private static final int MULTILINESTRING_Z_ALT = 3000009;

    /** Multilinestring with M WKB type identifier */
    private static final int MULTILINESTRING_M = 2005;

    /** Alternative Multilinestring with M WKB type identifier */
    private static final int MULTILINESTRING_M_ALT = 4000009;

    /** Multipolygon WKB type identifier */
    private static final int MULTIPOLYGON = 6;

    /** Multipolygon with Z and M WKB type identifier */
    private static final int MULTIPOLYGON_ZM = 3006;

    /** Alternative Multipolygon with Z and M WKB type identifier */
    private static final int MULTIPOLYGON_ZM_ALT = 2000011;

    /** Multipolygon with Z WKB type identifier */
    private static final int MULTIPOLYGON_Z = 1006;

    /** Alternative Multipolygon with Z WKB type identifier */
    private static final int MULTIPOLYGON_Z_ALT = 3000011;

    /** Multipolygon with M WKB type identifier */
    private static final int MULTIPOLYGON_M = 2006;

    /** Alternative Multipolygon with M WKB type identifier */
    private static final int MULTIPOLYGON_M_ALT = 4000011;

    /**
     * Scales a value read from the database by a scaling field. Subclasses
     * should use this function to implement scaling.
     * 
     * @param distScale
     *            the scaling factor.
     * @param distVal
     *            the value to scale.
     * @return the value, currently left unscaled.
     */
    double applyScale(double distScale, double distVal) {
        // Identity unless overridden; every coordinate value read passes through here.
        return distVal;
    }

    /**
     * Reads a 32 bit integer from the input stream. Uses the byteOrder
     * variables to determine the byte order.
     * 
     * @return the int read from the input stream.
     * @throws IOException
     */
    int readInt() throws IOException {
        // A nonzero byteOrder means little-endian, so byte n lands at bits 8n to 8n+7. E.g. bytes
        // 01 00 00 00 give 1 with byteOrder 1 and 16777216 with byteOrder 0.
        int retVal = 0;
        if (byteOrder != 0) {
            for (int byteNum = 0, shift = 0; byteNum < 4; byteNum++, shift += 8) {
                int readByte = input.readByte();
                // readByte sign-extends. Masking with 0xFF keeps only the low 8 bits; without it a
                // byte 0x80 would set every higher bit of retVal.
                readByte = (readByte & 0x000000FF) << shift;
                retVal |= readByte;
            }
        } else {
            // DataInputStream reads big-endian, which matches a zero byte order.
            retVal = input.readInt();
        }
        return retVal;
    }

    /**
     * Reads a double from the input stream. Uses the byteOrder variable to
     * determine the byte order. Cannot just use the <code>readDouble</code>
     * method on a <code>DataInputStream</code> since the byte ordering might
     * not match the native system's byte ordering.
     * 
     * @return the double read from the input stream.
     * @throws IOException
     */
    double readDouble() throws IOException {
        double retVal = 0;
        if (byteOrder != 0) {
            long retInt = 0l;
            int shift = 0;
            for (int byteNum = 0; byteNum < 8; byteNum++) {
                long readByte = input.readByte();
                // The long mask matters because shifts reach 56 bits, and an unmasked negative
                // byte would fill the upper bits.
                readByte = (readByte & 0x00000000000000FFL) << shift;
                shift += 8;
                retInt |= readByte;
            }
            // The assembled bits are IEEE 754, so this gives the same double the big-endian path
            // would read.
            retVal = Double.longBitsToDouble(retInt);
        } else {
            retVal = input.readDouble();
        }
        return retVal;
    }

    private IlvCoordinate readCoordinate() throws IOException {
        IlvCoordinate pt = null;
        // X and Y are always present and take 16 bytes. Z and M add 8 bytes each, so an XYZM
        // coordinate takes 32 bytes.
        double x = applyScale(scaleX, readDouble());
        double y = applyScale(scaleX, readDouble());
        // Z and M must still be consumed so the stream stays aligned with the next coordinate;
        // IlvCoordinate here holds only x and y.
        if (hasZ) {
            double z = applyScale(scaleZ, readDouble());
        }
        if (hasM) {
            double m = applyScale(scaleM, readDouble());
        }
        return new IlvCoordinate(x, y);
    }

    /**
     * Reads the WKB description of a Point from the input stream and returns the
     * corresponding IlvMapPoint object.
     * 
     * @return The IlvMapPoint described by the incoming WKB
     * @throws IOException
     */
    IlvMapPoint readPoint() throws IOException {
        IlvMapPoint retVal = null;
        retVal = new IlvMapPoint(readCoordinate());
        return retVal;
    }

    /**
     * Reads the WKB description of a LineString from the input stream and
     * returns the corresponding IlvMapLineString object.
     * 
     * @return The IlvMapLineString described by the incoming WKB
     * @throws IOException
     */
    IlvMapLineString readLineString() throws IOException {
        // The count is a 4-byte int in the same byte order. A count of zero or below gives an
        // empty line string.
        int numCoords = readInt();
        IlvMapLineString retVal = new IlvMapLineString();
        for (int coordNum = 0; coordNum < numCoords; coordNum++) {
            retVal.addPoint(readCoordinate());
        }
        return retVal;
    }

    /**
     * Reads the WKB description of a Polygon from the input stream and returns
     * the corresponding IlvMapPolygon object.
     * 
     * @return The IlvMapPolygon described by the incoming WKB
     * @throws IOException
     */
    IlvMapPolygon readPolygon() throws IOException {
        IlvMapLineString outerRing = null;
        IlvMapSegmentRing toAdd = null;
        IlvMapPolygon retVal = null;
        // Ring 0 becomes the exterior ring and every later ring an interior ring. With zero rings
        // no polygon is built, and null is returned.
        int numRings = readInt();
        int numPointsTotal = 0;
        for (int ringNum = 0; ringNum < numRings; ringNum++) {
            // Each ring carries its own 4-byte point count before its coordinates.
            int numPointsInRing = readInt();
            numPointsTotal += numPointsInRing;
            IlvMapLineString ring = new IlvMapLineString();
            IlvMapSegmentRing mSegRing = new IlvMapSegmentRing(ring);
            for (int coordNum = 0; coordNum < numPointsInRing; coordNum++) {
                ring.addPoint(readCoordinate());
            }
            if (0 == ringNum) {
                retVal = new IlvMapPolygon(mSegRing);
            } else {
                retVal.addInteriorRing(mSegRing);
            }
        }
        return retVal;
    }

    /**
     * Reads the WKB description of a MultiPoint from the input stream and
     * returns the corresponding IlvMapMultiPoint object.
     * 
     * @return the IlvMapMultiPoint described by the incoming WKB.
     * @throws IOException
     */
    IlvMapMultiPoint readMultiPoint() throws IOException {
        IlvMapMultiPoint mp = new IlvMapMultiPoint();
        int numPoints = readInt();
        for (int pointNum = 0; pointNum < numPoints; pointNum++) {
            // Each member repeats a 5-byte header of byte order and type. It is read only to step
            // past it; these locals shadow the fields, so the outer byte order still drives the
            // reads.
            byte byteOrder = input.readByte();
            int geometryType = readInt();
            mp.addPoint(readCoordinate());
        }
        return mp;
    }

    /**
     * Reads the WKB description of a Multilinestring from the input stream and
     * returns the corresponding IlvMapMultiCurve object.
     * 
     * @return the IlvMapMultiCurve described by the incoming WKB.
     * @throws IOException
     */
    IlvMapMultiCurve readMultiCurve() throws IOException {
        IlvMapMultiCurve mc = new IlvMapMultiCurve();
        int numLineStrings = readInt();
        for (int lineStringNum = 0; lineStringNum < numLineStrings; lineStringNum++) {
            // Same 5-byte member header as in readMultiPoint, skipped before the line string body.
            byte byteOrder = input.readByte();
            int geometryType = readInt();
            mc.addCurve(readLineString());
        }
        return mc;
    }

    /**
     * Reads the WKB description of a MultiArea from the input stream and returns
     * the corresponding IlvMapMultiArea object.
     * 
     * @return the IlvMapMultiArea described by the incoming WKB.
     * @throws IOException
     */
    IlvMapMultiArea readMultiArea() throws IOException {
        IlvMapMultiArea ma = new IlvMapMultiArea();
        int numPolygons = readInt();
        for (int polygonNum = 0; polygonNum < numPolygons; polygonNum++) {
            // Same skipped member header; each polygon then supplies its own ring count.
            byte byteOrder = input.readByte();
            int geometryType = readInt();
            ma.addArea(readPolygon());
        }
        return ma;
    }

    /**
     * Converts the well known geometry to an `IlvMapGeometry`
     * 
     * @param bytes
     *            the WKB in a byte[]
     * @return the corresponding `IlvMapGeometry` or null if the bytes array is
     *         incomplete
     * @throws IOException
     *             when a read error occurs on the WKB
     */
    public IlvMapGeometry getGeometry(byte[] bytes) throws IOException {
        IlvMapGeometry retVal = null;
        // The header alone is 5 bytes, 1 for byte order and 4 for type, so at least one more byte
        // is required. Null or shorter input returns null without reading.
        if (bytes != null && bytes.length > 5) {
            input = new DataInputStream(new ByteArrayInputStream(bytes));
            // First byte is byte order.
            byteOrder = input.readByte();
            // Geometry types carry the base geometry ID in the lower order
            // digits, with Z and/or M flags encoded as a multiple of
            // 1,000 or 1,000,000.
            int type = readInt();
            // Flags must be set here, before any coordinate is read, because readCoordinate
            // consults them for every point. E.g. 1003 gives POLYGON with hasZ, so each point
            // takes 24 bytes.
            hasZ = false;
            hasM = false;
            if (type == POINT) {
                geometryType = POINT;
            } else if (type == POINT_ZM || type == POINT_ZM_ALT) {
                geometryType = POINT;
                hasZ = true;
                hasM = true;
            } else if (type == POINT_Z_ALT || type == POINT_Z) {
                geometryType = POINT;
                hasZ = true;
            } else if (type == POINT_M_ALT || type == POINT_M) {
                geometryType = POINT;
                hasM = true;
            } else if (type == LINESTRING) {
                geometryType = LINESTRING;
            } else if (type == LINESTRING_ZM || type == LINESTRING_ZM_ALT) {
                geometryType = LINESTRING;
                hasZ = true;
                hasM = true;
            } else if (type == LINESTRING_Z_ALT || type == LINESTRING_Z) {
                geometryType = LINESTRING;
                hasZ = true;
            } else if (type == LINESTRING_M_ALT || type == LINESTRING_M) {
                geometryType = LINESTRING;
                hasM = true;
            } else if (type == POLYGON) {
                geometryType = POLYGON;
            } else if (type == POLYGON_ZM || type == POLYGON_ZM_ALT) {
                geometryType = POLYGON;
                hasZ = true;
                hasM = true;
            } else if (type == POLYGON_Z_ALT || type == POLYGON_Z) {
                geometryType = POLYGON;
                hasZ = true;
            } else if (type == POLYGON_M_ALT || type == POLYGON_M) {
                geometryType = POLYGON;
                hasM = true;
            } else if (type == MULTIPOINT) {
                geometryType = MULTIPOINT;
            } else if (type == MULTIPOINT_ZM || type == MULTIPOINT_ZM_ALT) {
                geometryType = MULTIPOINT;
                hasZ = true;
                hasM = true;
            } else if (type == MULTIPOINT_Z_ALT || type == MULTIPOINT_Z) {
                geometryType = MULTIPOINT;
                hasZ = true;
            } else if (type == MULTIPOINT_M_ALT || type == MULTIPOINT_M) {
                geometryType = MULTIPOINT;
                hasM = true;
            } else if (type == MULTILINESTRING) {
                geometryType = MULTILINESTRING;
            } else if (type == MULTILINESTRING_ZM || type == MULTILINESTRING_ZM_ALT) {
                geometryType = MULTILINESTRING;
                hasZ = true;
                hasM = true;
            } else if (type == MULTILINESTRING_Z_ALT || type == MULTILINESTRING_Z) {
                geometryType = MULTILINESTRING;
                hasZ = true;
            } else if (type == MULTILINESTRING_M_ALT || type == MULTILINESTRING_M) {
                geometryType = MULTILINESTRING;
                hasM = true;
            } else if (type == MULTIPOLYGON) {
                geometryType = MULTIPOLYGON;
            } else if (type == MULTIPOLYGON_ZM || type == MULTIPOLYGON_ZM_ALT) {
                geometryType = MULTIPOLYGON;
                hasZ = true;
                hasM = true;
            } else if (type == MULTIPOLYGON_Z_ALT || type == MULTIPOLYGON_Z) {
                geometryType = MULTIPOLYGON;
                hasZ = true;
            } else if (type == MULTIPOLYGON_M_ALT || type == MULTIPOLYGON_M) {
                geometryType = MULTIPOLYGON;
                hasM = true;
            }
            // Dispatch is on the base type only; the Z and M variants share these readers.
            if (geometryType == POINT) {
                retVal = readPoint();
            } else if (geometryType == LINESTRING) {
                retVal = readLineString();
            } else if (geometryType == POLYGON) {
                retVal = readPolygon();
            } else if (geometryType == MULTIPOINT) {
                retVal = readMultiPoint();
            } else if (geometryType == MULTILINESTRING) {
                retVal = readMultiCurve();
            } else if (geometryType == MULTIPOLYGON) {
                retVal = readMultiArea();
            }
            // Close the stream.
            input.close();
        }
        return retVal;
    }
}
