/*
 * Implements the Albers equal-area conic projection for a unit major axis, on the sphere or on an
 * ellipsoid. computeParameters caches the cone constants n, c and rho0. They must be recomputed
 * whenever the secant latitudes, the center or the ellipsoid change, and each overriding setter
 * and constructor does so. One set of ellipsoid formulas serves both cases, because on the sphere
 * q reduces to 2 sin(phi) and m to cos(phi). The inverse recovers the latitude from q by
 * iteration.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Albers Equal-Area Conic projection, on the sphere
 * or an ellipsoid, with one or two standard (secant) parallels. The origin is
 * on the central meridian at the central parallel. By default, the standard
 * parallels are 29.5N and 45.5N. See Snyder, "Map Projections: A Working
 * Manual", p. 98.
 */
public class IlvAlbersEqualAreaProjection extends IlvConicProjection {
    /**
     * Cone constant, C and rho0 of Snyder 14-1 to 14-3 (14-10 to 14-14 on the
     * ellipsoid), for a unit major axis.
     */
    private double n;
    private double c;
    private double rho0;

    /**
     * Creates an Albers Equal-Area Conic projection with standard parallels 29.5N
     * and 45.5N.
     */
    public IlvAlbersEqualAreaProjection() {
        super(true, true, EQUAL_AREA);
        // Sets the default parallels directly, without the range check, and then computes the
        // constants.
        secantLatitudes.x = IlvProjectionUtil.DegreeToRadian(29.5);
        secantLatitudes.y = IlvProjectionUtil.DegreeToRadian(45.5);
        computeParameters();
    }

    /**
     * Creates an Albers Equal-Area Conic projection.
     * @param parallel1 The first standard parallel (radians).
     * @param parallel2 The second standard parallel (radians).
     * @throws IlvBadProjectionParameter if a parallel is out of range or if the
     * parallels are opposite.
     */
    public IlvAlbersEqualAreaProjection(double parallel1, double parallel2)
        throws IlvBadProjectionParameter {
        super(true, true, EQUAL_AREA);
        // The overridden setter checks the range and computes the constants.
        setSecantLatitudes(new IlvCoordinate(parallel1, parallel2));
    }

    IlvAlbersEqualAreaProjection(Properties p) throws IlvBadProjectionParameter {
        // The base constructor reads and checks the parallels from the description; the constants
        // are computed afterwards.
        super(true, true, EQUAL_AREA, p);
        computeParameters();
    }

    /**
     * Reads an Albers Equal-Area Conic projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvAlbersEqualAreaProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        computeParameters();
    }

    /**
     * Copy constructor.
     * @param source The projection to copy.
     */
    public IlvAlbersEqualAreaProjection(IlvAlbersEqualAreaProjection source) {
        super(source);
        computeParameters();
    }

    public IlvProjection copy() {
        return new IlvAlbersEqualAreaProjection(this);
    }

    public void setSecantLatitudes(IlvCoordinate lats) throws IlvBadProjectionParameter {
        super.setSecantLatitudes(lats);
        computeParameters();
    }

    /**
     * rho0 depends on the central parallel.
     */
    public void setLLCenter(double meridian, double parallel) {
        super.setLLCenter(meridian, parallel);
        computeParameters();
    }

    public void setEllipsoid(IlvEllipsoid e) {
        super.setEllipsoid(e);
        computeParameters();
    }

    /**
     * Authalic term q (Snyder 3-12); 2 sin(phi) on the sphere.
     */
    private double q(double sinPhi) {
        double es = getEllipsoid().getES();
        return IlvProjectionUtil.authalicQ(sinPhi, Math.sqrt(es), 1 - es);
    }

    /**
     * m = cos(phi) / sqrt(1 - e^2 sin^2(phi)) (Snyder 14-15).
     */
    private double m(double phi) {
        double s = Math.sin(phi);
        return Math.cos(phi) / Math.sqrt(1 - getEllipsoid().getES() * s * s);
    }

    /**
     * Snyder 14-12 to 14-14; on the sphere they reduce to 14-1 to 14-3.
     */
    private void computeParameters() {
        double phi1 = secantLatitudes.x;
        double phi2 = secantLatitudes.y;
        double m1 = m(phi1);
        double q1 = q(Math.sin(phi1));
        // Equal parallels mean a single standard parallel, where the general ratio would be zero
        // over zero.
        if (Math.abs(phi1 - phi2) < 1e-10)
            n = Math.sin(phi1);
        else {
            double m2 = m(phi2);
            n = (m1 * m1 - m2 * m2) / (q(Math.sin(phi2)) - q1);
        }
        // Example on the sphere with one parallel phi1: n = sin(phi1) and q1 = 2 sin(phi1), so c =
        // cos^2(phi1) + 2 sin^2(phi1) = 1 + sin^2(phi1).
        c = m1 * m1 + n * q1;
        // Clamping at 0 keeps rounding from handing the square root a tiny negative number.
        rho0 = Math.sqrt(Math.max(0, c - n * q(Math.sin(getCentralParallel())))) / n;
    }

    protected void sForward(IlvCoordinate coord) throws IlvToleranceConditionException {
        eForward(coord);
    }

    /**
     * Snyder 14-1, 14-4 (14-12, 14-4 on the ellipsoid).
     */
    protected void eForward(IlvCoordinate coord) throws IlvToleranceConditionException {
        double r = c - n * q(Math.sin(coord.y));
        // A slightly negative r comes from rounding near the apex of the cone and is treated as 0;
        // a clearly negative r raises the tolerance exception.
        if (r < 0) {
            if (r < -1e-10)
                throw new IlvToleranceConditionException();
            r = 0;
        }
        double rho = Math.sqrt(r) / n;
        double theta = n * coord.x;
        coord.x = rho * Math.sin(theta);
        coord.y = rho0 - rho * Math.cos(theta);
    }

    protected void sInverse(IlvCoordinate coord) throws IlvToleranceConditionException {
        eInverse(coord);
    }

    /**
     * Snyder 14-10, 14-11, 14-19 and the latitude iteration 3-16.
     */
    protected void eInverse(IlvCoordinate coord) throws IlvToleranceConditionException {
        double x = coord.x;
        double dy = rho0 - coord.y;
        // For a negative cone constant, the signs of x and rho0 - y are reversed so that the atan2
        // angle follows Snyder's sign rule.
        if (n < 0) {
            x = -x;
            dy = -dy;
        }
        double rho = IlvProjectionUtil.hypot(x, dy);
        // rho is squared here, so its sign does not matter.
        double q = (c - rho * rho * n * n) / n;
        coord.x = Math.atan2(x, dy) / n;
        coord.y = latitudeFromQ(q);
    }

    private double latitudeFromQ(double q) throws IlvToleranceConditionException {
        double es = getEllipsoid().getES();
        // qp is q at the pole (2 on the sphere). Values past it by no more than 1e-9 count as
        // rounding and map to the pole of their sign.
        double qp = q(1.0);
        if (Math.abs(q) >= qp) {
            if (Math.abs(q) - qp > 1e-9)
                throw new IlvToleranceConditionException();
            return q < 0 ? -HALF_PI : HALF_PI;
        }
        // The spherical latitude is the exact answer when es is 0 and the starting guess
        // otherwise.
        double phi = Math.asin(q / 2);
        if (es == 0)
            return phi;
        double e = Math.sqrt(es);
        // Applies the Snyder 3-16 update until a step is below 1e-12; after 15 steps without that,
        // the latitude is reported as non-convergent.
        for (int i = 0; i < 15; i++) {
            double s = Math.sin(phi);
            double w = 1 - es * s * s;
            double d = w * w / (2 * Math.cos(phi))
                * (q / (1 - es) - s / w + Math.log((1 - e * s) / (1 + e * s)) / (2 * e));
            phi += d;
            if (Math.abs(d) < 1e-12)
                return phi;
        }
        throw new IlvToleranceConditionException("non-convergent inverse latitude");
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=aea");
        addDescription(buffer);
        return buffer.toString();
    }
}
