/*
 * Projects the sphere from its center onto the plane touching it at the central parallel, so the
 * distance from the center grows as the tangent of the angular distance c. sForward computes
 * cos(c) and divides by it, rejecting points at or beyond 90 degrees. sInverse takes c = atan(rho)
 * from the planar radius and solves for latitude and longitude.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Gnomonic projection (sphere only), centered on the
 * central meridian and the central parallel. Great circles are straight
 * lines; only the hemisphere around the center can be shown. See Snyder,
 * "Map Projections: A Working Manual", p. 164.
 */
public class IlvGnomonicProjection extends IlvProjection {

    /**
     * Creates a Gnomonic projection centered on (0, 0).
     */
    public IlvGnomonicProjection() {
        super(false, true, NONE);
    }

    IlvGnomonicProjection(Properties p) throws IlvBadProjectionParameter {
        super(false, true, NONE, p);
    }

    /**
     * Reads a Gnomonic projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvGnomonicProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Copy constructor.
     * @param source The projection to copy.
     */
    public IlvGnomonicProjection(IlvGnomonicProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvGnomonicProjection(this);
    }

    /**
     * Snyder 22-4, 22-5 with k' = 1 / cos(c) (22-3); points 90 degrees or more from
     * the center are rejected.
     */
    protected void sForward(IlvCoordinate coord) throws IlvToleranceConditionException {
        double phi1 = getCentralParallel();
        double sinPhi1 = Math.sin(phi1), cosPhi1 = Math.cos(phi1);
        double sinPhi = Math.sin(coord.y), cosPhi = Math.cos(coord.y);
        double cosLam = Math.cos(coord.x);
        // cosC is the cosine of the angular distance between the point and the center; coord.x is
        // used directly as the longitude difference from the center.
        double cosC = sinPhi1 * sinPhi + cosPhi1 * cosPhi * cosLam;
        // Below 1e-10 the point is on or behind the horizon, where dividing by cosC would grow
        // without bound.
        if (cosC < 1e-10)
            throw new IlvToleranceConditionException("point beyond the horizon");
        // Example: with center (0, 0), a point on the equator at longitude 45 degrees gives cosC ≈
        // 0.7071, x = 0.7071 / 0.7071 = 1 and y = 0.
        double x = cosPhi * Math.sin(coord.x) / cosC;
        coord.y = (cosPhi1 * sinPhi - sinPhi1 * cosPhi * cosLam) / cosC;
        coord.x = x;
    }

    /**
     * Snyder 20-14, 20-15 with c = atan(rho) (22-16).
     */
    protected void sInverse(IlvCoordinate coord) throws IlvToleranceConditionException {
        double phi1 = getCentralParallel();
        double rho = IlvProjectionUtil.hypot(coord.x, coord.y);
        // At the center rho is 0 and the formulas below would divide by it, so the center is
        // returned directly.
        if (rho < 1e-12) {
            coord.x = 0;
            coord.y = phi1;
            return;
        }
        // Example: rho = 1 gives c = 45 degrees, which reverses the forward example.
        double c = Math.atan(rho);
        double sinC = Math.sin(c), cosC = Math.cos(c);
        double sinPhi1 = Math.sin(phi1), cosPhi1 = Math.cos(phi1);
        double phi = IlvProjectionUtil.asinClamped(cosC * sinPhi1 + coord.y * sinC * cosPhi1 / rho);
        // atan2 keeps both the sign and the quadrant of the longitude, which a plain arctangent
        // would lose.
        coord.x = Math.atan2(coord.x * sinC, rho * cosPhi1 * cosC - coord.y * sinPhi1 * sinC);
        coord.y = phi;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=gnom");
        addDescription(buffer);
        return buffer.toString();
    }
}
