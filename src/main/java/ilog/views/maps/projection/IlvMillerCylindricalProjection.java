/*
 * Miller cylindrical projection on the sphere: longitude passes through as x, and latitude is
 * stretched by 1.25 ln tan(pi/4 + 0.4 phi), which stays finite at the poles. The inverse applies
 * the closed form and rejects any y that lies beyond the poles.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Miller Cylindrical projection (Snyder, chapter
 * 11), on the sphere only, with an inverse.
 */
public class IlvMillerCylindricalProjection extends IlvProjection {

    /**
     * Creates a Miller Cylindrical projection.
     */
    public IlvMillerCylindricalProjection() {
        super(false, true, NONE);
    }

    IlvMillerCylindricalProjection(Properties p) throws IlvBadProjectionParameter {
        super(false, true, NONE, p);
    }

    /**
     * Reads a Miller Cylindrical projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the projection cannot be read.
     */
    public IlvMillerCylindricalProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Makes a copy of a Miller Cylindrical projection.
     * @param source The projection to copy.
     */
    public IlvMillerCylindricalProjection(IlvMillerCylindricalProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvMillerCylindricalProjection(this);
    }

    /**
     * x = lambda, y = 1.25 ln tan(pi/4 + 0.4 phi) (Snyder 11-1, 11-2).
     */
    protected void sForward(IlvCoordinate p) {
        // At phi = pi/2 the angle is 0.45 pi, so y ≈ 1.25 ln 6.3138 ≈ 2.3034 rather than infinity.
        // The equator gives y = 0.
        p.y = 1.25 * Math.log(Math.tan(QUARTER_PI + 0.4 * p.y));
    }

    /**
     * phi = 2.5 atan(exp(0.8 y)) - 5 pi / 8 (Snyder 11-6); beyond the poles y has no inverse.
     */
    protected void sInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        // Here 0.625 pi is 5 pi / 8. For example, y = 0 gives 2.5 * pi/4 - 5 pi/8 = 0.
        double phi = 2.5 * Math.atan(Math.exp(0.8 * p.y)) - 0.625 * Math.PI;
        // A |y| above about 2.3034 gives a latitude past the pole. The 1e-10 margin lets the poles
        // themselves through.
        if (Math.abs(phi) > HALF_PI + 1e-10)
            throw new IlvToleranceConditionException();
        p.y = phi;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=mill");
        super.addDescription(buffer);
        return buffer.toString();
    }
}
