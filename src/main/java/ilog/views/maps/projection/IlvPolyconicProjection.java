/*
 * Maps longitude and latitude to the Polyconic plane, and back, for the current ellipsoid. The
 * spherical entry points only call the ellipsoidal ones: when the squared eccentricity is 0, N
 * becomes 1 and arc returns phi, so the same formulas cover the sphere. The forward method
 * subtracts the meridian distance of the central parallel, so y = 0 lies on that parallel. The
 * inverse adds that distance back and then solves for latitude by Newton iteration. Both methods
 * overwrite the coordinate in place.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the (American) Polyconic projection (Snyder, chapter
 * 18) on the sphere or an ellipsoid, with an inverse. y is measured from the
 * central parallel.
 */
public class IlvPolyconicProjection extends IlvProjection {

    /**
     * Creates a Polyconic projection.
     */
    public IlvPolyconicProjection() {
        super(true, true, NONE);
    }

    /**
     * Package-private constructor that IlvStringProjectionFactory calls by reflection for
     * "+proj=poly".
     */
    IlvPolyconicProjection(Properties p) throws IlvBadProjectionParameter {
        super(true, true, NONE, p);
    }

    /**
     * Reads a Polyconic projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the projection cannot be read.
     */
    public IlvPolyconicProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Makes a copy of a Polyconic projection.
     * @param source The projection to copy.
     */
    public IlvPolyconicProjection(IlvPolyconicProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvPolyconicProjection(this);
    }

    /** Meridian distance on the unit ellipsoid (phi on the sphere). */
    private double arc(double phi) {
        // sin and cos are passed in because meridianArc takes them ready-made. Every caller here
        // needs only the distance, so they are computed on the spot.
        return getEllipsoid().meridianArc(phi, Math.sin(phi), Math.cos(phi));
    }

    protected void sForward(IlvCoordinate p) {
        eForward(p);
    }

    /**
     * Snyder 18-1..18-3: E = lambda sin phi, N = 1 / sqrt(1 - e2 sin2 phi),
     * x = N cot phi sin E, y = M - M0 + N cot phi (1 - cos E).
     */
    protected void eForward(IlvCoordinate p) {
        // M0 is recomputed on every call, so it always follows the current central parallel and
        // ellipsoid.
        double m0 = arc(getCentralParallel());
        double sinp = Math.sin(p.y);
        // On the equator cot phi is infinite. The limit of N cot phi sin(lambda sin phi) as phi
        // goes to 0 is lambda, so p.x is left as the longitude and only y is set, to the distance
        // below the central parallel.
        if (Math.abs(p.y) < 1e-10) {
            p.y = -m0;
            return;
        }
        double e = p.x * sinp;
        // ncot is N cot phi. It is shared by both outputs, so it is computed once.
        double ncot = Math.cos(p.y) / sinp / Math.sqrt(1 - getEllipsoid().getES() * sinp * sinp);
        p.x = ncot * Math.sin(e);
        p.y = arc(p.y) - m0 + ncot * (1 - Math.cos(e));
    }

    protected void sInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        eInverse(p);
    }

    /**
     * Newton-Raphson of Snyder 18-17..18-19 (18-9, 18-10 on the sphere), with
     * A = M0 + y, B = x^2 + A^2 and M' = (1 - e2) / (1 - e2 sin2 phi)^1.5.
     */
    protected void eInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        double es = getEllipsoid().getES();
        // A is the meridian distance of the point's parallel from the equator along the central
        // meridian. For example, with a central parallel at 0, A is simply y.
        double a = arc(getCentralParallel()) + p.y;
        // A = 0 means the point is on the equator. That is the inverse of the forward equator
        // case, so p.x, which already holds the longitude, is kept.
        if (Math.abs(a) < 1e-12) {
            p.y = 0;
            return;
        }
        double b = p.x * p.x + a * a;
        // The first guess takes the meridian distance A as the latitude. This is exact on the
        // sphere for points on the central meridian.
        double phi = a;
        for (int i = 0; ; i++) {
            // After 20 steps without convergence the point is rejected rather than returning an
            // inaccurate latitude.
            if (i == 20)
                throw new IlvToleranceConditionException("non-convergent polyconic inverse");
            double sinp = Math.sin(phi), w = 1 - es * sinp * sinp;
            double c = Math.sqrt(w) * Math.tan(phi);
            double m = arc(phi), m1 = (1 - es) / (w * Math.sqrt(w));
            double s2 = Math.sin(2 * phi);
            // d is the Newton correction f/f' for the latitude equation in phi, using M, M' and C
            // = sqrt(w) tan phi.
            double d = (a * (c * m + 1) - m - 0.5 * (m * m + b) * c)
                / (es * s2 * (m * m + b - 2 * a * m) / (4 * c) + (a - m) * (c * m1 - 2 / s2) - m1);
            phi -= d;
            // The loop stops as soon as a correction falls below 1e-12 radians. The correction has
            // already been applied to phi at that point.
            if (Math.abs(d) < 1e-12)
                break;
        }
        double sinp = Math.sin(phi);
        double c = Math.sqrt(1 - es * sinp * sinp) * Math.tan(phi);
        // Recovers the longitude from x C = sin(lambda sin phi). The argument goes through
        // asinClamped before the division by sin phi.
        p.x = IlvProjectionUtil.asinClamped(p.x * c) / sinp;
        p.y = phi;
    }

    public String toString() {
        // "poly" is the key of this class in the factory table, so the description parses back to
        // this projection.
        StringBuffer buffer = new StringBuffer("+proj=poly");
        super.addDescription(buffer);
        return buffer.toString();
    }
}
