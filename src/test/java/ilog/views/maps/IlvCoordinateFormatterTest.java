/*
 * Checks four lon/lat text formatters by formatting one fixed point, parsing the text back, and
 * comparing the angles in radians within a tolerance that suits each format's precision. Further
 * tests cover the DMS parser's alternative notation, the carry of seconds that round up, the
 * refusal of a third coordinate, and the keeping of latitude minutes when the longitude has
 * degrees only. A geocentric formatter is also written to a stream, read back, compared for
 * equality, and used with its saved precision and separator.
 */
package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.junit.Test;

/**
 * Lon/lat as DMS, decimal, geodesic and geocentric text and back; a formatter
 * saved and read back.
 */
public class IlvCoordinateFormatterTest {
    static {
        // The expected strings use a period as the decimal point and commas for grouping. The
        // default locale is therefore fixed when the class is initialised, which happens before
        // any test method builds a formatter.
        Locale.setDefault(Locale.US);
    }

    // EPSG Guidance Note 7-2, geographic/geocentric conversion example (WGS 84):
    // 53°48'33.820"N 2°07'46.380"E, h = 73.0 m  <->  X = 3771793.968, Y = 140253.342, Z = 5124304.349
    private static final double LAT = Math.toRadians(53 + 48 / 60.0 + 33.820 / 3600);
    private static final double LON = Math.toRadians(2 + 7 / 60.0 + 46.380 / 3600);

    /**
     * Resetting to (0, 0) between formatting and parsing means the assertions prove that parse set
     * both angles, rather than finding the old values still in place.
     */
    private static void roundTrip(IlvCoordinateFormatter f, String text, double tolerance) {
        f.setLonLat(LON, LAT);
        assertEquals(text, f.toString());
        f.setLonLat(0, 0);
        f.parse(text);
        assertEquals(LAT, f.getLatitude(), tolerance);
        assertEquals(LON, f.getLongitude(), tolerance);
    }

    @Test
    public void formatsAndParsesLonLat() {
        roundTrip(new IlvDMSCoordinateFormatter(), "N53°48'33.82\" E002°07'46.38\"", 1e-8);
        // Five decimals of a degree round to within 0.000005 degrees, about 8.7e-8 radians, which
        // is inside the 2e-7 tolerance.
        roundTrip(new IlvDecimalCoordinateFormatter(), "53.80939 2.12955", 2e-7);
        // This format prints coarser text than the others, so the parsed angles are checked only
        // to 1e-4 radians.
        roundTrip(new IlvGeodesicCoordinateFormatter(), "N53°81 E002°13", 1e-4);
        IlvGeocentricCoordinateFormater g = new IlvGeocentricCoordinateFormater();
        // The height is set before formatting because X, Y and Z depend on it; the check after
        // parsing expects roughly 73 m to be recovered.
        g.setHeight(73.0);
        roundTrip(g, "X:3,771,793.97 Y:140,253.34 Z:5,124,304.35", 1e-8);
        assertEquals(73.0, g.getHeight(), 0.01);
    }

    @Test
    public void dmsParserFallsBackAndRejectsBadText() {
        IlvDMSCoordinateFormatter f = new IlvDMSCoordinateFormatter();
        // The parser also accepts degrees marked with D and hemisphere letters written after the
        // value; W gives a negative longitude.
        f.parse("53D48'33.82\"N 2D07'46.38\"W");
        assertEquals(LAT, f.getLatitude(), 1e-8);
        assertEquals(-LON, f.getLongitude(), 1e-8);
        // Seconds that round up to 60 at the shown precision carry into the minutes.
        f.setLonLat(Math.toRadians(1 + 47 / 60.0 + 59.996 / 3600), 0);
        // 1°47'59.996" printed to two decimals would show 60.00 seconds; the expected text shows
        // 48'00.00" instead.
        assertTrue(f.toString(), f.toString().endsWith("E001°48'00.00\""));
        try {
            // Three coordinates are more than one lon/lat pair, so parse must throw
            // IllegalArgumentException.
            f.parse("N53°48' E002°07' N1°");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void dmsParserKeepsLatitudeMinutesWhenLongitudeHasDegreesOnly() {
        IlvDMSCoordinateFormatter f = new IlvDMSCoordinateFormatter();
        f.parse("N53°48'33.82\" E002°");
        assertEquals(LAT, f.getLatitude(), 1e-8);
        assertEquals(Math.toRadians(2), f.getLongitude(), 1e-8);
    }

    @Test
    public void savesAndReadsFormatter() throws Exception {
        IlvGeocentricCoordinateFormater f = new IlvGeocentricCoordinateFormater();
        // Precision 3 gives three decimals in the output, as the expected string shows. The
        // separator ';' is set for both output and parsing.
        f.setCoordinatePrecision(3);
        f.setOutputSeparator(";");
        f.setParseSeparator(';');
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream os = new IlvOutputStream(bytes);
        os.write("formatter", f);
        os.flush();
        IlvGeocentricCoordinateFormater r = (IlvGeocentricCoordinateFormater)
            new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray()))
                .readPersistentObject("formatter");
        // Both the equality with the original and the three-decimal, semicolon-separated text
        // below show that the precision and separator settings survived the save.
        assertEquals(f, r);
        r.setLonLat(LON, LAT);
        r.setHeight(73.0);
        assertEquals("X:3,771,793.968;Y:140,253.342;Z:5,124,304.349", r.toString());
    }
}
