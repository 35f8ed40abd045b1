/*
 * Projects the sphere orthographically around the central meridian and central parallel, and back.
 * sForward takes the longitude relative to the center in p.x and the latitude in p.y, both in
 * radians, and overwrites them in place with coordinates on a unit-radius disc. sInverse turns a
 * disc point back into the same longitude and latitude. Both methods read the central parallel
 * from the base class on every call, so a change to it applies to the next point without
 * rebuilding anything.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Orthographic projection (Snyder, chapter 20): the
 * sphere seen from infinity above the center (central meridian, central
 * parallel). Only the visible hemisphere can be projected. Sphere only, with
 * an inverse.
 */
public class IlvOrthographicProjection extends IlvProjection {

    /**
     * Creates an Orthographic projection centered on (0, 0).
     */
    public IlvOrthographicProjection() {
        super(false, true, NONE);
    }

    /**
     * IlvStringProjectionFactory reaches this package-private constructor by reflection with
     * getDeclaredConstructor(Properties.class). Removing it, or changing its parameter, makes
     * "+proj=ortho" descriptions fail with IlvBadProjectionParameter.
     */
    IlvOrthographicProjection(Properties p) throws IlvBadProjectionParameter {
        super(false, true, NONE, p);
    }

    /**
     * Reads an Orthographic projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the projection cannot be read.
     */
    public IlvOrthographicProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Makes a copy of an Orthographic projection.
     * @param source The projection to copy.
     */
    public IlvOrthographicProjection(IlvOrthographicProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvOrthographicProjection(this);
    }

    /**
     * Snyder 20-3, 20-4; a point on the far side (cos c &lt; 0, 5-3) throws.
     */
    protected void sForward(IlvCoordinate p) throws IlvToleranceConditionException {
        double phi1 = getCentralParallel();
        double sinp = Math.sin(p.y), cosp = Math.cos(p.y), cosl = Math.cos(p.x);
        // The tested sum is the cosine of the angular distance from the center. The -1e-10 margin
        // lets horizon points through despite rounding. For example, with the center at (0, 0), a
        // point at longitude 90 degrees on the equator gives a sum of about 6e-17; it passes and
        // maps to (1, 0).
        if (Math.sin(phi1) * sinp + Math.cos(phi1) * cosp * cosl < -1e-10)
            throw new IlvToleranceConditionException("point not visible");
        // All inputs were read into sinp, cosp and cosl first, so overwriting p.x here does not
        // change the p.y result below.
        p.x = cosp * Math.sin(p.x);
        p.y = Math.cos(phi1) * sinp - Math.sin(phi1) * cosp * cosl;
    }

    /**
     * Snyder 20-14, 20-15, 20-16 with c = asin(rho); rho &gt; 1 is off the disc.
     */
    protected void sInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        double phi1 = getCentralParallel();
        double rho = Math.sqrt(p.x * p.x + p.y * p.y);
        // At the center the direction from the center is undefined and the division by rho below
        // would fail. The point is therefore returned directly as longitude 0 on the central
        // parallel.
        if (rho < 1e-12) {
            p.x = 0;
            p.y = phi1;
            return;
        }
        // c is the angular distance from the center. For example, rho = 1 (the rim of the disc)
        // gives c = pi/2, the horizon.
        double c = IlvProjectionUtil.asinClamped(rho);
        double sinc = Math.sin(c), cosc = Math.cos(c);
        double lat = IlvProjectionUtil.asinClamped(cosc * Math.sin(phi1)
                                                   + p.y * sinc * Math.cos(phi1) / rho);
        // atan2 keeps the quadrant, so longitudes beyond 90 degrees from the center come back on
        // the correct side.
        p.x = Math.atan2(p.x * sinc, rho * Math.cos(phi1) * cosc - p.y * Math.sin(phi1) * sinc);
        p.y = lat;
    }

    public String toString() {
        // The "ortho" name matches the factory table, so
        // IlvStringProjectionFactory.createProjection(toString()) rebuilds this class.
        StringBuffer buffer = new StringBuffer("+proj=ortho");
        super.addDescription(buffer);
        return buffer.toString();
    }
}
