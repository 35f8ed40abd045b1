/*
 * Tests the MIF/MID reader on small file pairs that pair() writes: a MIF header with the given
 * CoordSys line and three columns, then the object section, and a MID file with one
 * comma-separated row per object. Each getNextFeature call takes the next graphic object together
 * with its row. The tests check geometry, attributes, and the pen, brush, symbol and text styles
 * stored as feature properties. They also cover geographic and projected coordinate systems, an
 * empty trailing field and a row short of fields.
 */
package ilog.views.maps.format.midmif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.IlvRect;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.rendering.IlvMapAreaRenderingStyle;
import ilog.views.maps.rendering.IlvMapLineRenderingStyle;
import ilog.views.maps.rendering.IlvMapPointRenderingStyle;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads MIF/MID pairs written after the MapInfo Interchange File format description.
 */
public class IlvMIDMIFReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    File write(String name, String text) throws IOException {
        File f = new File(dir.getRoot(), name);
        // Written as single ISO-8859-1 bytes; every text here is ASCII, so it reads the same under
        // the WindowsLatin1 charset the header declares.
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }

    IlvMIDMIFReader pair(String coordSys, String data, String mid) throws IOException {
        // Every pair shares the columns Name, Pop and Area, so each MID row must give three fields
        // in that order; a blank line follows Data before the first object.
        String header = "Version 300\nCharset \"WindowsLatin1\"\nDelimiter \",\"\n" + coordSys
            + "\nColumns 3\n  Name Char(20)\n  Pop Integer\n  Area Decimal(10, 2)\nData\n\n";
        // Both files are always named t.mif and t.mid, so each call overwrites the previous pair
        // in the folder.
        return new IlvMIDMIFReader(write("t.mif", header + data).getPath(),
                                   write("t.mid", mid).getPath());
    }

    @Test
    public void readsObjectsWithStylesAttributesAndCoordSys() throws IOException {
        // Colours are 24-bit RGB integers: 16711680 is 0xFF0000 (red), 255 blue, 65280 green and 0
        // black, as the assertions below check.
        IlvMIDMIFReader reader = pair("CoordSys Earth Projection 1, 104",
            "Point -73.9857 40.7484\n    Symbol (35,16711680,12)\n"
            + "Pline 3\n-74.0 40.7\n-73.99 40.71\n-73.98 40.72\n    Pen (2,2,255)\n"
            + "None\n"
            + "Region 1\n 4\n-74 40\n-73 40\n-73 41\n-74 40\n"
            + "    Pen (1,2,0)\n    Brush (2,65280,16777215)\n"
            + "Text\n    \"Hello\"\n    -74 40 -73.9 40.1\n    Font (\"Arial\",0,0,0)\n",
            "\"Empire\",100,1.5\n\"Road\",0,0\n\"Nothing\",1,2\n\"Block\",3,4.25\n\"Label\",5,6\n");

        // datum 104 is WGS 84: a = 6378137 m, 1/f = 298.257223563
        IlvGeographicCoordinateSystem cs = (IlvGeographicCoordinateSystem) reader.getCoordinateSystem();
        IlvEllipsoid e = cs.getDatum().getEllipsoid();
        assertEquals(6378137, e.getA(), 1e-6);
        // Compares the eccentricity squared derived from the flattening, not the flattening
        // itself.
        assertEquals(IlvEllipsoid.ESFromFlattening(1 / 298.257223563), e.getES(), 1e-15);

        IlvMapFeature f = reader.getNextFeature();
        IlvCoordinate p = ((IlvMapPoint) f.getGeometry()).getPoint();
        assertEquals(-73.9857, p.x, 0);
        assertEquals(40.7484, p.y, 0);
        assertEquals("Empire", IlvStringAttribute.StringValue(f.getAttributes(), "Name"));
        assertEquals(100, IlvIntegerAttribute.IntValue(f.getAttributes(), "Pop"));
        assertEquals(Color.red, ((IlvMapPointRenderingStyle)
                                 f.getProperty(IlvMIFReader.SYMBOL_STYLE_NAME)).getMarkerColor());

        f = reader.getNextFeature();
        assertEquals(3, ((IlvMapLineString) f.getGeometry()).getPointCount());
        IlvMapLineRenderingStyle pen =
            (IlvMapLineRenderingStyle) f.getProperty(IlvMIFReader.PEN_STYLE_NAME);
        assertEquals(Color.blue, pen.getForeground());
        // Pen pattern 2 yields a null line style.
        assertNull(pen.getLineStyle());

        // the None object is skipped with its row
        f = reader.getNextFeature();
        // The "Nothing" row is consumed together with the None object, so this polygon pairs with
        // "Block".
        assertTrue(f.getGeometry() instanceof IlvMapPolygon);
        assertEquals("Block", IlvStringAttribute.StringValue(f.getAttributes(), "Name"));
        assertEquals(4.25, IlvDoubleAttribute.DoubleValue(f.getAttributes(), "Area"), 0);
        IlvMapAreaRenderingStyle brush =
            (IlvMapAreaRenderingStyle) f.getProperty(IlvMIFReader.BRUSH_STYLE_NAME);
        assertEquals(Color.green, brush.getPaint());
        assertEquals(Color.black, ((IlvMapLineRenderingStyle)
                                   f.getProperty(IlvMIFReader.PEN_STYLE_NAME)).getForeground());

        f = reader.getNextFeature();
        assertEquals("Hello", ((IlvMapText) f.getGeometry()).getText());
        assertEquals("Arial", ((IlvMapTextRenderingStyle)
                               f.getProperty(IlvMIFReader.TEXT_STYLE_NAME)).getFont().getName());
        // The text object pairs with the fifth row, Label.
        assertEquals("Label", IlvStringAttribute.StringValue(f.getAttributes(), "Name"));
        // Five objects with None skipped give four features, then null.
        assertNull(reader.getNextFeature());
        reader.dispose();
    }

    /** Reads a point in a projected CoordSys and checks its longitude and latitude. */
    void assertPoint(String coordSys, double x, double y, double lon, double lat) throws Exception {
        // One point with one MID row whose three fields fill Name, Pop and Area.
        IlvMIDMIFReader reader = pair(coordSys, "Point " + x + " " + y + "\n", "\"A\",1,2\n");
        IlvProjectedCoordinateSystem cs = (IlvProjectedCoordinateSystem) reader.getCoordinateSystem();
        // Copied into a new coordinate because transform writes its result back into c.
        IlvCoordinate c = new IlvCoordinate(((IlvMapPoint) reader.getNextFeature().getGeometry()).getPoint());
        IlvCoordinateTransformation.CreateTransformation(cs, cs.getGeographicCoordinateSystem())
            .transform(c, c);
        // 2e-6 degrees is about 0.2 m of latitude, which leaves room for rounding in the published
        // coordinates.
        assertEquals(lon, Math.toDegrees(c.x), 2e-6);
        assertEquals(lat, Math.toDegrees(c.y), 2e-6);
        reader.dispose();
    }

    /**
     * In each CoordSys line the datum and the unit "m" come first, then the projection parameters;
     * for projection 8 these are central meridian, origin latitude, scale factor, false easting
     * and false northing, so 627106.5 is the published x plus the 500000 false easting.
     */
    @Test
    public void readsProjectedCoordSys() throws Exception {
        // Snyder, Map Projections - A Working Manual, pp. 269 and 296, on the Clarke 1866
        // ellipsoid (datum 62, NAD 27): transverse Mercator from 75W with k0 = 0.9996 puts
        // 40.5N 73.5W at x = 127106.5 m (+ 500000 m false easting), y = 4484124.4 m; Lambert
        // conformal conic with parallels 33N and 45N from 23N 96W puts 35N 75W at
        // x = 1894410.9 m, y = 1564649.5 m.
        assertPoint("CoordSys Earth Projection 8, 62, \"m\", -75, 0, 0.9996, 500000, 0",
                    627106.5, 4484124.4, -73.5, 40.5);
        // For projection 3 the parameters after the unit are origin longitude and latitude, the
        // two standard parallels, then false easting and northing, both 0 here.
        assertPoint("CoordSys Earth Projection 3, 62, \"m\", -96, 23, 33, 45, 0, 0",
                    1894410.9, 1564649.5, -75, 35);
    }

    @Test
    public void readsAnEmptyLastFieldAndDrawsTextInItsBox() throws Exception {
        IlvMIDMIFReader reader = pair("CoordSys Earth Projection 1, 104",
            "Text\n    \"Rome\"\n    20 20 30 25\nPoint 1 2\n", "\"Rome\",1,\n\"B\",2,3\n");
        IlvMapFeature f = reader.getNextFeature();
        // The row "Rome",1, ends with an empty field, which leaves Area with no attribute at all
        // rather than a zero.
        assertNull(f.getAttributes().getAttribute("Area"));
        // the box from y 20 to 25 is drawn there: manager y is minus the map y
        IlvRect box = reader.getDefaultFeatureRenderer().makeGraphic(f, null).boundingBox(null);
        assertEquals(-25, box.y, 1e-6);
        assertEquals(5, box.height, 1e-6);
        // B is read from the next row, so the empty field does not shift the rows.
        assertEquals("B",
                     IlvStringAttribute.StringValue(reader.getNextFeature().getAttributes(), "Name"));
        reader.dispose();
    }

    @Test
    public void rejectsARowWithTooFewFields() throws IOException {
        IlvMIDMIFReader reader = pair("CoordSys Earth Projection 1, 104",
                                      "Point 1 2\nPoint 3 4\n", "\"A\",1,2\n\"B\",2\n");
        // The first row has all three fields, so the first point reads without error.
        reader.getNextFeature();
        try {
            // The second row, "B",2, has two fields for three columns, so reading the second point
            // throws.
            reader.getNextFeature();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Not enough attributes"));
        }
    }
}
