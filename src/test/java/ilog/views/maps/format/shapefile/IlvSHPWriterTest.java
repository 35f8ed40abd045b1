/*
 * Writes shapes, dBase tables and a grid spatial index to a temporary folder, then reads them back
 * to check the round trip. line builds a polyline from flat coordinate pairs for the writer. The
 * tests cover splitting a geometry collection into several records, a blank table row, Z values
 * taken from a Z_shp attribute, and geometries the writer leaves out.
 */
package ilog.views.maps.format.shapefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapText;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvSHPWriterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * xy holds x0, y0, x1, y1 and so on, and needs an even length of at least 2; an odd length
     * throws ArrayIndexOutOfBoundsException at xy[i + 1]. Example: line(0, 0, 10, 5) has two
     * points.
     */
    static IlvMapLineString line(double... xy) {
        IlvMapLineString l = new IlvMapLineString(new IlvCoordinate(xy[0], xy[1]));
        for (int i = 2; i < xy.length; i += 2)
            l.lineTo(new IlvCoordinate(xy[i], xy[i + 1]));
        return l;
    }

    @Test
    public void writesAndReadsBackShapesTableAndSpatialIndex() throws Exception {
        String p = dir.getRoot() + File.separator + "roads.";
        // a line string, then a collection of two lines: three records with three index entries
        IlvSHPWriter w = new IlvSHPWriter(p + "shp", p + "shx");
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(line(0, 0, 10, 5));
        w.writeFeature(f);
        IlvMapGeometryCollection both = new IlvMapGeometryCollection();
        both.addGeometry(line(1, 1, 2, 2, 3, 1));
        both.addGeometry(line(-4, 7, 6, 8));
        f.setGeometry(both);
        w.writeFeature(f);
        // After writing, the feature still holds the same collection, so the split into records
        // does not replace its geometry.
        assertEquals(both, f.getGeometry());
        w.close();
        // The collection of two lines becomes two records, so two writeFeature calls give three
        // index entries.
        assertEquals(3, new IlvShapeFileIndex(p + "shx").getRecordCount());
        IlvSHPReader r = new IlvSHPReader(p + "shp", p + "shx");
        assertEquals(IlvSHPReader.POLYLINE, r.getShapeType());
        // The upper-left corner takes the lowest x and the highest y over all records: -4 and 8,
        // both from the line (-4,7)-(6,8).
        assertEquals(-4, r.getUpperLeftCorner().x, 0);
        assertEquals(8, r.getUpperLeftCorner().y, 0);
        // Record 2 (0-based) is the second line of the collection, ending at (6,8).
        IlvMapLineString l = (IlvMapLineString) r.getFeatureAt(2).getGeometry();
        assertEquals(2, l.getPointCount());
        assertEquals(6, l.getPoint(1).x, 0);
        assertEquals(8, l.getPoint(1).y, 0);
        // Record 1 is the first line of the collection, with three points and its last point at
        // (3,1).
        l = (IlvMapLineString) r.getFeatureAt(1).getGeometry();
        assertEquals(3, l.getPointCount());
        assertEquals(3, l.getPoint(2).x, 0);
        r.dispose();

        // the table, with a blank record between two full ones
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] {"NAME", "LENGTH", "PAVED", "LANES"},
            new Class[] {IlvStringAttribute.class, IlvDoubleAttribute.class,
                         IlvBooleanAttribute.class, IlvIntegerAttribute.class},
            new boolean[] {true, true, true, true});
        // The field order of info (NAME, LENGTH, PAVED, LANES) is the column order of the table.
        IlvDBFWriter dw = new IlvDBFWriter(new IlvDBFAttributeInfo(info), p + "dbf");
        dw.writeAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] {
            new IlvStringAttribute("A1"), new IlvDoubleAttribute(11.25),
            new IlvBooleanAttribute(true), new IlvIntegerAttribute(2)}));
        // A null property still writes a record, so the table holds three records and the second
        // full row is record 2.
        dw.writeAttributes(null);
        dw.writeAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] {
            new IlvStringAttribute("Route de Paris"), new IlvDoubleAttribute(-0.5),
            new IlvBooleanAttribute(false), new IlvIntegerAttribute(4)}));
        dw.close();
        IlvDBFReader dr = new IlvDBFReader(p + "dbf");
        assertEquals(3, dr.getRecordCount());
        // readRecord is 0-based, so 2 is the third record written.
        IlvFeatureAttributeProperty a = dr.readRecord(2);
        assertEquals("Route de Paris", ((IlvStringAttribute) a.getAttribute("NAME")).getString());
        assertEquals(-0.5, ((IlvDoubleAttribute) a.getAttribute("LENGTH")).getValue(), 0);
        assertEquals(Boolean.FALSE, ((IlvBooleanAttribute) a.getAttribute("PAVED")).getValue());
        // The integer column comes back as a double attribute, which is why the cast is to
        // IlvDoubleAttribute.
        assertEquals(4, ((IlvDoubleAttribute) a.getAttribute("LANES")).getValue(), 0);
        a = dr.readRecord(0);
        assertEquals(11.25, ((IlvDoubleAttribute) a.getAttribute("LENGTH")).getValue(), 0);
        assertEquals(Boolean.TRUE, ((IlvBooleanAttribute) a.getAttribute("PAVED")).getValue());
        dr.dispose();

        // spatial index: a 2 x 2 grid, saved and read back
        IlvShapeSpatialIndex idx = new IlvShapeSpatialIndex(2, 2, new IlvCoordinate(0, 0), 10, 10);
        idx.add(1, 0, 5);
        // Ids added to one tile keep their order, so tile (1,0) holds 5, then 7.
        idx.add(1, 0, 7);
        idx.add(0, 1, 3);
        idx.save(p + "idx");
        idx = new IlvShapeSpatialIndex(p + "idx");
        assertEquals(10, idx.getTileWidth(), 0);
        assertArrayEquals(new int[] {5, 7}, idx.getIdArray(1, 0));
        assertArrayEquals(new int[] {3}, idx.getIdArray(0, 1));
        // An empty tile and a tile outside the 2-wide grid both give null, not an empty array.
        assertNull(idx.getIdArray(0, 0));
        assertNull(idx.getIdArray(2, 0));
    }

    @Test
    public void pointZWithoutMeasureReadsBack() throws Exception {
        String p = dir.getRoot() + File.separator + "peaks.";
        // The only attribute is Z_shp, so the writer stores each point with that Z and writes no
        // measure.
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] {"Z_shp"}, new Class[] {IlvDoubleAttribute.class}, new boolean[] {true});
        IlvSHPWriter w = new IlvSHPWriter(p + "shp");
        for (int i = 1; i <= 2; i++) {
            IlvMapFeature f = new IlvMapFeature();
            f.setGeometry(new IlvMapPoint(new IlvCoordinate(i, -i)));
            f.setAttributeInfo(info);
            f.setAttributes(new IlvFeatureAttributeProperty(info,
                new IlvFeatureAttribute[] {new IlvDoubleAttribute(100 * i)}));
            w.writeFeature(f);
        }
        w.close();
        IlvSHPReader r = new IlvSHPReader(p + "shp");
        assertEquals(IlvSHPReader.POINTZ, r.getShapeType());
        // ZMax is the largest Z written: 100 * 2 = 200.
        assertEquals(200, r.getZMax(), 0);
        for (int i = 1; i <= 2; i++) {
            IlvMapFeature f = r.getNextFeature();
            assertEquals(-i, ((IlvMapPoint) f.getGeometry()).getPoint().y, 0);
            assertEquals(100 * i, ((IlvDoubleAttribute) f.getAttributes().getAttribute("Z_shp")).getValue(), 0);
            assertNull(f.getAttributes().getAttribute("Measure_shp"));
        }
        assertNull(r.getNextFeature());
        r.dispose();
    }

    @Test
    public void unsupportedGeometryGetsNoRecord() throws Exception {
        String p = dir.getRoot() + File.separator + "towns.";
        IlvSHPWriter w = new IlvSHPWriter(p + "shp", p + "shx");
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(new IlvMapPoint(new IlvCoordinate(1, 2)));
        w.writeFeature(f);
        // A text geometry has no record form, so this call writes nothing and the index ends with
        // two entries.
        f.setGeometry(new IlvMapText(new IlvCoordinate(0, 0), "label"));
        w.writeFeature(f);
        f.setGeometry(new IlvMapPoint(new IlvCoordinate(3, 4)));
        w.writeFeature(f);
        w.close();
        assertEquals(2, new IlvShapeFileIndex(p + "shx").getRecordCount());
        IlvSHPReader r = new IlvSHPReader(p + "shp", p + "shx");
        // The skipped text leaves no gap, so the point (3,4) is record 1.
        assertEquals(3, ((IlvMapPoint) r.getFeatureAt(1).getGeometry()).getPoint().x, 0);
        r.dispose();
    }
}
