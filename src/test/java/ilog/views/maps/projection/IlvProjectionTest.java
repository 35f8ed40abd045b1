/*
 * Checks the projection layer against fixed coordinates: looking up ellipsoids in the kernel
 * collection, forward and inverse projections, and round trips through the "+proj=..." description
 * that toString produces and GetProjection parses. It also covers datum conversion, both directly
 * and through ToViews, persistence through IlvOutputStream and IlvInputStream, refusal of bad
 * descriptions, the projection dictionary, and coordinate systems derived from a projection. Each
 * test builds its own objects, so no state passes between tests. Angles go into forward, inverse
 * and setLLCenter in radians, and forward overwrites the coordinate it is given.
 */
package ilog.views.maps.projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.IlvPoint;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The base projection classes, ellipsoids and datums.
 */
public class IlvProjectionTest {
    /**
     * One arc second in radians. Tolerances are written as multiples of it: 0.002 * SEC is two
     * thousandths of an arc second, about 6 cm of latitude on the ground.
     */
    private static final double SEC = Math.toRadians(1 / 3600.0);

    /**
     * Adds the three parts as decimal degrees before converting, so dms(52, 39, 27.2531) is 52 +
     * 0.65 + 0.0075703 = 52.6575703 degrees. A negative angle would need every part negative.
     */
    private static double dms(double d, double m, double s) {
        return Math.toRadians(d + m / 60 + s / 3600);
    }

    /**
     * Takes degrees, projects in place and returns the same object, so a caller can run inverse on
     * the result, as utmFromDescription does.
     */
    private static IlvCoordinate forward(IlvProjection p, double lonDeg, double latDeg) throws Exception {
        IlvCoordinate c = new IlvCoordinate(Math.toRadians(lonDeg), Math.toRadians(latDeg));
        p.forward(c);
        return c;
    }

    /** Kernel ellipsoids by name, ignoring case. */
    @Test
    public void kernelEllipsoids() {
        IlvEllipsoidCollection k = IlvEllipsoidCollection.GetKernelCollection();
        // Published semi-minor axes: WGS 84 6356752.3142 m, International 1924 6356911.946 m.
        assertEquals(6356752.3142, k.getEllipsoid("wgs84").getB(), 1e-4);
        assertEquals(6356911.946, k.getEllipsoid("INTL").getB(), 1e-3);
        // An unknown name gives null rather than an exception.
        assertNull(k.getEllipsoid("none"));
    }

    /** UTM from its description, Snyder's worked TM example (p. 269), and back. */
    @Test
    public void utmFromDescription() throws Exception {
        IlvProjection utm = IlvProjection.GetProjection("+proj=utm +zone=18 +ellps=clrk66");
        IlvCoordinate c = forward(utm, -73.5, 40.5);
        assertEquals(500000 + 127106.5, c.x, 0.1);
        assertEquals(4484124.4, c.y, 0.1);
        // Inverse turns the metres back into radians on the same object. A tolerance of 1e-10 rad
        // is under a millimetre on the ground.
        utm.inverse(c);
        assertEquals(Math.toRadians(-73.5), c.x, 1e-10);
        assertEquals(Math.toRadians(40.5), c.y, 1e-10);
        // The class and equality are both checked, so the description must carry the zone and the
        // ellipsoid.
        IlvProjection back = IlvProjection.GetProjection(utm.toString());
        assertTrue(back instanceof IlvUniversalTransverseMercatorProjection);
        assertEquals(utm, back);
    }

    /** Snyder's worked LCC example (p. 296), printed and parsed back. */
    @Test
    public void lambertConformalConic() throws Exception {
        // Both standard parallels are passed in radians.
        IlvLambertConformalConicProjection lcc =
            new IlvLambertConformalConicProjection(Math.toRadians(33), Math.toRadians(45));
        lcc.setEllipsoid(IlvEllipsoidCollection.GetKernelCollection().getEllipsoid("clrk66"));
        lcc.setLLCenter(Math.toRadians(-96), Math.toRadians(23));
        IlvProjection back = IlvProjection.GetProjection(lcc.toString());
        // The projection is done on the parsed copy, not on lcc. This proves the ellipsoid, center
        // and parallels all survive toString and GetProjection.
        IlvCoordinate c = forward(back, -75, 35);
        assertEquals(1894410.9, c.x, 0.1);
        assertEquals(1564649.5, c.y, 0.1);
    }

    /** Ordnance Survey guide, example C.1: National Grid set through the setters. */
    @Test
    public void transverseMercatorWithOrigin() throws Exception {
        IlvTransverseMercatorProjection tm = new IlvTransverseMercatorProjection();
        tm.setEllipsoid(IlvEllipsoidCollection.GetKernelCollection().getEllipsoid("airy"));
        // The true origin at 2W 49N and the false easting and northing below are added to the
        // projected x and y. The origin therefore lands at (400000, -100000).
        tm.setScaleFactor(0.9996012717);
        tm.setLLCenter(Math.toRadians(-2), Math.toRadians(49));
        tm.setFalseEasting(400000);
        tm.setFalseNorthing(-100000);
        IlvCoordinate c = new IlvCoordinate(dms(1, 43, 4.5177), dms(52, 39, 27.2531));
        tm.forward(c);
        assertEquals(651409.903, c.x, 0.01);
        assertEquals(313177.270, c.y, 0.01);
    }

    /** Snyder's spherical TM: y is measured from the central parallel (example p. 58, R = 1). */
    @Test
    public void sphericalTransverseMercatorWithOrigin() throws Exception {
        IlvTransverseMercatorProjection tm = new IlvTransverseMercatorProjection();
        tm.setLLCenter(Math.toRadians(-75), Math.toRadians(30));
        IlvCoordinate c = forward(tm, -73.5, 40.5);
        double r = IlvEllipsoid.SPHERE.getA();
        assertEquals(0.0199077, c.x / r, 1e-7);
        // The worked y, 0.7070276, is measured from the equator. Subtracting 30 degrees
        // (0.5235988) gives 0.1834288, the expected distance from the central parallel.
        assertEquals(0.7070276 - Math.toRadians(30), c.y / r, 1e-7);
        tm.inverse(c);
        assertEquals(Math.toRadians(40.5), c.y, 1e-10);
    }

    /** IGN NTG_71 test set: Lambert zone I. */
    @Test
    public void frenchLambert() throws Exception {
        IlvFrenchLambertProjection p = new IlvFrenchLambertProjection(IlvFrenchLambertProjection.Lambert_I);
        // Both values are already in radians, so no degree conversion happens here.
        IlvCoordinate c = new IlvCoordinate(0.145512099, 0.872664626);
        p.forward(c);
        assertEquals(1029705.083, c.x, 0.01);
        assertEquals(272723.849, c.y, 0.01);
    }

    /** EPSG Guidance Note 7-2, Molodensky example: WGS 84 to ED50 (translation +84.87, +96.49, +116.95). */
    @Test
    public void datumShift() throws Exception {
        IlvHorizontalDatum ed50 = IlvHorizontalDatumCollection.GetKernelCollection().getDatum("ed50");
        // The shift is stored as the negated WGS 84 to ED50 translation. Converting from WGS 84 to
        // this datum therefore applies +84.87, +96.49, +116.95.
        IlvHorizontalDatum to = new IlvHorizontalShiftDatum("ED50", null, ed50.getEllipsoid(), -84.87, -96.49, -116.95);
        IlvHorizontalDatum from = IlvHorizontalShiftDatum.WGS84;
        // The third value is the ellipsoidal height in metres. The conversion on the next line
        // changes it to about 28.02.
        IlvCoordinate c = new IlvCoordinate(dms(2, 7, 46.38), dms(53, 48, 33.82), 73);
        // The converter works in place on c, updating longitude, latitude and height together.
        IlvHorizontalDatum.GetConverterFactory().getConverter(from, to).convert(from, to, c);
        assertEquals(dms(53, 48, 36.565), c.y, 0.002 * SEC);
        assertEquals(dms(2, 7, 51.477), c.x, 0.002 * SEC);
        assertEquals(28.02, c.z, 0.1);
        // Same place through ToViews, from a projection whose latitudes are geocentric.
        IlvGeographicProjection p1 = new IlvGeographicProjection(), p2 = new IlvGeographicProjection();
        p1.setEllipsoid(IlvEllipsoid.WGS84);
        p1.setGeocentric(true);
        p1.setDatum(from);
        p2.setEllipsoid(to.getEllipsoid());
        p2.setDatum(to);
        double es = IlvEllipsoid.WGS84.getES();
        // Turns the geodetic latitude into a geocentric one with atan((1 - es) tan(phi)). Because
        // p1 is geocentric, it then describes the same place as the first half of the test.
        c = new IlvCoordinate(dms(2, 7, 46.38), Math.atan((1 - es) * Math.tan(dms(53, 48, 33.82))));
        p1.forward(c);
        IlvPoint v = new IlvPoint();
        // p2 is geographic, so its view x is longitude times the semi-major axis and its view y is
        // minus latitude times it. The asserts divide by a and negate y to undo this. The
        // tolerance is widened to 0.03 arc second.
        IlvProjectionUtil.ToViews(c, v, p1, p2);
        assertEquals(dms(53, 48, 36.565), -v.y / to.getEllipsoid().getA(), 0.03 * SEC);
        assertEquals(dms(2, 7, 51.477), v.x / to.getEllipsoid().getA(), 0.03 * SEC);
    }

    /** A projection with its ellipsoid and datum saved and read back. */
    @Test
    public void saveAndRead() throws Exception {
        IlvFrenchLambertProjection p = new IlvFrenchLambertProjection(IlvFrenchLambertProjection.Lambert_93);
        p.setDatum(IlvHorizontalDatumCollection.GetKernelCollection().getDatum("RGF93"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream os = new IlvOutputStream(bytes);
        os.write("p", p);
        os.write("e", IlvEllipsoid.WGS84);
        os.flush();
        IlvInputStream is = new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Objects are read back by the names they were written under.
        IlvFrenchLambertProjection q = (IlvFrenchLambertProjection)is.readPersistentObject("p");
        assertEquals(p, q);
        // The datum is compared with equivalent rather than equals.
        assertTrue(q.getDatum().equivalent(p.getDatum()));
        assertEquals(IlvEllipsoid.WGS84, is.readPersistentObject("e"));
        // RGF93 Lambert 93 origin: 3 E, 46.5 N gives (700000, 6600000).
        IlvCoordinate c = forward(q, 3, 46.5);
        assertEquals(700000, c.x, 1e-3);
        assertEquals(6600000, c.y, 1e-3);
    }

    /** Bad descriptions are refused when parsed. */
    @Test
    public void badDescriptions() {
        // Every description must raise IlvBadProjectionParameter; reaching fail means one was
        // accepted. "+proj=nope" names no projection, and "proj=utm" lacks the leading plus sign.
        for (String s : new String[] { "+proj=nope",
                                       "+proj=lcc +lat_1=30D +lat_2=30DS", "proj=utm" }) {
            try {
                IlvProjection.GetProjection(s);
                fail(s);
            } catch (IlvBadProjectionParameter expected) {
            }
        }
    }

    /** Unregistering a built-in name keeps the later names on their own classes. */
    @Test
    public void dictionaryUnregister() {
        IlvProjectionDictionary d = new IlvProjectionDictionary();
        // unregisterProjection returns true when the name was present.
        assertTrue(d.unregisterProjection("Albers Equal Area Conic"));
        // Asking for a name that follows the removed one still builds that name's class. The
        // remaining name-to-class pairs do not shift.
        assertTrue(d.getProjection("Azimuthal Equidistant") instanceof IlvAzimuthalEquidistantProjection);
        // A registered class that cannot be created gives null.
        d.registerProjection("Conic", IlvConicProjection.class);
        // A class that cannot be instantiated gives null from getProjection rather than an
        // exception.
        assertNull(d.getProjection("Conic"));
    }

    /** A geographic projection centred on 3°E counts longitudes from 3°E: 5°E is 2° from it. */
    @Test
    public void geographicSystemFromProjection() throws Exception {
        IlvGeographicProjection p = new IlvGeographicProjection();
        p.setCentralMeridian(Math.toRadians(3));
        // The WGS 84 geographic system takes degrees, so (5, 45) goes in unconverted. The output
        // is in radians from the 3E central meridian: 5 - 3 = 2 degrees. The result is read from
        // the returned coordinate.
        IlvCoordinate c = IlvCoordinateTransformation.CreateTransformation(
            IlvGeographicCoordinateSystem.WGS84, IlvProjectionUtil.GetCoordinateSystemFromProjection(p))
            .transform(new IlvCoordinate(5, 45), null);
        assertEquals(Math.toRadians(2), c.x, 1e-12);
    }
}
