/*
 * Mercator projection: latitude is mapped to y through the logarithm of an isometric term computed
 * by IlvProjectionUtil, while x keeps the longitude unchanged. The spherical methods call the
 * ellipsoidal ones, which reduce to the spherical formula when the eccentricity is zero. The
 * inverse rebuilds t from y and asks IlvProjectionUtil for the latitude.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Mercator projection (Snyder, "Map Projections: A
 * Working Manual", chapter 7). It is conformal, accepts an ellipsoid and has
 * an inverse. The equator is the line of true scale; the central parallel is
 * not used.
 */
public class IlvMercatorProjection extends IlvProjection {

    /**
     * Creates a Mercator projection on the sphere.
     */
    public IlvMercatorProjection() {
        super(true, true, CONFORMAL);
    }

    IlvMercatorProjection(Properties p) throws IlvBadProjectionParameter {
        super(true, true, CONFORMAL, p);
    }

    /**
     * Reads a Mercator projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the projection cannot be read.
     */
    public IlvMercatorProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Makes a copy of a Mercator projection.
     * @param source The projection to copy.
     */
    public IlvMercatorProjection(IlvMercatorProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvMercatorProjection(this);
    }

    /**
     * y = ln tan(pi/4 + phi/2), the sphere being the ellipsoid with e = 0.
     */
    protected void sForward(IlvCoordinate p) throws IlvToleranceConditionException {
        eForward(p);
    }

    /**
     * y = -ln t (Snyder 7-7), t being the isometric term. The poles are at infinity.
     */
    protected void eForward(IlvCoordinate p) throws IlvToleranceConditionException {
        // Within 1e-10 of either pole y would be infinite, so such a point is refused.
        if (Math.abs(Math.abs(p.y) - HALF_PI) < 1e-10)
            throw new IlvToleranceConditionException("pole in Mercator projection");
        // On the sphere this gives ln tan(pi/4 + phi/2): the equator yields y = 0, and phi = pi/4
        // yields y ≈ 0.8814. y grows without bound towards the poles.
        p.y = -Math.log(IlvProjectionUtil.isometricTerm(p.y, Math.sin(p.y),
                                                         getEllipsoid().getEccentricity()));
    }

    protected void sInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        eInverse(p);
    }

    /**
     * Latitude from t = exp(-y) (Snyder 7-9, 7-10); longitude is x.
     */
    protected void eInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        // t = exp(-y) undoes the forward step y = -ln t. For example, y = 0 gives t = 1.
        p.y = IlvProjectionUtil.inversePhi2(Math.exp(-p.y), getEllipsoid().getEccentricity());
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=merc");
        super.addDescription(buffer);
        return buffer.toString();
    }
}
