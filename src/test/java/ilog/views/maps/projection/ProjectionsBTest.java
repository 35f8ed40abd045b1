/*
 * Checks a second group of projections against fixed coordinates, using the same setUp and check
 * pattern: each case projects forward and back, both on the projection and on its copy parsed from
 * toString. The oblique Mercator and UPS cases are configured without setUp. A second test checks
 * that points outside a projection's domain raise IlvToleranceConditionException.
 */
package ilog.views.maps.projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ilog.views.maps.IlvCoordinate;

import org.junit.Test;

/**
 * Mercator, Miller, Mollweide, Robinson, Orthographic, Polyconic, Lambert azimuthal
 * equal-area, Stereographic (and UPS), Oblique Mercator: forward and inverse against published
 * worked examples, and the "+proj=..." text parsed back.
 */
public class ProjectionsBTest {

    /** Snyder's Clarke 1866 and International ellipsoids (a, e2), and unit spheres. */
    private static final IlvEllipsoid CLARKE = new IlvEllipsoid(6378206.4, 0.00676866);
    private static final IlvEllipsoid INTL = new IlvEllipsoid(6378388.0, 0.00672267);
    /**
     * A radius of 1 with zero squared eccentricity, so results are in radians of arc.
     */
    private static final IlvEllipsoid R1 = new IlvEllipsoid(1, 0);

    private static IlvProjection setUp(IlvProjection p, IlvEllipsoid e, double lon0, double lat0) {
        p.setEllipsoid(e);
        p.setLLCenter(Math.toRadians(lon0), Math.toRadians(lat0));
        return p;
    }

    /** Projects (lon, lat) in degrees and back, and through the parsed toString() text. */
    private static void check(IlvProjection p, double lon, double lat, double x, double y,
                              double tol) throws Exception {
        // The second pass runs on the parsed copy, so every parameter must survive the description
        // text.
        for (IlvProjection q : new IlvProjection[] { p, IlvProjection.GetProjection(p.toString()) }) {
            IlvCoordinate c = new IlvCoordinate(Math.toRadians(lon), Math.toRadians(lat));
            q.forward(c);
            assertEquals(q + " x", x, c.x, tol);
            assertEquals(q + " y", y, c.y, tol);
            c = new IlvCoordinate(x, y);
            q.inverse(c);
            assertEquals(q + " lon", lon, Math.toDegrees(c.x), 1e-5);
            assertEquals(q + " lat", lat, Math.toDegrees(c.y), 1e-5);
        }
    }

    @Test
    public void publishedExamples() throws Exception {
        // Snyder, "Map Projections: A Working Manual" (1987), appendix A numerical examples.
        check(setUp(new IlvMercatorProjection(), CLARKE, -180, 0), -75, 35,
              11688673.7, 4139145.6, 0.1);
        // On the unit sphere, Miller's x is the longitude in radians: -75 degrees = -1.3089969.
        check(setUp(new IlvMillerCylindricalProjection(), R1, 0, 0), -75, 50,
              -1.3089969, 0.9536371, 1e-7);
        check(setUp(new IlvOrthographicProjection(), R1, -100, 40), -110, 30,
              -0.1503837, -0.1651911, 1e-7);
        check(setUp(new IlvPolyconicProjection(), CLARKE, -96, 30), -75, 40,
              1776774.5, 1319657.8, 0.1);
        check(setUp(new IlvLambertAzimuthalEqualAreaProjection(), CLARKE, -100, 40), -110, 30,
              -965932.1, -1056814.9, 0.1);
        IlvStereographicProjection st = new IlvStereographicProjection();
        st.setScaleFactor(0.9999);
        check(setUp(st, CLARKE, -100, 40), -90, 30, 971630.8, -1063049.3, 0.1);
        st = new IlvStereographicProjection();
        st.setLatitudeOfTrueScale(Math.toRadians(-71));
        // A center at the south pole with a true-scale latitude of 71S selects the polar case, and
        // this is the second stereographic configuration to be parsed back from text.
        check(setUp(st, INTL, -100, -90), 150, -75, -1540033.6, -560526.4, 0.1);
        // Robinson's table (Snyder and Voxland, "An Album of Map Projections"): at 50 degrees
        // X = 0.8679, Y = 0.6176, with x = 0.8487 X lambda and y = 1.3523 Y.
        check(setUp(new IlvRobinsonProjection(), R1, 0, 0), -75, 50,
              0.8487 * 0.8679 * Math.toRadians(-75), 1.3523 * 0.6176, 1e-7);
        // Snyder's Mollweide example input (R = 1, lon0 = 90W, 35S 110E) and Hotine oblique
        // Mercator (center 40N 100W, azimuth 30, k0 = 0.9999) checked against PROJ's proj.
        check(setUp(new IlvMollweideProjection(), R1, -90, 0), 110, -35,
              -2.2215608, -0.6621405, 1e-7);
        IlvObliqueMercatorProjection om = new IlvObliqueMercatorProjection();
        om.setEllipsoid(CLARKE);
        om.setScaleFactor(0.9999);
        // The center is set with an azimuth of 30 degrees through setProjectionCenter, not
        // setLLCenter.
        om.setProjectionCenter(new IlvCoordinate(Math.toRadians(-100), Math.toRadians(40)),
                               Math.toRadians(30));
        check(om, -90, 30, 972912.53, -1069234.96, 0.01);
        // EPSG Guidance Note 7-2, Polar Stereographic variant A: WGS 84 / UPS North, 73N 44E.
        check(new IlvUniversalPolarStereographicProjection(), 44, 73, 3320416.75, 632668.43, 0.01);
    }

    @Test
    public void pointsOutsideTheProjectionThrow() throws Exception {
        // The far hemisphere of the orthographic view, the Mercator pole, an x beyond the
        // Mollweide ellipse.
        IlvProjection ortho = setUp(new IlvOrthographicProjection(), R1, 0, 0);
        // Longitude 120 is more than 90 degrees from the orthographic center. Latitude pi/2 is the
        // Mercator pole. x = 3 exceeds the unit Mollweide half-width of 2 * sqrt(2) ≈ 2.83.
        IlvCoordinate[] bad = { new IlvCoordinate(Math.toRadians(120), 0),
                                new IlvCoordinate(0, Math.PI / 2), new IlvCoordinate(3, 0) };
        IlvProjection[] projs = { ortho, new IlvMercatorProjection(),
                                  setUp(new IlvMollweideProjection(), R1, 0, 0) };
        for (int i = 0; i < bad.length; i++) {
            try {
                // The first two are geographic points for forward; the third is a projected point
                // for inverse.
                if (i < 2)
                    projs[i].forward(bad[i]);
                else
                    projs[i].inverse(bad[i]);
                fail(projs[i] + " accepted a point outside");
            } catch (IlvToleranceConditionException expected) {
            }
        }
    }
}
