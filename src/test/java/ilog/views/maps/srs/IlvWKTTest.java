package ilog.views.maps.srs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvTransverseMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.wkt.IlvWKTCoordinateSystemDictionary;
import ilog.views.maps.srs.wkt.IlvWKTCoordinateSystemFactory;
import ilog.views.maps.srs.wkt.IlvWKTDatumFactory;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * WKT to coordinate systems and back, the EPSG dictionary and the datum names.
 */
public class IlvWKTTest {
    private static final String WGS84 = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,"
        + "298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0],"
        + "UNIT[\"degree\",0.0174532925199433],AUTHORITY[\"EPSG\",\"4326\"]]";

    /** EPSG:4326 and EPSG:32631 as published (with AUTHORITY nodes), parsed and written back. */
    @Test
    public void parseAndWriteBack() throws Exception {
        IlvWKTCoordinateSystemFactory f = new IlvWKTCoordinateSystemFactory();
        IlvGeographicCoordinateSystem g = (IlvGeographicCoordinateSystem)f.fromWKT(WGS84);
        IlvEllipsoid e = g.getDatum().getEllipsoid();
        assertEquals(6378137, e.getA(), 0);
        assertEquals(6356752.3142, e.getB(), 1e-4);
        assertEquals(1, g.getUnit(0).toKernel(180) / Math.PI, 1e-12);
        assertEquals(g, f.fromWKT(f.toWKT(g)));

        IlvProjectedCoordinateSystem p = (IlvProjectedCoordinateSystem)f.fromWKT(
            "PROJCS[\"WGS 84 / UTM zone 31N\"," + WGS84 + ",PROJECTION[\"Transverse_Mercator\"],"
            + "PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",3],"
            + "PARAMETER[\"scale_factor\",0.9996],PARAMETER[\"false_easting\",500000],"
            + "PARAMETER[\"false_northing\",0],UNIT[\"metre\",1,AUTHORITY[\"EPSG\",\"9001\"]],"
            + "AUTHORITY[\"EPSG\",\"32631\"]]");
        IlvTransverseMercatorProjection tm = (IlvTransverseMercatorProjection)p.getProjection();
        assertEquals(Math.toRadians(3), tm.getCentralMeridian(), 1e-15);
        assertEquals(0.9996, tm.getScaleFactor(), 0);
        assertEquals(500000, tm.getFalseEasting(), 0);
        assertEquals(e, tm.getEllipsoid());
        String wkt = f.toWKT(p);
        assertTrue(wkt, wkt.contains("PARAMETER[\"central_meridian\", 3.0]"));
        assertEquals(p, f.fromWKT(wkt));

        // No such projection gives no system; bad syntax is an argument error.
        assertNull(f.fromWKT(wkt.replace("Transverse_Mercator", "Bonne")));
        try {
            f.fromWKT("GEOGCS[\"x\",");
            assertTrue(false);
        } catch (IllegalArgumentException ex) {
        }
    }

    /** Lookups by name and EPSG code, which sorted tree models and a written copy keep. */
    @Test
    public void dictionary() throws Exception {
        IlvWKTCoordinateSystemDictionary d = new IlvWKTCoordinateSystemDictionary();
        IlvCoordinateSystem bng = d.getCoordinateSystem(27700);
        assertSame(bng, d.getCoordinateSystem("OSGB 1936 / British National Grid"));
        d.makeTreeModel(IlvWKTCoordinateSystemDictionary.EPSG);
        assertSame(bng, d.getCoordinateSystem(27700));

        StringWriter out = new StringWriter();
        d.write(new PrintWriter(out));
        IlvWKTCoordinateSystemDictionary copy =
            new IlvWKTCoordinateSystemDictionary(new ByteArrayInputStream(out.toString().getBytes("UTF-8")));
        assertEquals(bng, copy.getCoordinateSystem(27700));
        assertTrue(copy.unregisterCategories("Projected.*", true) == 1);
        assertNull(copy.getCoordinateSystem(27700));
    }

    /** A blank line in a dictionary stream is skipped, and the entries after it are read. */
    @Test
    public void dictionarySkipsALineItCannotParse() throws Exception {
        IlvWKTCoordinateSystemDictionary d = new IlvWKTCoordinateSystemDictionary(
            new ByteArrayInputStream(("--- Geographic\n\n" + WGS84 + "\n").getBytes("UTF-8")));
        assertEquals("WGS 84", d.getCoordinateSystem("WGS 84").getName());
    }

    /** Datum names: NAD 27 shift to WGS 84 is (-8, 160, 176) m (NIMA TR8350.2). */
    @Test
    public void datumNames() {
        IlvWKTDatumFactory f = new IlvWKTDatumFactory();
        IlvEllipsoid clarke = new IlvEllipsoid(6378206.4, IlvEllipsoid.ESFromPolarRadius(6378206.4, 6356583.8));
        IlvHorizontalShiftDatum nad27 = (IlvHorizontalShiftDatum)f.fromName("North American Datum 1927", clarke);
        assertEquals(-8, nad27.getDX(), 0);
        assertEquals(160, nad27.getDY(), 0);
        assertEquals(176, nad27.getDZ(), 0);
        assertSame(clarke, nad27.getEllipsoid());
        assertNull(f.fromName("Unknown datum", clarke));
        assertTrue(f.toWKT(nad27).endsWith("TOWGS84[-8.0, 160.0, 176.0, 0, 0, 0, 0]]"));
    }
}
