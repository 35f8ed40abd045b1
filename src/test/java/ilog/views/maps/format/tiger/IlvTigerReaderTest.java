/*
 * Writes small TIGER/Line files of fixed-column records and checks the features read for each
 * feature class. rec places values at 1-based columns in a blank line; lon and lat turn degrees
 * into signed microdegree fields of 10 and 9 characters; rt1 and rti build chains and their links
 * to polygons; write joins the records with CRLF. The reader is opened on the RT1 file, and the
 * other files share its base name; the shape point and the polygons checked below come from them.
 * deriveReader gives an iterator per class and geometry type, whose features read collects by a
 * name attribute.
 */
package ilog.views.maps.format.tiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads TIGER/Line record files written after the record layouts of the TIGER/Line
 * technical documentation (U.S. Census Bureau): fixed columns, coordinates in signed
 * decimal microdegrees.
 */
public class IlvTigerReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A record of the given length, each value placed from its 1-based column. */
    static String rec(int length, Object... columnsAndValues) {
        // The line starts as all spaces, so columns that are never set stay blank; a value running
        // past length throws IndexOutOfBoundsException.
        char[] c = new char[length];
        Arrays.fill(c, ' ');
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            String v = (String) columnsAndValues[i + 1];
            // The 1-based column becomes a 0-based index. Example: rec(5, 2, "ab") gives " ab  ".
            v.getChars(0, v.length(), c, (Integer) columnsAndValues[i] - 1);
        }
        return new String(c);
    }

    static String lon(double deg) {
        // Example: lon(-121.995) rounds -121995000.0 and gives "-121995000", 10 characters with
        // the sign.
        return String.format("%+010d", Math.round(deg * 1e6));
    }

    static String lat(double deg) {
        // Example: lat(36.999) gives "+36999000", 9 characters with a forced plus sign.
        return String.format("%+09d", Math.round(deg * 1e6));
    }

    /** Record type 1: a complete chain from (x1, y1) to (x2, y2). */
    static String rt1(int tlid, String name, String cfcc, double x1, double y1, double x2, double y2) {
        // The TLID is right-aligned in 10 columns from column 6, the name starts at 20 and the
        // class code at 56; the start point goes at 191/201 and the end point at 210/220.
        return rec(228, 1, "1", 2, "0000", 6, String.format("%10d", tlid), 20, name, 56, cfcc,
                   191, lon(x1), 201, lat(y1), 210, lon(x2), 220, lat(y2));
    }

    /** Record type I: the polygons on the left and right of a chain, in census file 06075. */
    static String rti(int tlid, int left, int right) {
        // The left polygon id is at column 46 and the right one at 61, each right-aligned in 10
        // and each after the 06075 code.
        return rec(129, 1, "I", 11, String.format("%10d", tlid), 41, "06075",
                   46, String.format("%10d", left), 56, "06075", 61, String.format("%10d", right));
    }

    File write(String name, String... records) throws IOException {
        File f = new File(dir.getRoot(), name);
        // Every record ends with CRLF, the last one too.
        Files.write(f.toPath(), (String.join("\r\n", records) + "\r\n").getBytes("ISO-8859-1"));
        return f;
    }

    static TreeMap<String, IlvMapFeature> read(IlvMapRegionOfInterestIterator it, String key)
        throws IOException {
        // The TreeMap sorts by key, so keySet prints in alphabetical order; a feature whose key
        // repeats replaces the earlier one.
        TreeMap<String, IlvMapFeature> m = new TreeMap<String, IlvMapFeature>();
        for (IlvMapFeature f; (f = it.getNextFeature()) != null; ) {
            m.put(IlvStringAttribute.StringValue(f.getAttributes(), key), f);
        }
        return m;
    }

    static void assertPoint(double x, double y, IlvCoordinate c) {
        assertEquals(x, c.x, 1e-9);
        assertEquals(y, c.y, 1e-9);
    }

    @Test
    public void readsFeaturesByFeatureClass() throws IOException {
        // a block: corners A (-122, 37), B (-121.99, 37), C (-121.99, 37.01), D (-122, 37.01)
        File rt1 = write("TGR06075.RT1",
            rt1(1, "Main", "A41", -122, 37, -121.99, 37),
            rt1(2, "Oak", "A41", -121.99, 37, -121.99, 37.01),
            rt1(3, "Elm", "A41", -121.99, 37.01, -122, 37.01),
            rt1(4, "Creek", "H11", -122, 37, -122, 37.01),
            rt1(5, "Highway 1", "A15", -122, 37.01, -122, 37.02));
        // one shape point on chain 1
        write("TGR06075.RT2", rec(208, 1, "2", 6, "         1", 16, "  1",
                                  19, lon(-121.995), 29, lat(36.999)));
        // polygon 1 is the block, on the left of chains 1 to 3 and on the right of chain 4
        write("TGR06075.RTI", rti(1, 1, 2), rti(2, 1, 2), rti(3, 1, 2), rti(4, 2, 1));
        // polygon 1 is a school (key location); landmark 10 an airfield point, 11 a park area
        write("TGR06075.RT9", rec(88, 1, "9", 11, "06075", 16, "         1", 27, "D43",
                                  30, "Lincoln School"));
        write("TGR06075.RT7",
              rec(74, 1, "7", 11, "        10", 22, "D51", 25, "Airfield",
                  55, lon(-121.995), 65, lat(37.005)),
              rec(74, 1, "7", 11, "        11", 22, "D85", 25, "City Park"));
        // This links polygon 2 to landmark 11, the park, which gives the park an area.
        write("TGR06075.RT8", rec(36, 1, "8", 11, "06075", 16, "         2", 26, "        11"));

        IlvTigerReader reader = new IlvTigerReader(rt1.getPath());

        // "A4" matches A41 but not A15 (Highway 1) or H11 (Creek), which leaves Elm, Main and Oak.
        TreeMap<String, IlvMapFeature> roads = read(reader.deriveReader(
            new IlvTigerFeatureClass("Local roads", "A4"), IlvMapLineString.class), "FENAME");
        assertEquals("[Elm, Main, Oak]", roads.keySet().toString());
        IlvMapLineString main = (IlvMapLineString) roads.get("Main").getGeometry();
        // The RT2 shape point (-121.995, 36.999) falls between chain 1's two ends, which makes
        // three points.
        assertEquals(3, main.getPointCount());
        assertPoint(-122, 37, main.getPoint(0));
        assertPoint(-121.995, 36.999, main.getPoint(1));
        assertPoint(-121.99, 37, main.getPoint(2));

        TreeMap<String, IlvMapFeature> schools = read(reader.deriveReader(
            new IlvTigerFeatureClass("Schools", "D43"), IlvMapArea.class), "KGLNAME");
        assertEquals("[Lincoln School]", schools.keySet().toString());
        IlvMapPolygon block = (IlvMapPolygon) schools.get("Lincoln School").getGeometry();
        assertEquals(0, block.getInteriorRingCount());
        Rectangle2D b = block.getBounds(null);
        assertEquals(-122, b.getMinX(), 1e-9);
        // The lowest y is 36.999, from the shape point on chain 1, which lies below the A-B edge
        // at 37.
        assertEquals(36.999, b.getMinY(), 1e-9);
        assertEquals(-121.99, b.getMaxX(), 1e-9);
        assertEquals(37.01, b.getMaxY(), 1e-9);
        // Only landmark 11 has class D85, so exactly one park feature is read.
        assertEquals(1, read(reader.deriveReader(
            new IlvTigerFeatureClass("Parks", "D85"), IlvMapArea.class), "LANAME").size());

        IlvMapFeature airfield = read(reader.deriveReader(
            new IlvTigerFeatureClass("Airfields", "D51"), IlvMapPoint.class), "LANAME")
            .get("Airfield");
        assertPoint(-121.995, 37.005, ((IlvMapPoint) airfield.getGeometry()).getPoint());
        // LALAT holds the landmark's latitude in degrees, the same value as the point's y.
        assertEquals(37.005, IlvDoubleAttribute.DoubleValue(airfield.getAttributes(), "LALAT"), 1e-9);

        // The bounds are in radians: the lowest latitude 36.999 comes from the shape point and the
        // highest, 37.02, from the end of Highway 1.
        Rectangle2D bounds = reader.getLatLonBounds();
        assertEquals(Math.toRadians(-122), bounds.getMinX(), 1e-12);
        assertEquals(Math.toRadians(36.999), bounds.getMinY(), 1e-12);
        assertEquals(Math.toRadians(37.02), bounds.getMaxY(), 1e-12);
    }

    @Test
    public void filtersADataSetWithBasicDataOnly() throws IOException {
        // Only the RT1 file exists here, so the chain has just its two end points.
        File rt1 = write("tgr1.rt1", rt1(7, "Main", "A41", -100, 40, -100.01, 40.02));
        IlvTigerReader reader = new IlvTigerReader(rt1.toURI().toURL());
        reader.setFeatureClassFilter(new IlvTigerFeatureClass("Local roads", "A4"));
        IlvMapFeature f = reader.getNextFeature();
        IlvMapLineString l = (IlvMapLineString) f.getGeometry();
        assertEquals(2, l.getPointCount());
        assertPoint(-100.01, 40.02, l.getPoint(1));
        assertEquals("NAD83", ((ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem)
                               f.getCoordinateSystem()).getDatum().getName());
        assertNull(reader.getNextFeature());
        // The reader is already exhausted, so changing the filter still gives no more features.
        reader.setFeatureClassFilter(new IlvTigerFeatureClass("Hydrography", "H"));
        assertNull(reader.getNextFeature());
    }
}
