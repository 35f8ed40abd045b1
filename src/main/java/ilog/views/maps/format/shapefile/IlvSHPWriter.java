/*
 * Streams features into an ESRI shapefile and, when the two-name constructor is used, into its
 * index file as well. Each constructor reserves a zeroed 100-byte header. writeFeature then passes
 * each feature to a writer chosen by geometry type; that writer emits an 8-byte record header
 * (record number and content length in 16-bit words) followed by the shape content. writeFeature
 * then appends the record's offset and length to the index. While records are written, fields
 * collect the file-wide x/y, Z and measure ranges and the shape type of the first record. The call
 * order is: construct, call writeFeature any number of times, then call close, which is the only
 * step that fills in both headers from those fields.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvAttributeArray;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapCurveString;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapMultiPointInterface;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegment;
import ilog.views.maps.internalutil.IlvMapOutput;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.IlvResourceUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.logging.Logger;

/**
 * Writes the geometries of features to an ESRI shape file, and optionally
 * the matching index file.
 */
public class IlvSHPWriter {

    /**
     * Logger shared by all instances; the class uses it only to report geometries it cannot write.
     */
    private static final Logger LOGGER = Logger.getLogger(
            "ilog.views.maps.format.shapefile");

    /**
     * Logs a warning built from a localized message and the geometry class, and writes nothing to
     * the file; writeFeature relies on that unchanged size to treat the record as skipped.
     */
    private static void reportUnsupported(Class geoClass) {
        String msg = IlvResourceUtil.getSafeString("ShpWriter.CannotWriteGeometry",
                                                   IlvSHPWriter.class, IlvLocaleUtil.getServerLocale());
        LOGGER.warning(MessageFormat.format(msg, new Object[] { geoClass }));
    }

    /**
     * The paths are kept so close can reopen the files and fill in the headers; shxFileName stays
     * null when no index was requested, and every index step checks it.
     */
    String shpFileName = null;
    String shxFileName = null;
    /**
     * Buffered streams own the open files and all record bytes go through the IlvMapOutput
     * wrappers, whose size() serves as the current byte offset for index entries and header
     * lengths.
     */
    DataOutputStream shpStream = null;
    IlvMapOutput shpOutput = null;
    DataOutputStream shxStream = null;
    IlvMapOutput shxOutput = null;
    /**
     * Number of the record being written; it is raised before each record, so records are numbered
     * from 1 in the order they are written.
     */
    int featureCount = 0;
    /**
     * Shape type fixed by the first record through checkShapeType; -1 means no record yet, and
     * that value is what reaches the headers if close runs with no records.
     */
    int shapeType = -1;
    /**
     * File-wide ranges start at opposite infinities so the first value replaces both bounds; for
     * example, after points (3,7) and (1,9), minX=1, maxX=3, minY=7, maxY=9. The x/y values go
     * into the header as they stand, while untouched Z and M ranges are turned into 0 by
     * writeHeader and the getters.
     */
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY;
    double maxZ = Double.NEGATIVE_INFINITY;
    double minM = Double.POSITIVE_INFINITY;
    double maxM = Double.NEGATIVE_INFINITY;

    /**
     * Creates a new IlvSHPWriter instance.
     * @param shpFileName   The name of the shp file.
     * @exception IOException   if the creation failed.
     */
    public IlvSHPWriter(String shpFileName) throws IOException {
        this.shpFileName = shpFileName;
        // FileOutputStream creates or truncates the file, so any earlier content at this path is
        // lost.
        this.shpStream = new DataOutputStream(
            new BufferedOutputStream(new FileOutputStream(shpFileName)));
        shpOutput = new IlvMapOutput(this.shpStream);
        // The 100 zero bytes keep the place of the header, whose file length and bounds are known
        // only at close; records therefore start at byte offset 100.
        byte[] data = new byte[100];
        shpOutput.write(data, 0, 100); // zero header of length 100 bytes
    }

    /**
     * Creates a new IlvSHPWriter instance.
     * @param shpFileName   The name of the shp file.
     * @param shxFileName   The name of the shx file.
     * @exception IOException   if the creation failed.
     */
    public IlvSHPWriter(String shpFileName,
                        String shxFileName) throws IOException {
        // The main file is set up as in the one-name constructor; the index file then gets the
        // same 100-byte placeholder, so its entries also start at byte 100.
        this.shpFileName = shpFileName;
        this.shpStream = new DataOutputStream(
            new BufferedOutputStream(new FileOutputStream(shpFileName)));
        this.shpOutput = new IlvMapOutput(this.shpStream);
        byte[] data = new byte[100];
        this.shpOutput.write(data, 0, 100); // zero header of length 100 bytes
        this.shxFileName = shxFileName;
        this.shxStream = new DataOutputStream(
            new BufferedOutputStream(new FileOutputStream(shxFileName)));
        this.shxOutput = new IlvMapOutput(this.shxStream);
        this.shxOutput.write(data, 0, 100); // zero header of length 100 bytes
    }

    /**
     * Close the shapefile(s), directly after this call, the receiver is no
     * longer valid (except for getter functions)
     * @exception IOException   if an exception has occured while writing the
     * shapes file
     */
    public void close() throws IOException {
        // The size is read before the stream is closed and the wrapper dropped; it is the whole
        // file length in bytes, the 100-byte header included.
        long sp = shpOutput.size();
        // Flushing and closing first makes every buffered record reach the file before a second
        // handle overwrites its first 100 bytes.
        shpStream.flush();
        shpStream.close();
        // With shpOutput null, writeFeature can no longer be used; the getters still work because
        // they read only the range and type fields.
        shpOutput = null;
        // Mode "rw" opens the existing file without truncating it, so the records stay and only
        // the header at offset 0 is overwritten.
        RandomAccessFile rf = new RandomAccessFile(shpFileName, "rw");
        rf.seek(0);
        writeHeader(new IlvMapOutput(rf), sp, shapeType, minX, maxX, minY, maxY,
                    minZ, maxZ, minM, maxM);
        rf.close();
        // The index header carries its own file length but repeats the main file's shape type and
        // bounds.
        if (shxFileName != null) {
            long sx = shxOutput.size();
            shxStream.flush();
            shxStream.close();
            shxOutput = null;
            RandomAccessFile rfx = new RandomAccessFile(shxFileName, "rw");
            rfx.seek(0);
            writeHeader(new IlvMapOutput(rfx), sx, shapeType, minX, maxX, minY,
                        maxY, minZ, maxZ, minM, maxM);
            rfx.close();
        }
    }

    /**
     * Writes the 100-byte header: seven ints through writeBigInt (file code 9994, five zeros, file
     * length), two through writeLittleInt (version 1000, shape type), then eight doubles. That is
     * 28 + 8 + 64 bytes.
     */
    static void writeHeader(IlvMapOutput output,
                            long sp,
                            int shapeType,
                            double xMin,
                            double xMax,
                            double yMin,
                            double yMax,
                            double zMin,
                            double zMax,
                            double mMin,
                            double mMax) throws IOException {
        output.writeBigInt(9994);
        output.writeBigInt(0);
        output.writeBigInt(0);
        output.writeBigInt(0);
        output.writeBigInt(0);
        output.writeBigInt(0);
        // The length is in 16-bit words, so a 236-byte file gives 118; the int cast limits what
        // can be stored.
        output.writeBigInt((int) (sp / 2));
        output.writeLittleInt(1000);
        output.writeLittleInt(shapeType);
        // The box goes out as xMin, yMin, xMax, yMax, which is not the order of the parameters.
        output.writeLittleDouble(xMin);
        output.writeLittleDouble(yMin);
        output.writeLittleDouble(xMax);
        output.writeLittleDouble(yMax);
        // A Z or M range still at its starting infinities means no such value was written, so two
        // zeros take its place; the x/y box has no such check.
        if (zMin != Double.POSITIVE_INFINITY
            && zMax != Double.NEGATIVE_INFINITY) {
            output.writeLittleDouble(zMin);
            output.writeLittleDouble(zMax);
        } else {
            output.writeLittleDouble(0);
            output.writeLittleDouble(0);
        }
        if (mMin != Double.POSITIVE_INFINITY
            && mMax != Double.NEGATIVE_INFINITY) {
            output.writeLittleDouble(mMin);
            output.writeLittleDouble(mMax);
        } else {
            output.writeLittleDouble(0);
            output.writeLittleDouble(0);
        }
    }

    /**
     * Returns the Upper left corner of the bounding box of all features written
     * to the file.
     * @return the upper left corner as IlvCoordinate
     * @see #getLowerRightCorner
     */
    public IlvCoordinate getUpperLeftCorner() {
        // The corner with the smallest x and the largest y; before any coordinate is written, both
        // parts are the starting infinities.
        return new IlvCoordinate(minX, maxY);
    }

    /**
     * Returns the Lower right corner of the bounding box of all features
     * written to the file.
     * @return the lower right corner as IlvCoordinate
     * @see #getUpperLeftCorner
     */
    public IlvCoordinate getLowerRightCorner() {
        // The corner with the largest x and the smallest y, taken from the same file-wide range
        // fields.
        return new IlvCoordinate(maxX, minY);
    }

    /**
     * Returns the maximum measure value written to the file
     * @return The maximum measure value. If no measures have written yet or
     * this feature class does not support measures a zero is returned
     */
    public double getMaxMeasure() {
        // The starting negative infinity means no measure was written, and that is reported as 0.
        if (maxM == Double.NEGATIVE_INFINITY) {
            return 0;
        }
        return maxM;
    }

    /**
     * Returns the minimum measure value written to the file
     * @return The minimum measure value. If no measures have written yet or
     * this feature class does not support measures a zero is returned
     */
    public double getMinMeasure() {
        // The starting positive infinity means no measure was written, and that is reported as 0.
        if (minM == Double.POSITIVE_INFINITY) {
            return 0;
        }
        return minM;
    }

    /**
     * Returns the maximum Z value written to the file
     * @return The maximum Z value. If no z values have written yet or this
     * feature class does not support z values a zero is returned
     */
    public double getZMax() {
        // Reports 0 while the Z maximum still holds its starting value.
        if (maxZ == Double.NEGATIVE_INFINITY) {
            return 0;
        }
        return maxZ;
    }

    /**
     * Returns the minimum Z value written to the file
     * @return The minimum Z value. If no z values have written yet or this
     * feature class does not support z values a zero is returned
     */
    public double getZMin() {
        // Reports 0 while the Z minimum still holds its starting value.
        if (minZ == Double.POSITIVE_INFINITY) {
            return 0;
        }
        return minZ;
    }

    /**
     * Returns the shape type of the shape file. After the first feature has
     * been written to the shapefiles this function will return a meaningful
     * value.
     * @return one of: <UL> <LI>0 Null Shape <LI>1 Point <LI>3 PolyLine <LI>5
     * Polygon <LI>8 MultiPoint <LI>11 PointZ <LI>13 PolyLineZ <LI>15 PolygonZ
     * <LI>18 MultiPointZ <LI>21 PointM <LI>23 PolyLineM <LI>25 PolygonM <LI>28
     * MultiPointM </UL>
     */
    public int getShapeType() {
        // Stays -1 until the first record passes checkShapeType.
        return shapeType;
    }

    /**
     * Writes a single feature fragment to the shapefiles
     * @param feature   The feature to write.
     * @exception IOException   if an exception occured while writing the
     * shapes file
     */
    public void writeFeature(IlvMapFeature feature) throws IOException {
        // A collection is written as one record per sub-geometry, each with its own record
        // number and index entry.
        if (feature.getGeometry() instanceof IlvMapGeometryCollection) {
            // The collection takes no record number of its own: writeFeatureGeometry calls back
            // into writeFeature for each sub-element, and each of those calls counts and indexes
            // its record.
            writeFeatureGeometry(feature);
            return;
        }
        // Raised before the record is written because writeRecordHeader reads featureCount as the
        // record number.
        ++featureCount;
        // Byte offset of this record, used for the index entry and to detect that no record was
        // written.
        long so = this.shpOutput.size();
        writeFeatureGeometry(feature);
        long sf = this.shpOutput.size();
        if (sf == so) {
            // Unsupported geometry: no record was written, so no record number or index entry.
            --featureCount;
            return;
        }
        if (this.shxFileName != null) {
            // Record size in bytes, including the 8-byte record header.
            long sfs = sf - so;
            // Index entry: offset in 16-bit words, then content length in words, which is the
            // record size less the 4 header words. For example, a point record at byte 100 taking
            // 28 bytes gives 50 and 10, matching the length in its record header.
            shxOutput.writeBigInt((int) so / 2);
            shxOutput.writeBigInt((int) sfs / 2 - 4);
        }
    }

    /**
     * Chooses the writer by the runtime type of the geometry; the tests run in the order shown and
     * the first instanceof that passes wins. A type that matches no branch is only logged, so no
     * bytes are written.
     */
    private void writeFeatureGeometry(IlvMapFeature feature)
        throws IOException {
        IlvMapGeometry feat = feature.getGeometry();
        if (feat instanceof IlvMapPoint) {
            writePointFeature(feature);
        } else if (feat instanceof IlvMapMultiPoint) {
            writeMultiPointFeature(feature);
        } else if (feat instanceof IlvMapLineString) {
            writeLineStringFeature(feature);
        } else if (feat instanceof IlvMapMultiCurve) {
            writeMultiCurveFeature(feature);
        } else if (feat instanceof IlvMapPolygon) {
            writePolygonFeature(feature);
        } else if (feat instanceof IlvMapMultiArea) {
            writeMultiAreaFeature(feature);
        } else if (feat instanceof IlvMapGeometryCollection) {
            // IlvMapGeometryCollection may be used to support multi-geometries.
            // The sub-geometries of the collection are written one by one.
            IlvMapGeometry[] geometries = null;
            int geometryNumber = 1;
            if (feature.getGeometry() instanceof IlvMapGeometryCollection) {
                IlvMapGeometryCollection collection = (IlvMapGeometryCollection) feature
                    .getGeometry();
                // The sub-elements are read out before the loop because the loop replaces the
                // feature's geometry, including the collection itself.
                int ecount = collection.getSubElementCount();
                geometries = new IlvMapGeometry[ecount];
                for (int i = 0; i < ecount; i++) {
                    geometries[i] = collection.getSubElement(i);
                }
            }
            for (int row = 0; row < geometries.length; row++) {
                // The feature's geometry is replaced by each sub-element in turn, then restored.
                // An empty collection writes nothing.
                feature.setGeometry(geometries[row]);
                // Recursing through writeFeature gives each sub-element its own record number,
                // index entry and unsupported-type skip; a nested collection recurses again.
                writeFeature(feature);
            }
            // Restores the original geometry so the caller's feature is unchanged once the loop
            // finishes.
            feature.setGeometry(feat);
        } else {
            reportUnsupported(feat.getClass());
        }
    }

    /**
     * Writes the 8-byte record header: the record number, then the content length in 16-bit words.
     * Because the length comes first, callers must compute it from the geometry before writing any
     * content.
     */
    private void writeRecordHeader(int len) throws IOException {
        this.shpOutput.writeBigInt(featureCount);
        this.shpOutput.writeBigInt(len);
    }

    /**
     * Writes one x/y pair as 16 bytes; callers are responsible for widening the bounds.
     */
    private void writePointCoordinate(IlvCoordinate pt) throws IOException {
        this.shpOutput.writeLittleDouble(pt.x);
        this.shpOutput.writeLittleDouble(pt.y);
    }

    /**
     * The first record's type becomes the file's type, and any later record of another type throws
     * IllegalArgumentException.
     */
    private void checkShapeType(int lineShapeType) {
        if (shapeType == -1) {
            shapeType = lineShapeType;
        } else {
            if (lineShapeType != shapeType) {
                throw new IllegalArgumentException(
                    "Multi type shape file unsupported");
            }
        }
    }

    /**
     * Writes a multipoint record: the type, the box of its points, the count, the x/y pairs, then
     * optional Z and measure blocks taken from the "Z_shp" and "Measure_shp" array attributes.
     */
    private void writeMultiPointFeature(IlvMapFeature feature)
        throws IOException {
        IlvMapMultiPoint multiPoint = (IlvMapMultiPoint) feature.getGeometry();
        int lineShapeType = 8;
        boolean measuresFlag = false;
        boolean zValuesFlag = false;
        IlvAttributeInfoProperty attributes = feature.getAttributeInfo();
        // The variable already has this declared type, so the test only rules out null attribute
        // info.
        if (attributes instanceof IlvAttributeInfoProperty) {
            for (int i = 0; i < attributes.getAttributesCount(); i++) {
                // The flags depend only on whether these names appear in the attribute info; the
                // values are read after the coordinates.
                if (attributes.getAttributeName(i).equals("Measure_shp")) {
                    measuresFlag = true;
                }
                if (attributes.getAttributeName(i).equals("Z_shp")) {
                    zValuesFlag = true;
                }
            }
        }
        if (measuresFlag) {
            lineShapeType = 28;
        }
        // Tested after the measure flag, so when both attributes exist the Z type wins, and the
        // record then holds both the Z block and the measure block.
        if (zValuesFlag) {
            lineShapeType = 18;
        }
        // Length in 16-bit words: 20 for type, box and count (40 bytes), 8 per point, and for each
        // optional block 8 for its range plus 4 per value. For example, 3 points with Z only give
        // 20 + (8 + 12) + 24 = 64. The attribute arrays must hold one value per point for this
        // length to match the bytes written.
        int len = 20 + (measuresFlag ? (8 + multiPoint.getPointCount() * 4) : 0)
            + (zValuesFlag ? (8 + multiPoint.getPointCount() * 4) : 0)
            + (multiPoint.getPointCount() * 8);
        writeRecordHeader(len);
        checkShapeType(lineShapeType);
        this.shpOutput.writeLittleInt(lineShapeType);
        // This box covers only this record; writePoints below widens the file-wide bounds.
        writeMultiPointBox(multiPoint);
        this.shpOutput.writeLittleInt(multiPoint.getPointCount());
        writePoints(multiPoint);
        // The Z block is written before the measure block, matching the layout for type 18.
        if (zValuesFlag) {
            writeZValues((IlvAttributeArray) feature.getAttributes()
                         .getAttribute("Z_shp"));
        }
        if (measuresFlag) {
            writeMeasures((IlvAttributeArray) feature.getAttributes()
                          .getAttribute("Measure_shp"));
        }
    }

    /**
     * Writes a point record: the type and x/y, plus a single Z and/or measure read from double
     * attributes rather than arrays.
     */
    private void writePointFeature(IlvMapFeature feature)
        throws IOException {
        IlvMapPoint point = (IlvMapPoint) feature.getGeometry();
        int lineShapeType = 1;
        boolean measuresFlag = false;
        boolean zValuesFlag = false;
        IlvAttributeInfoProperty attributes = feature.getAttributeInfo();
        if (attributes instanceof IlvAttributeInfoProperty) {
            for (int i = 0; i < attributes.getAttributesCount(); i++) {
                if (attributes.getAttributeName(i).equals("Measure_shp")) {
                    measuresFlag = true;
                }
                if (attributes.getAttributeName(i).equals("Z_shp")) {
                    zValuesFlag = true;
                }
            }
        }
        if (measuresFlag) {
            lineShapeType = 21;
        }
        if (zValuesFlag) {
            lineShapeType = 11;
        }
        // 10 words = 20 bytes for the type and x/y; each optional value adds 4 words for one
        // double, with no range block. For example, Z plus measure gives 18 words.
        int len = 10 + (measuresFlag ? 4 : 0)
            + (zValuesFlag ? 4 : 0);
        writeRecordHeader(len);
        checkShapeType(lineShapeType);
        this.shpOutput.writeLittleInt(lineShapeType);
        IlvCoordinate pt = point.getPoint();
        // Points do not go through writePoints, so the file-wide box is widened here.
        if (pt.x > maxX) {
            maxX = pt.x;
        }
        if (pt.x < minX) {
            minX = pt.x;
        }
        if (pt.y > maxY) {
            maxY = pt.y;
        }
        if (pt.y < minY) {
            minY = pt.y;
        }
        writePointCoordinate(pt);
        if (zValuesFlag) {
            // The attribute must be an IlvDoubleAttribute, otherwise the cast throws; the value
            // also widens the file-wide Z range.
            double val = ((IlvDoubleAttribute) feature.getAttributes()
                          .getAttribute("Z_shp")).getValue();
            if (val > maxZ) {
                maxZ = val;
            }
            if (val < minZ) {
                minZ = val;
            }
            this.shpOutput.writeLittleDouble(val);
        }
        if (measuresFlag) {
            // Same as the Z value, for the measure and the file-wide measure range.
            double val = ((IlvDoubleAttribute) feature.getAttributes()
                          .getAttribute("Measure_shp")).getValue();
            if (val > maxM) {
                maxM = val;
            }
            if (val < minM) {
                minM = val;
            }
            this.shpOutput.writeLittleDouble(val);
        }
    }

    /**
     * Writes every curve of a multicurve into one polyline record, one part per curve, in curve
     * order.
     */
    private void writeMultiCurveFeature(IlvMapFeature feature)
        throws IOException {
        IlvMapMultiCurve multiCurve = (IlvMapMultiCurve) feature.getGeometry();
        int lineShapeType = 3;
        boolean measuresFlag = false;
        boolean zValuesFlag = false;
        IlvAttributeInfoProperty attributes = feature.getAttributeInfo();
        if (attributes instanceof IlvAttributeInfoProperty) {
            for (int i = 0; i < attributes.getAttributesCount(); i++) {
                if (attributes.getAttributeName(i).equals("Measure_shp")) {
                    measuresFlag = true;
                }
                if (attributes.getAttributeName(i).equals("Z_shp")) {
                    zValuesFlag = true;
                }
            }
        }
        if (measuresFlag) {
            lineShapeType = 23;
        }
        if (zValuesFlag) {
            lineShapeType = 13;
        }
        // total number of points
        int npt = 0;
        // The first pass counts points and checks that every curve exposes its points; a curve
        // that does not throws before any byte of the record is written.
        for (int i = 0; i < multiCurve.getCardinal(); i++) {
            IlvMapCurve curve = multiCurve.getCurve(i);
            if (!(curve instanceof IlvMapMultiPointInterface)) {
                throw new IllegalArgumentException(
                    "Not an IlvMapMultiPointInterface");
            }
            npt += ((IlvMapMultiPointInterface) curve).getPointCount();
        }
        // 22 words for type, box, part count and point count, 2 per part index, 8 per point, plus
        // the optional blocks. For example, curves of 3 and 4 points with no Z or M give 22 + 4 +
        // 56 = 82.
        int len = 22 + (measuresFlag ? (8 + npt * 4) : 0)
            + (zValuesFlag ? (8 + npt * 4) : 0)
            + 2 * multiCurve.getCardinal() + npt * 8;
        writeRecordHeader(len);
        checkShapeType(lineShapeType);
        this.shpOutput.writeLittleInt(lineShapeType);
        double xMin, yMin, xMax, yMax;
        xMin = Double.POSITIVE_INFINITY;
        yMin = Double.POSITIVE_INFINITY;
        xMax = Double.NEGATIVE_INFINITY;
        yMax = Double.NEGATIVE_INFINITY;
        // The record box spans the points of all curves; file-wide bounds come from writePoints
        // later.
        for (int i = 0; i < multiCurve.getCardinal(); i++) {
            IlvMapMultiPointInterface curve = (IlvMapMultiPointInterface) multiCurve
                .getCurve(i);
            for (int j = 0; j < curve.getPointCount(); j++) {
                IlvCoordinate pt = curve.getPoint(j);
                if (pt.x > xMax) {
                    xMax = pt.x;
                }
                if (pt.x < xMin) {
                    xMin = pt.x;
                }
                if (pt.y > yMax) {
                    yMax = pt.y;
                }
                if (pt.y < yMin) {
                    yMin = pt.y;
                }
            }
        }
        this.shpOutput.writeLittleDouble(xMin);
        this.shpOutput.writeLittleDouble(yMin);
        this.shpOutput.writeLittleDouble(xMax);
        this.shpOutput.writeLittleDouble(yMax);
        this.shpOutput.writeLittleInt(multiCurve.getCardinal());
        this.shpOutput.writeLittleInt(npt);
        // Each part index is the running point count before that curve; for curves of 3 and 4
        // points, the indexes are 0 and 3.
        int cnt = 0;
        for (int i = 0; i < multiCurve.getCardinal(); i++) {
            this.shpOutput.writeLittleInt(cnt);
            cnt += ((IlvMapMultiPointInterface) multiCurve.getCurve(i))
                .getPointCount();
        }
        // write actual coordinates
        for (int i = 0; i < multiCurve.getCardinal(); i++) {
            // Curves are written in the same order as the part indexes, so each index points at
            // its curve's first point.
            writePoints((IlvMapMultiPointInterface) multiCurve.getCurve(i));
        }
        if (zValuesFlag) {
            writeZValues((IlvAttributeArray) feature.getAttributes()
                         .getAttribute("Z_shp"));
        }
        if (measuresFlag) {
            writeMeasures((IlvAttributeArray) feature.getAttributes()
                          .getAttribute("Measure_shp"));
        }
    }

    /**
     * Writes a line string as a polyline record with a single part.
     */
    private void writeLineStringFeature(IlvMapFeature feature)
        throws IOException {
        IlvMapLineString line = (IlvMapLineString) feature.getGeometry();
        int lineShapeType = 3;
        boolean measuresFlag = false;
        boolean zValuesFlag = false;
        IlvAttributeInfoProperty attributes = feature.getAttributeInfo();
        if (attributes instanceof IlvAttributeInfoProperty) {
            for (int i = 0; i < attributes.getAttributesCount(); i++) {
                if (attributes.getAttributeName(i).equals("Measure_shp")) {
                    measuresFlag = true;
                }
                if (attributes.getAttributeName(i).equals("Z_shp")) {
                    zValuesFlag = true;
                }
            }
        }
        if (measuresFlag) {
            lineShapeType = 23;
        }
        if (zValuesFlag) {
            lineShapeType = 13;
        }
        // 24 words = 22 fixed words + 2 for the one part index. For example, 5 points with
        // measures give 24 + (20 + 8) + 40 = 92.
        int len = 24 + (measuresFlag ? (line.getPointCount() * 4 + 8) : 0)
            + (zValuesFlag ? (line.getPointCount() * 4 + 8) : 0)
            + (line.getPointCount() * 8);
        writeRecordHeader(len);
        checkShapeType(lineShapeType);
        this.shpOutput.writeLittleInt(lineShapeType);
        writeMultiPointBox(line);
        // One part, the total point count, and that part starting at point 0.
        this.shpOutput.writeLittleInt(1);
        this.shpOutput.writeLittleInt(line.getPointCount());
        this.shpOutput.writeLittleInt(0);
        writePoints(line);
        if (zValuesFlag) {
            writeZValues((IlvAttributeArray) feature.getAttributes()
                         .getAttribute("Z_shp"));
        }
        if (measuresFlag) {
            writeMeasures((IlvAttributeArray) feature.getAttributes()
                          .getAttribute("Measure_shp"));
        }
    }

    /**
     * Writes a polygon as one record in which the exterior ring is the first part and each
     * interior ring is a further part, in ring order.
     */
    private void writePolygonFeature(IlvMapFeature feature)
        throws IOException {
        IlvMapPolygon polygon = (IlvMapPolygon) feature.getGeometry();
        int polygonShapeType = 5;
        boolean measuresFlag = false;
        boolean zValuesFlag = false;
        IlvAttributeInfoProperty attributes = feature.getAttributeInfo();
        if (attributes instanceof IlvAttributeInfoProperty) {
            for (int i = 0; i < attributes.getAttributesCount(); i++) {
                if (attributes.getAttributeName(i).equals("Measure_shp")) {
                    measuresFlag = true;
                }
                if (attributes.getAttributeName(i).equals("Z_shp")) {
                    zValuesFlag = true;
                }
            }
        }
        if (measuresFlag) {
            polygonShapeType = 25;
        }
        if (zValuesFlag) {
            polygonShapeType = 15;
        }
        // parts holds the index of each ring's first point. For an exterior of 5 points and one
        // hole of 4, parts is {0, 5} and npts ends at 9.
        int[] parts = new int[polygon.getInteriorRingCount() + 1];
        parts[0] = 0;
        // Every ring outline is cast to IlvMapMultiPointInterface; an outline of another type
        // throws ClassCastException.
        int npts = ((IlvMapMultiPointInterface) polygon.getExteriorRing()
                    .getOutline()).getPointCount();
        for (int i = 0; i < polygon.getInteriorRingCount(); i++) {
            IlvMapMultiPointInterface inter = (IlvMapMultiPointInterface) polygon
                .getInteriorRing(i).getOutline();
            parts[i + 1] = npts;
            npts += inter.getPointCount();
        }
        // The record box spans the exterior and all interior rings.
        double xMin, yMin, xMax, yMax;
        xMin = Double.POSITIVE_INFINITY;
        yMin = Double.POSITIVE_INFINITY;
        xMax = Double.NEGATIVE_INFINITY;
        yMax = Double.NEGATIVE_INFINITY;
        IlvMapMultiPointInterface exterior = (IlvMapMultiPointInterface) polygon
            .getExteriorRing().getOutline();
        for (int i = 0; i < exterior.getPointCount(); i++) {
            IlvCoordinate pt = exterior.getPoint(i);
            if (pt.x > xMax) {
                xMax = pt.x;
            }
            if (pt.x < xMin) {
                xMin = pt.x;
            }
            if (pt.y > yMax) {
                yMax = pt.y;
            }
            if (pt.y < yMin) {
                yMin = pt.y;
            }
        }
        for (int i = 0; i < polygon.getInteriorRingCount(); i++) {
            IlvMapMultiPointInterface inter = (IlvMapMultiPointInterface) polygon
                .getInteriorRing(i).getOutline();
            for (int j = 0; j < inter.getPointCount(); j++) {
                IlvCoordinate pt = inter.getPoint(j);
                if (pt.x > xMax) {
                    xMax = pt.x;
                }
                if (pt.x < xMin) {
                    xMin = pt.x;
                }
                if (pt.y > yMax) {
                    yMax = pt.y;
                }
                if (pt.y < yMin) {
                    yMin = pt.y;
                }
            }
        }
        // For parts {0, 5} and 9 points with no Z or M: 22 + 4 + 72 = 98 words.
        int len = 22 + (measuresFlag ? (8 + npts * 4) : 0)
            + (zValuesFlag ? (8 + npts * 4) : 0) + parts.length * 2
            + (npts * 8);
        writeRecordHeader(len);
        checkShapeType(polygonShapeType);
        this.shpOutput.writeLittleInt(polygonShapeType);
        this.shpOutput.writeLittleDouble(xMin);
        this.shpOutput.writeLittleDouble(yMin);
        this.shpOutput.writeLittleDouble(xMax);
        this.shpOutput.writeLittleDouble(yMax);
        this.shpOutput.writeLittleInt(parts.length);
        this.shpOutput.writeLittleInt(npts);
        for (int i = 0; i < parts.length; i++) {
            this.shpOutput.writeLittleInt(parts[i]);
        }
        // Rings are written in the same order as parts, so each index lands on its ring's first
        // point.
        writePoints((IlvMapMultiPointInterface) polygon.getExteriorRing()
                    .getOutline());
        for (int i = 0; i < polygon.getInteriorRingCount(); i++) {
            writePoints((IlvMapMultiPointInterface) polygon.getInteriorRing(i)
                        .getOutline());
        }
        if (zValuesFlag) {
            writeZValues((IlvAttributeArray) feature.getAttributes()
                         .getAttribute("Z_shp"));
        }
        if (measuresFlag) {
            writeMeasures((IlvAttributeArray) feature.getAttributes()
                          .getAttribute("Measure_shp"));
        }
    }

    /**
     * Flattens several polygons into one polygon record: each exterior ring, followed by its
     * holes, becomes a part, in area order.
     */
    private void writeMultiAreaFeature(IlvMapFeature feature)
        throws IOException {
        IlvMapMultiArea multiArea = (IlvMapMultiArea) feature.getGeometry();
        int polygonShapeType = 5;
        boolean measuresFlag = false;
        boolean zValuesFlag = false;
        IlvAttributeInfoProperty attributes = feature.getAttributeInfo();
        if (attributes instanceof IlvAttributeInfoProperty) {
            for (int i = 0; i < attributes.getAttributesCount(); i++) {
                if (attributes.getAttributeName(i).equals("Measure_shp")) {
                    measuresFlag = true;
                }
                if (attributes.getAttributeName(i).equals("Z_shp")) {
                    zValuesFlag = true;
                }
            }
        }
        if (measuresFlag) {
            polygonShapeType = 25;
        }
        if (zValuesFlag) {
            polygonShapeType = 15;
        }
        int npts = 0;
        int ncurves = 0;
        // The first pass counts parts and points; each area is cast to IlvMapPolygon.
        for (int i = 0; i < multiArea.getCardinal(); i++) {
            ++ncurves;
            IlvMapPolygon poly = (IlvMapPolygon) multiArea.getArea(i);
            IlvMapCurve geo = poly.getExteriorRing().getOutline();
            // A line-string ring adds its point count; a curve-string ring adds segments + 1,
            // matching writeCurveStringPoints (for example, 3 segments give 4 points and 0 give
            // 0). An outline of another type adds a part but no points.
            if (geo instanceof IlvMapLineString) {
                npts += ((IlvMapLineString) geo).getPointCount();
            } else if (geo instanceof IlvMapCurveString) {
                int nb = ((IlvMapCurveString) geo).getSegmentCount();
                if (nb != 0) {
                    nb++;
                }
                npts += nb;
            }
            for (int j = 0; j < poly.getInteriorRingCount(); j++) {
                ++ncurves;
                geo = poly.getInteriorRing(j).getOutline();
                if (geo instanceof IlvMapLineString) {
                    npts += ((IlvMapLineString) geo).getPointCount();
                } else if (geo instanceof IlvMapCurveString) {
                    int nb = ((IlvMapCurveString) geo).getSegmentCount();
                    if (nb != 0) {
                        nb++;
                    }
                    npts += nb;
                }
            }
        }
        // For example, an exterior line string of 5 points and a hole curve string of 3 segments
        // give ncurves 2 and npts 9, so the length is 22 + 4 + 72 = 98 words.
        int len = 22 + 2 * ncurves + (measuresFlag ? (8 + npts * 4) : 0)
            + (zValuesFlag ? (8 + npts * 4) : 0) + (npts * 8);
        writeRecordHeader(len);
        checkShapeType(polygonShapeType);
        this.shpOutput.writeLittleInt(polygonShapeType);
        double xMin, yMin, xMax, yMax;
        xMin = Double.POSITIVE_INFINITY;
        yMin = Double.POSITIVE_INFINITY;
        xMax = Double.NEGATIVE_INFINITY;
        yMax = Double.NEGATIVE_INFINITY;
        // The record box is built over all rings; for curve strings, both ends of every segment
        // are checked.
        for (int i = 0; i < multiArea.getCardinal(); i++) {
            IlvMapPolygon poly = (IlvMapPolygon) multiArea.getArea(i);
            IlvMapCurve geo = poly.getExteriorRing().getOutline();
            if (geo instanceof IlvMapLineString) {
                IlvMapLineString line = (IlvMapLineString) geo;
                for (int j = 0; j < line.getPointCount(); j++) {
                    IlvCoordinate pt = line.getPoint(j);
                    if (pt.x > xMax) {
                        xMax = pt.x;
                    }
                    if (pt.x < xMin) {
                        xMin = pt.x;
                    }
                    if (pt.y > yMax) {
                        yMax = pt.y;
                    }
                    if (pt.y < yMin) {
                        yMin = pt.y;
                    }
                }
            } else if (geo instanceof IlvMapCurveString) {
                IlvMapCurveString cs = (IlvMapCurveString) geo;
                for (int j = 0; j < cs.getSegmentCount(); j++) {
                    IlvMapSegment seg = cs.getSegment(j);
                    IlvCoordinate pt = seg.getStartPoint();
                    if (pt.x > xMax) {
                        xMax = pt.x;
                    }
                    if (pt.x < xMin) {
                        xMin = pt.x;
                    }
                    if (pt.y > yMax) {
                        yMax = pt.y;
                    }
                    if (pt.y < yMin) {
                        yMin = pt.y;
                    }
                    pt = seg.getEndPoint();
                    if (pt.x > xMax) {
                        xMax = pt.x;
                    }
                    if (pt.x < xMin) {
                        xMin = pt.x;
                    }
                    if (pt.y > yMax) {
                        yMax = pt.y;
                    }
                    if (pt.y < yMin) {
                        yMin = pt.y;
                    }
                }
            }
            for (int j = 0; j < poly.getInteriorRingCount(); j++) {
                geo = poly.getInteriorRing(j).getOutline();
                if (geo instanceof IlvMapLineString) {
                    IlvMapLineString line = (IlvMapLineString) geo;
                    for (int k = 0; k < line.getPointCount(); k++) {
                        IlvCoordinate pt = line.getPoint(k);
                        if (pt.x > xMax) {
                            xMax = pt.x;
                        }
                        if (pt.x < xMin) {
                            xMin = pt.x;
                        }
                        if (pt.y > yMax) {
                            yMax = pt.y;
                        }
                        if (pt.y < yMin) {
                            yMin = pt.y;
                        }
                    }
                } else if (geo instanceof IlvMapCurveString) {
                    IlvMapCurveString cs = (IlvMapCurveString) geo;
                    for (int k = 0; k < cs.getSegmentCount(); k++) {
                        IlvMapSegment seg = cs.getSegment(k);
                        IlvCoordinate pt = seg.getStartPoint();
                        if (pt.x > xMax) {
                            xMax = pt.x;
                        }
                        if (pt.x < xMin) {
                            xMin = pt.x;
                        }
                        if (pt.y > yMax) {
                            yMax = pt.y;
                        }
                        if (pt.y < yMin) {
                            yMin = pt.y;
                        }
                        pt = seg.getEndPoint();
                        if (pt.x > xMax) {
                            xMax = pt.x;
                        }
                        if (pt.x < xMin) {
                            xMin = pt.x;
                        }
                        if (pt.y > yMax) {
                            yMax = pt.y;
                        }
                        if (pt.y < yMin) {
                            yMin = pt.y;
                        }
                    }
                }
            }
        }
        this.shpOutput.writeLittleDouble(xMin);
        this.shpOutput.writeLittleDouble(yMin);
        this.shpOutput.writeLittleDouble(xMax);
        this.shpOutput.writeLittleDouble(yMax);
        this.shpOutput.writeLittleInt(ncurves);
        this.shpOutput.writeLittleInt(npts);
        int cnt = 0;
        // Part indexes are running point counts computed the same way as the first pass, so they
        // agree with npts. For an outline of another type, a warning is logged and its index is
        // still written, but cnt does not move.
        for (int i = 0; i < multiArea.getCardinal(); i++) {
            IlvMapPolygon poly = (IlvMapPolygon) multiArea.getArea(i);
            this.shpOutput.writeLittleInt(cnt);
            IlvMapCurve geo = poly.getExteriorRing().getOutline();
            if (geo instanceof IlvMapLineString) {
                cnt += ((IlvMapLineString) geo).getPointCount();
            } else if (geo instanceof IlvMapCurveString) {
                int nb = ((IlvMapCurveString) geo).getSegmentCount();
                if (nb != 0) {
                    nb++;
                }
                cnt += nb;
            } else {
                reportUnsupported(geo.getClass());
            }
            for (int j = 0; j < poly.getInteriorRingCount(); j++) {
                this.shpOutput.writeLittleInt(cnt);
                geo = poly.getInteriorRing(j).getOutline();
                if (geo instanceof IlvMapLineString) {
                    cnt += ((IlvMapLineString) geo).getPointCount();
                } else if (geo instanceof IlvMapCurveString) {
                    int nb = ((IlvMapCurveString) geo).getSegmentCount();
                    if (nb != 0) {
                        nb++;
                    }
                    cnt += nb;
                } else {
                    reportUnsupported(geo.getClass());
                }
            }
        }
        // write actual coordinates
        for (int i = 0; i < multiArea.getCardinal(); i++) {
            IlvMapPolygon poly = (IlvMapPolygon) multiArea.getArea(i);
            IlvMapCurve geo = poly.getExteriorRing().getOutline();
            // Rings are written in the order of the part indexes; an outline of another type
            // writes no points.
            if (geo instanceof IlvMapLineString) {
                writePoints((IlvMapLineString) geo);
            } else if (geo instanceof IlvMapCurveString) {
                writeCurveStringPoints((IlvMapCurveString) geo);
            }
            for (int j = 0; j < poly.getInteriorRingCount(); j++) {
                geo = poly.getInteriorRing(j).getOutline();
                if (geo instanceof IlvMapLineString) {
                    writePoints((IlvMapLineString) geo);
                } else if (geo instanceof IlvMapCurveString) {
                    writeCurveStringPoints((IlvMapCurveString) geo);
                }
            }
        }
        if (zValuesFlag) {
            writeZValues((IlvAttributeArray) feature.getAttributes()
                         .getAttribute("Z_shp"));
        }
        if (measuresFlag) {
            writeMeasures((IlvAttributeArray) feature.getAttributes()
                          .getAttribute("Measure_shp"));
        }
    }

    /**
     * Writes each point's x/y in order and widens the file-wide box; multipoint, polyline and
     * polygon records grow that box through here.
     */
    private void writePoints(IlvMapMultiPointInterface pts)
        throws IOException {
        IlvCoordinate pt;
        int npts = pts.getPointCount();
        for (int j = 0; j < npts; j++) {
            pt = pts.getPoint(j);
            if (pt.x > maxX) {
                maxX = pt.x;
            }
            if (pt.x < minX) {
                minX = pt.x;
            }
            if (pt.y > maxY) {
                maxY = pt.y;
            }
            if (pt.y < minY) {
                minY = pt.y;
            }
            writePointCoordinate(pt);
        }
    }

    /**
     * Turns a curve string into a point chain: the start point of the first segment, then the end
     * point of every segment. So n segments give n + 1 points and 0 give none; only segment end
     * points are written. Each written point also widens the file-wide box.
     */
    private void writeCurveStringPoints(IlvMapCurveString cs)
        throws IOException {
        int nb = cs.getSegmentCount();
        for (int j = 0; j < nb; j++) {
            IlvMapSegment seg = cs.getSegment(j);
            if (j == 0) {
                IlvCoordinate pt = seg.getStartPoint();
                if (pt.x > maxX) {
                    maxX = pt.x;
                }
                if (pt.x < minX) {
                    minX = pt.x;
                }
                if (pt.y > maxY) {
                    maxY = pt.y;
                }
                if (pt.y < minY) {
                    minY = pt.y;
                }
                writePointCoordinate(pt);
            }
            IlvCoordinate pt = seg.getEndPoint();
            if (pt.x > maxX) {
                maxX = pt.x;
            }
            if (pt.x < minX) {
                minX = pt.x;
            }
            if (pt.y > maxY) {
                maxY = pt.y;
            }
            if (pt.y < minY) {
                minY = pt.y;
            }
            writePointCoordinate(pt);
        }
    }

    /**
     * Writes this record's own box in the order xMin, yMin, xMax, yMax without touching the
     * file-wide fields; with no points, the starting infinities are written.
     */
    private void writeMultiPointBox(IlvMapMultiPointInterface points)
        throws IOException {
        double xMin, yMin, xMax, yMax;
        xMin = Double.POSITIVE_INFINITY;
        yMin = Double.POSITIVE_INFINITY;
        xMax = Double.NEGATIVE_INFINITY;
        yMax = Double.NEGATIVE_INFINITY;
        int npts = points.getPointCount();
        for (int i = 0; i < npts; i++) {
            IlvCoordinate pt = points.getPoint(i);
            if (pt.x > xMax) {
                xMax = pt.x;
            }
            if (pt.x < xMin) {
                xMin = pt.x;
            }
            if (pt.y > yMax) {
                yMax = pt.y;
            }
            if (pt.y < yMin) {
                yMin = pt.y;
            }
        }
        this.shpOutput.writeLittleDouble(xMin);
        this.shpOutput.writeLittleDouble(yMin);
        this.shpOutput.writeLittleDouble(xMax);
        this.shpOutput.writeLittleDouble(yMax);
    }

    /**
     * Writes the measure block, min, max, then each value as doubles, so 2 + size doubles in all,
     * and then widens the file-wide measure range. For example, values 2, 5, 3 write 2, 5, 2, 5,
     * 3.
     */
    private void writeMeasures(IlvAttributeArray measures)
        throws IOException {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        // The array size decides how many values are written; it must equal the point count used
        // for the record length.
        int npts = measures.getSize();
        for (int i = 0; i < npts; i++) {
            double val = ((IlvDoubleAttribute) measures.getAttribute(i))
                .getValue();
            if (val > max) {
                max = val;
            }
            if (val < min) {
                min = val;
            }
        }
        // Write the range of the values
        this.shpOutput.writeLittleDouble(min);
        this.shpOutput.writeLittleDouble(max);
        // The values are read from the array a second time because the range has to be written
        // before them.
        for (int i = 0; i < npts; i++) {
            this.shpOutput
                .writeLittleDouble(((IlvDoubleAttribute) measures
                                    .getAttribute(i)).getValue());
        }
        // An empty array leaves min and max at their infinities, so the file-wide range is not
        // changed.
        if (max > maxM) {
            maxM = max;
        }
        if (min < minM) {
            minM = min;
        }
    }

    /**
     * Writes the Z block in the same way: the min and max, then each value in order, and then
     * widens the file-wide Z range; an empty array writes the two infinities and changes nothing.
     */
    private void writeZValues(IlvAttributeArray zValues) throws IOException {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        // The array size must equal the record's point count for the bytes to match the length in
        // the record header.
        int npts = zValues.getSize();
        for (int i = 0; i < npts; i++) {
            double val = ((IlvDoubleAttribute) zValues.getAttribute(i))
                .getValue();
            if (val > max) {
                max = val;
            }
            if (val < min) {
                min = val;
            }
        }
        // Write the range of the values
        this.shpOutput.writeLittleDouble(min);
        this.shpOutput.writeLittleDouble(max);
        for (int i = 0; i < npts; i++) {
            this.shpOutput
                .writeLittleDouble(((IlvDoubleAttribute) zValues
                                    .getAttribute(i)).getValue());
        }
        if (max > maxZ) {
            maxZ = max;
        }
        if (min < minZ) {
            minZ = min;
        }
    }

}
