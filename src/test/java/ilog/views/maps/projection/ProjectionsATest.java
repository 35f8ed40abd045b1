/*
 * Checks a first group of projections against fixed coordinates. setUp sets the ellipsoid and
 * center. check then projects forward and back, both on the projection itself and on the one
 * rebuilt from its toString text, so every expected value also tests the description round trip.
 * Other tests check that points outside a projection's domain raise
 * IlvToleranceConditionException, that the projection derived from the WGS 84 geographic system
 * returns degrees, and that the latitude of true scale survives an object stream.
 */
package ilog.views.maps.projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Albers (and the Lambert equal-area conic built on it), azimuthal equidistant,
 * Cassini, cylindrical equal-area, Eckert IV and VI, equidistant cylindrical, gnomonic and
 * geographic: forward and inverse against published worked examples, and the "+proj=..." text
 * parsed back.
 */
public class ProjectionsATest {

    /** Snyder's Clarke 1866 ellipsoid (a, e2) and spheres of radius 1 and 3. */
    private static final IlvEllipsoid CLARKE = new IlvEllipsoid(6378206.4, 0.00676866);
    /**
     * A second argument of 0 means no flattening, so the spherical formulas apply. Results come
     * out in units of the radius.
     */
    private static final IlvEllipsoid R1 = new IlvEllipsoid(1, 0);
    private static final IlvEllipsoid R3 = new IlvEllipsoid(3, 0);

    /**
     * The center is given in degrees and converted. The same instance is returned so it can be
     * passed straight to check.
     */
    private static IlvProjection setUp(IlvProjection p, IlvEllipsoid e, double lon0, double lat0) {
        p.setEllipsoid(e);
        p.setLLCenter(Math.toRadians(lon0), Math.toRadians(lat0));
        return p;
    }

    /** Projects (lon, lat) in degrees and back, also through the parsed toString() text. */
    private static void check(IlvProjection p, double lon, double lat, double x, double y,
                              double tol) throws Exception {
        // If parsing drops a parameter, the second pass fails, and the description appears in the
        // assertion message.
        for (IlvProjection q : new IlvProjection[] { p, IlvProjection.GetProjection(p.toString()) }) {
            IlvCoordinate c = new IlvCoordinate(Math.toRadians(lon), Math.toRadians(lat));
            q.forward(c);
            assertEquals(q + " x", x, c.x, tol);
            assertEquals(q + " y", y, c.y, tol);
            // The inverse starts from the expected x and y, not the computed ones, so each
            // direction is checked on its own. 1e-5 degree is about a metre on the Earth.
            c = new IlvCoordinate(x, y);
            q.inverse(c);
            assertEquals(q + " lon", lon, Math.toDegrees(c.x), 1e-5);
            assertEquals(q + " lat", lat, Math.toDegrees(c.y), 1e-5);
        }
    }

    @Test
    public void publishedExamples() throws Exception {
        // Snyder, "Map Projections: A Working Manual" (1987), appendix A numerical examples
        // (the default Albers parallels are Snyder's 29.5N and 45.5N).
        check(setUp(new IlvAlbersEqualAreaProjection(), R1, -96, 23), -75, 35,
              0.2952720, 0.2416774, 1e-7);
        check(setUp(new IlvAlbersEqualAreaProjection(), CLARKE, -96, 23), -75, 35,
              1885472.7, 1535925.0, 0.1);
        // With radius 3, every projected distance is three times its unit-sphere value.
        check(setUp(new IlvAzimuthalEquidistantProjection(), R3, -100, 40), 100, -20,
              -5.8311398, 5.5444634, 1e-7);
        check(setUp(new IlvCassiniProjection(), CLARKE, -75, 40), -73, 43,
              163071.1, 335127.6, 0.1);
        check(setUp(new IlvEckert4Projection(), R1, -90, 0), -75, -50, 0.1875270, -0.9519210, 1e-7);
        check(setUp(new IlvEckert6Projection(), R1, -90, 0), -75, -50, 0.1693623, -0.9570223, 1e-7);
        check(setUp(new IlvGnomonicProjection(), R1, -100, 40), -110, 30,
              -0.1542826, -0.1694739, 1e-7);
        // Checked against PROJ's proj (9.1) with the same parameters.
        IlvCylindricalEqualAreaProjection cea = new IlvCylindricalEqualAreaProjection();
        cea.setLatitudeOfTrueScale(Math.toRadians(30));
        // A standard parallel other than the equator changes both the scale and the result, so the
        // text round trip also checks that this parallel is carried over.
        check(setUp(cea, CLARKE, -75, 0), -78, 5, -289464.68, 637032.35, 0.01);
        IlvEquidistantCylindricalProjection eqc = new IlvEquidistantCylindricalProjection();
        eqc.setLatitudeOfTrueScale(Math.toRadians(30));
        // With the center at 10N, y is measured from 10N: (5 - 10) degrees = -0.0872665. x is cos
        // 30 * (-3 degrees) = 0.8660254 * -0.0523599 = -0.0453450.
        check(setUp(eqc, R1, -75, 10), -78, 5, -0.0453450, -0.0872665, 1e-7);
        check(setUp(new IlvLambertEqualAreaConicProjection(Math.toRadians(20), false), R1, -96, 0),
              -75, 35, 0.2744794, 0.6329777, 1e-7);
        // The only difference from the previous case is the boolean flag, and this case uses a
        // southern point with a negative y.
        check(setUp(new IlvLambertEqualAreaConicProjection(Math.toRadians(20), true), R1, -96, 0),
              -75, -35, 0.1936737, -0.8672287, 1e-7);
        // Geographic: radians from the central meridian.
        check(setUp(new IlvGeographicProjection(), R1, 10, 0), 25, 40,
              Math.toRadians(15), Math.toRadians(40), 1e-12);
    }

    @Test
    public void pointsOutsideTheProjectionThrow() throws Exception {
        // The gnomonic horizon (90 degrees from the center), the azimuthal equidistant
        // antipode, and an x beyond the Eckert IV outline.
        IlvProjection[] projs = { new IlvGnomonicProjection(),
                                  setUp(new IlvAzimuthalEquidistantProjection(), R1, 0, 40),
                                  setUp(new IlvEckert4Projection(), R1, 0, 0) };
        IlvCoordinate[] bad = { new IlvCoordinate(Math.PI / 2, 0),
                                new IlvCoordinate(Math.PI, Math.toRadians(-40)),
                                new IlvCoordinate(3, 0) };
        // For i < 2 the point is in radians and goes through forward. For the Eckert IV case it is
        // an x in projected units and goes through inverse.
        for (int i = 0; i < bad.length; i++) {
            try {
                if (i < 2)
                    projs[i].forward(bad[i]);
                else
                    projs[i].inverse(bad[i]);
                // Reached only when no IlvToleranceConditionException was raised.
                fail(projs[i] + " accepted a point outside");
            } catch (IlvToleranceConditionException expected) {
            }
        }
    }

    @Test
    public void geographicSystemGivesBackDegrees() throws Exception {
        // The projection of a WGS 84 system in degrees takes the datum's ellipsoid, which the
        // system's equivalent linear unit is built on.
        IlvProjection p = IlvProjectionUtil.GetProjectionFromCoordinateSystem(
            IlvGeographicCoordinateSystem.WGS84);
        IlvCoordinate c = new IlvCoordinate(Math.toRadians(10), Math.toRadians(20));
        // The degree conversion is part of the projection itself, so radians in give 10 and 20
        // out.
        p.forward(c);
        assertEquals(10, c.x, 1e-9);
        assertEquals(20, c.y, 1e-9);
    }

    @Test
    public void standardParallelIsSaved() throws Exception {
        IlvCylindricalEqualAreaProjection p = new IlvCylindricalEqualAreaProjection();
        p.setLatitudeOfTrueScale(Math.toRadians(30));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream os = new IlvOutputStream(bytes);
        os.write("p", p);
        os.flush();
        IlvProjection read = (IlvProjection)new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("p");
        // The parallel appears in the toString text, so equal descriptions show it was written and
        // read back.
        assertEquals(p.toString(), read.toString());
    }
}
