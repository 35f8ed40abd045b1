/*
 * Checks transformations between coordinate systems taken by EPSG code from one shared dictionary.
 * The cases are projection to UTM and back, a datum shift, a prime meridian counted in grads with
 * a round trip through the persistence streams, and finally the identity and failure cases. create
 * builds each transformation. Each tolerance matches the precision of the reference values it is
 * compared with.
 */
package ilog.views.maps.srs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.maps.srs.wkt.IlvWKTCoordinateSystemDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Transformations between coordinate systems of the EPSG dictionary.
 */
public class IlvCoordinateTransformationTest {
    /**
     * Static, so all tests in the class share one loaded dictionary.
     */
    private static final IlvWKTCoordinateSystemDictionary EPSG = new IlvWKTCoordinateSystemDictionary();

    /**
     * Looks up both codes and returns the transformation from the first system to the second.
     */
    private static IlvCoordinateTransformation create(int from, int to) {
        return IlvCoordinateTransformation.CreateTransformation(EPSG.getCoordinateSystem(from),
                                                                EPSG.getCoordinateSystem(to));
    }

    /**
     * NAD27 to NAD27 / UTM zone 18N and back: Snyder's worked example (p. 269), 40°30'N
     * 73°30'W on Clarke 1866 gives x = 127106.5 m from the central meridian, y = 4484124.4 m.
     */
    @Test
    public void geographicToUTMAndBack() throws Exception {
        IlvCoordinateTransformation t = create(4267, 26718);
        // Coordinates are (longitude, latitude) in degrees, x first, with west negative. When the
        // target is null, the result comes back as the return value.
        IlvCoordinate c = t.transform(new IlvCoordinate(-73.5, 40.5), null);
        // UTM zone 18 has its central meridian at 75°W, so 73.5°W lies 1.5° east of it. The false
        // easting of 500000 m is added to the distance, giving 627106.5 m.
        assertEquals(500000 + 127106.5, c.x, 0.1);
        assertEquals(4484124.4, c.y, 0.1);
        // The same object serves as both source and target. The inverse must return to the start
        // within 1e-9 degrees.
        t.getInverse().transform(c, c);
        assertEquals(-73.5, c.x, 1e-9);
        assertEquals(40.5, c.y, 1e-9);
    }

    /**
     * NAD27 to WGS 84 at Meades Ranch: NAD27 39°13'26.686"N 98°32'30.506"W, NAD83 (WGS 84
     * within 2 m) 39°13'26.71220"N 98°32'31.74540"W (NGS). The mean NAD27 shift is good to
     * about 5 m, and the point moves by some 30 m.
     */
    @Test
    public void datumShift() throws Exception {
        IlvCoordinate c = create(4267, 4326).transform(
            new IlvCoordinate(-dms(98, 32, 30.506), dms(39, 13, 26.686)), null);
        // 5e-5 degrees is about 5.5 m of latitude. The expected shift in longitude is 31.74540 −
        // 30.506 = 1.2394 seconds, about 3.4e-4 degrees, so a transformation that skipped the
        // datum shift would fail.
        assertEquals(-dms(98, 32, 31.74540), c.x, 5e-5);
        assertEquals(dms(39, 13, 26.71220), c.y, 5e-5);
    }

    /**
     * Converts degrees, minutes and seconds to decimal degrees. For example, 98°32'30.506" gives
     * 98 + 0.533333 + 0.008474 = 98.541807.
     */
    private static double dms(double d, double m, double s) {
        return d + m / 60 + s / 3600;
    }

    /**
     * NTF (Paris) counts grads from the Paris meridian: the origin of Lambert zone II, 52 grad
     * on the Paris meridian, is at (600000, 2200000). A saved transformation does the same.
     */
    @Test
    public void primeMeridianAndPersistence() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        // The transformation is stored under the key "t" and read back by the same key. Only the
        // restored copy is used afterwards.
        out.write("t", create(4807, 27572));
        // Flushing ensures all bytes are in the array before toByteArray copies it.
        out.flush();
        IlvCoordinateTransformation t = (IlvCoordinateTransformation)
            new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("t");
        // In NTF (Paris), longitude 0 is the Paris meridian and 52 is in grads, so this point is
        // the projection origin. It must land exactly on the false easting and northing.
        IlvCoordinate c = t.transform(new IlvCoordinate(0, 52), null);
        assertEquals(600000, c.x, 1e-6);
        assertEquals(2200000, c.y, 1e-6);
    }

    /** No system means no change; a pole has no Pseudo-Mercator coordinates. */
    @Test
    public void identityAndFailure() throws Exception {
        IlvCoordinate c = new IlvCoordinate(1, 2);
        // With no source system, the transformation leaves values unchanged. transform must return
        // the very target object c, filled from a separate source holding the same values.
        assertSame(c, IlvCoordinateTransformation.CreateTransformation(null, IlvGeographicCoordinateSystem.WGS84)
                   .transform(new IlvCoordinate(1, 2), c));
        assertEquals(new IlvCoordinate(1, 2), c);
        try {
            // At latitude 90° the Mercator northing, proportional to ln tan(45° + 45°), is
            // infinite, so an exception is expected. fail() is reached only if none is thrown.
            create(4326, 3857).transform(new IlvCoordinate(0, 90), null);
            fail();
        } catch (IlvCoordinateTransformationException e) {
        }
    }
}
