/*
 * Checks that the formatter dictionary offers an MGRS formatter, that its UTM formatter turns a
 * known point into zone, easting and northing, and that it parses the same text back. Both
 * formatters take longitude and latitude in radians, with west negative. The 1 m tolerance and the
 * 2e-7 radian round-trip tolerance (about 1.3 m on the ground) absorb the rounding of the
 * reference metres.
 */
package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/**
 * UTM and MGRS coordinates as text and back, through the formatter dictionary.
 */
public class IlvUTMCoordinateFormatterTest {
    @Test
    public void formatsAndParsesUtmAndMgrs() {
        // CN Tower, Toronto: 43°38'33.24"N 79°23'13.7"W = UTM zone 17, 630084 m E, 4833438 m N
        // (Wikipedia, "Universal Transverse Mercator coordinate system"); MGRS square PJ.
        double lat = Math.toRadians(43 + 38 / 60.0 + 33.24 / 3600);
        double lon = -Math.toRadians(79 + 23 / 60.0 + 13.7 / 3600);
        IlvCoordinateFormatterDictionary d = new IlvCoordinateFormatterDictionary();
        assertTrue(Collections.list(d.getFormatterNames()).contains("MGRS"));
        // The cast gives access to the zone, easting and northing getters used below.
        IlvUTMCoordinateFormatter utm = (IlvUTMCoordinateFormatter) d.createFormatter("UTM", null);
        IlvCoordinateFormatter mgrs = d.createFormatter("MGRS", null);
        utm.setLonLat(lon, lat);
        mgrs.setLonLat(lon, lat);
        assertEquals(17, utm.getZoneNumber());
        assertEquals('T', utm.getZoneLetter());
        assertEquals(630084, utm.getEasting(), 1);
        assertEquals(4833438, utm.getNorthing(), 1);
        // MGRS keeps only the part of the easting within its 100 km square: 630084 mod 100000 =
        // 30084 follows the square letters PJ. Only this prefix is compared, so the northing
        // digits are left free.
        assertTrue(mgrs.toString(), mgrs.toString().startsWith("MGRS 17 T PJ 30084 "));
        utm.parse("UTM 17 T 630084 4833438");
        assertEquals(lat, utm.getLatitude(), 2e-7);
        assertEquals(lon, utm.getLongitude(), 2e-7);
    }
}
