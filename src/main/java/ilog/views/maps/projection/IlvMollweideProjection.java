/*
 * Mollweide projection on the sphere. The forward transform solves for the auxiliary angle theta
 * by Newton iteration and places the point on an ellipse twice as wide as it is high. The inverse
 * reads theta directly from y and recovers the latitude in closed form. Only the inverse rejects
 * points, namely those lying outside the ellipse.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Mollweide projection (Snyder, chapter 31), an
 * equal-area pseudocylindrical projection on the sphere, with an inverse.
 */
public class IlvMollweideProjection extends IlvProjection {

    private static final double SQRT2 = Math.sqrt(2.0);

    /**
     * Creates a Mollweide projection.
     */
    public IlvMollweideProjection() {
        super(false, true, EQUAL_AREA);
    }

    IlvMollweideProjection(Properties p) throws IlvBadProjectionParameter {
        super(false, true, EQUAL_AREA, p);
    }

    /**
     * Reads a Mollweide projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the projection cannot be read.
     */
    public IlvMollweideProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Makes a copy of a Mollweide projection.
     * @param source The projection to copy.
     */
    public IlvMollweideProjection(IlvMollweideProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvMollweideProjection(this);
    }

    /**
     * Solves 2 theta + sin 2 theta = pi sin phi by Newton (Snyder 31-4), then
     * x = 2 sqrt2 / pi lambda cos theta, y = sqrt2 sin theta.
     */
    protected void sForward(IlvCoordinate p) {
        double theta;
        // At the poles the derivative 1 + cos t vanishes at the root t = ±pi, so Newton would
        // divide by zero. Theta simply equals the latitude there.
        if (Math.abs(p.y) >= HALF_PI) {
            theta = p.y;
        } else {
            double k = Math.PI * Math.sin(p.y);
            // The iteration starts from 2 theta = phi and stops after 50 steps or once a step is
            // smaller than 1e-12.
            double t = p.y; // t is 2 theta
            for (int i = 0; i < 50; i++) {
                double d = (t + Math.sin(t) - k) / (1.0 + Math.cos(t));
                t -= d;
                if (Math.abs(d) < 1e-12)
                    break;
            }
            theta = 0.5 * t;
        }
        // Example: on the equator theta = 0, so lambda = pi gives x = 2 sqrt 2 ≈ 2.828 and y = 0.
        // At a pole cos theta is 0, so x collapses to 0 and y = ±sqrt 2.
        p.x = 2.0 * SQRT2 / Math.PI * p.x * Math.cos(theta);
        p.y = SQRT2 * Math.sin(theta);
    }

    /**
     * theta = asin(y / sqrt2), phi = asin((2 theta + sin 2 theta) / pi) (Snyder 31-6..8).
     */
    protected void sInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        double theta = IlvProjectionUtil.asinClamped(p.y / SQRT2);
        double c = Math.cos(theta);
        // Near a pole cos theta is close to 0 and every longitude maps to x = 0, so longitude 0 is
        // returned.
        double lam = (c < 1e-12) ? 0.0 : Math.PI * p.x / (2.0 * SQRT2 * c);
        // A |lambda| above pi means the point lies outside the ellipse.
        if (Math.abs(lam) > Math.PI + 1e-10)
            throw new IlvToleranceConditionException();
        p.x = lam;
        p.y = IlvProjectionUtil.asinClamped((2.0 * theta + Math.sin(2.0 * theta)) / Math.PI);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=moll");
        super.addDescription(buffer);
        return buffer.toString();
    }
}
