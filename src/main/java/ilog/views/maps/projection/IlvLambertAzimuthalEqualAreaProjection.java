/*
 * Maps longitude and latitude in radians to plane coordinates with the Lambert azimuthal
 * equal-area formulas, and back. Both the spherical and the ellipsoidal entry points run the
 * ellipsoidal code, which reduces to the spherical case when the eccentricity is zero. Latitudes
 * are first turned into authalic latitudes through q and beta, and the scale correction d balances
 * x against y at the central parallel. The inverse turns the authalic latitude back into a
 * geodetic one with a series in e². A central parallel within 1e-10 of a pole selects the polar
 * formulas.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Lambert Azimuthal Equal Area projection (Snyder,
 * chapter 24) centered on (central meridian, central parallel), on the sphere
 * or an ellipsoid, with an inverse. The polar aspect is used when the central
 * parallel is a pole.
 */
public class IlvLambertAzimuthalEqualAreaProjection extends IlvProjection {

    /**
     * Creates a Lambert Azimuthal Equal Area projection centered on (0, 0).
     */
    public IlvLambertAzimuthalEqualAreaProjection() {
        super(true, true, EQUAL_AREA);
    }

    IlvLambertAzimuthalEqualAreaProjection(Properties p) throws IlvBadProjectionParameter {
        super(true, true, EQUAL_AREA, p);
    }

    /**
     * Reads a Lambert Azimuthal Equal Area projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the projection cannot be read.
     */
    public IlvLambertAzimuthalEqualAreaProjection(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);
    }

    /**
     * Makes a copy of a Lambert Azimuthal Equal Area projection.
     * @param source The projection to copy.
     */
    public IlvLambertAzimuthalEqualAreaProjection(IlvLambertAzimuthalEqualAreaProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvLambertAzimuthalEqualAreaProjection(this);
    }

    /** q of Snyder 3-12 on the unit ellipsoid (2 sin phi on the sphere). */
    private double q(double phi) {
        IlvEllipsoid el = getEllipsoid();
        // On the sphere e = 0, so q(phi) = 2 sin phi and q(HALF_PI) = 2.
        return IlvProjectionUtil.authalicQ(Math.sin(phi), el.getEccentricity(), 1 - el.getES());
    }

    /** Authalic latitude beta of Snyder 3-11. */
    private double beta(double phi) throws IlvToleranceConditionException {
        // Dividing by q at the pole scales the ratio into [-1, 1], and the clamped arcsine absorbs
        // rounding just outside that range.
        return IlvProjectionUtil.asinClamped(q(phi) / q(HALF_PI));
    }

    /** 1 / D of Snyder 24-20: cos beta1 sqrt(1 - e2 sin2 phi1) / (Rq cos phi1); 1 on the sphere. */
    private double d(double phi1) throws IlvToleranceConditionException {
        double s = Math.sin(phi1);
        // The first factor is Rq. On the sphere Rq = 1, beta = phi and the last root is 1, so the
        // result is exactly 1.
        return Math.sqrt(0.5 * q(HALF_PI)) * Math.cos(beta(phi1))
            * Math.sqrt(1 - getEllipsoid().getES() * s * s) / Math.cos(phi1);
    }

    protected void sForward(IlvCoordinate p) throws IlvToleranceConditionException {
        eForward(p);
    }

    /**
     * Oblique aspect: Snyder 24-18, 24-19, 24-21, 24-22; polar: 24-23..24-25.
     * The antipode of the center throws.
     */
    protected void eForward(IlvCoordinate p) throws IlvToleranceConditionException {
        double phi1 = getCentralParallel();
        double qp = q(HALF_PI);
        // Polar aspect: n is +1 for the north pole and -1 for the south pole.
        if (Math.abs(Math.abs(phi1) - HALF_PI) < 1e-10) {
            double n = Math.signum(phi1);
            // The opposite pole is the antipode of the centre, which would map to a circle rather
            // than to a point.
            if (Math.abs(p.y + phi1) < 1e-10)
                throw new IlvToleranceConditionException("antipode");
            // Example on the sphere centred on the north pole: the equator gives rho = sqrt(2 - 0)
            // = sqrt 2, and the pole itself gives 0. The max keeps a tiny negative value from
            // rounding out of the square root.
            double rho = Math.sqrt(Math.max(qp - n * q(p.y), 0));
            double lam = p.x;
            p.x = rho * Math.sin(lam);
            p.y = -n * rho * Math.cos(lam);
            return;
        }
        double b1 = beta(phi1), b = beta(p.y);
        // den is 1 plus the cosine of the authalic angular distance from the centre, so it falls
        // to 0 only at the antipode.
        double den = 1 + Math.sin(b1) * Math.sin(b) + Math.cos(b1) * Math.cos(b) * Math.cos(p.x);
        if (den < 1e-12)
            throw new IlvToleranceConditionException("antipode");
        double bb = Math.sqrt(qp / den);
        double d = d(phi1);
        // x is kept in a local because the y formula below still reads the input longitude from
        // p.x. Example on the sphere centred on (0, 0), with the point (pi/2, 0): den = 1, bb =
        // sqrt 2 and d = 1, so x = sqrt 2 and y = 0.
        double x = bb / d * Math.cos(b) * Math.sin(p.x);
        p.y = bb * d * (Math.cos(b1) * Math.sin(b) - Math.sin(b1) * Math.cos(b) * Math.cos(p.x));
        p.x = x;
    }

    protected void sInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        eInverse(p);
    }

    /**
     * Snyder 24-26..24-30 (polar: 24-31), then the authalic latitude is
     * turned back into phi with the series of Snyder 3-18.
     */
    protected void eInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        double phi1 = getCentralParallel();
        double qp = q(HALF_PI);
        double b;
        if (Math.abs(Math.abs(phi1) - HALF_PI) < 1e-10) {
            double n = Math.signum(phi1);
            double rho2 = p.x * p.x + p.y * p.y;
            b = IlvProjectionUtil.asinClamped(n * (1 - rho2 / qp));
            p.x = Math.atan2(p.x, -n * p.y);
        } else {
            double d = d(phi1);
            // Undoes the d scaling that the forward transform applied to x and y.
            double x = p.x * d, y = p.y / d;
            double rho = Math.sqrt(x * x + y * y);
            double rq = Math.sqrt(0.5 * qp);
            // At the centre itself rho is 0 and the formulas below would divide by it, so the
            // centre's latitude is returned directly.
            if (rho < 1e-12) {
                p.x = 0;
                p.y = phi1;
                return;
            }
            // ce is the angular distance from the centre. rho = 2 Rq gives ce = pi, which is the
            // antipode.
            double ce = 2 * IlvProjectionUtil.asinClamped(rho / (2 * rq));
            double b1 = beta(phi1), sc = Math.sin(ce), cc = Math.cos(ce);
            b = IlvProjectionUtil.asinClamped(cc * Math.sin(b1) + y * sc * Math.cos(b1) / rho);
            p.x = Math.atan2(x * sc, rho * Math.cos(b1) * cc - y * Math.sin(b1) * sc);
        }
        // The series converts the authalic latitude b into the geodetic latitude. On the sphere e2
        // = 0, so p.y is just b.
        double e2 = getEllipsoid().getES(), e4 = e2 * e2, e6 = e4 * e2;
        p.y = b + (e2 / 3 + 31 * e4 / 180 + 517 * e6 / 5040) * Math.sin(2 * b)
            + (23 * e4 / 360 + 251 * e6 / 3780) * Math.sin(4 * b)
            + 761 * e6 / 45360 * Math.sin(6 * b);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=laea");
        super.addDescription(buffer);
        return buffer.toString();
    }
}
