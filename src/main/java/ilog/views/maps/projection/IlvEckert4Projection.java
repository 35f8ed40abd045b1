/*
 * Projects the sphere onto an equal-area outline whose poles are lines half the length of the
 * equator. sForward first solves an auxiliary angle theta from the latitude by Newton's method,
 * then scales x by 1 + cos(theta) and y by sin(theta). sInverse gets theta directly from y, so it
 * needs no iteration. Both methods share the fixed scale constants and AREA_CONSTANT.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Eckert IV equal-area pseudocylindrical projection
 * (sphere only). See Snyder, "Map Projections: A Working Manual", p. 253.
 */
public class IlvEckert4Projection extends IlvProjection {
    /**
     * Example: on the equator (theta 0) at longitude PI, x ≈ 0.4222 × PI × 2 ≈ 2.65; at a pole y
     * reaches Y_SCALE ≈ 1.3265.
     */
    private static final double X_SCALE = 2.0 / Math.sqrt(Math.PI * (4.0 + Math.PI));
    private static final double Y_SCALE = 2.0 * Math.sqrt(Math.PI / (4.0 + Math.PI));
    /**
     * 2 + PI/2, the value of theta + sin(theta)cos(theta) + 2 sin(theta) at the pole.
     */
    private static final double AREA_CONSTANT = 2.0 + HALF_PI;

    /**
     * Creates an Eckert IV projection.
     */
    public IlvEckert4Projection() {
        super(false, true, EQUAL_AREA);
    }

    IlvEckert4Projection(Properties p) throws IlvBadProjectionParameter {
        super(false, true, EQUAL_AREA, p);
    }

    /**
     * Reads an Eckert IV projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvEckert4Projection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Copy constructor.
     * @param source The projection to copy.
     */
    public IlvEckert4Projection(IlvEckert4Projection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvEckert4Projection(this);
    }

    /**
     * Solves theta + sin(theta)cos(theta) + 2 sin(theta) = (2 + PI/2) sin(phi) by Newton steps
     * (Snyder 32-4); the derivative vanishes at the poles, which are set directly.
     */
    protected void sForward(IlvCoordinate coord) {
        double sinPhi = Math.sin(coord.y);
        double theta;
        // At the poles the Newton derivative 2 cos(theta)(1 + cos(theta)) is 0, and theta = ±PI/2
        // already solves the equation, since PI/2 + 0 + 2 equals AREA_CONSTANT.
        if (Math.abs(coord.y) >= HALF_PI - 1e-10) {
            theta = coord.y;
        } else {
            double target = AREA_CONSTANT * sinPhi;
            // The iteration starts at half the latitude and stops once a step is under 1e-12 or
            // after 30 steps. Example: latitude 0 gives target 0, theta 0 and a first step of 0.
            theta = coord.y / 2;
            for (int i = 0; i < 30; i++) {
                double s = Math.sin(theta);
                double c = Math.cos(theta);
                double d = (theta + s * c + 2 * s - target) / (2 * c * (1 + c));
                theta -= d;
                if (Math.abs(d) < 1e-12)
                    break;
            }
        }
        // 1 + cos(theta) falls from 2 at the equator to 1 at the poles, which makes the poles
        // lines rather than points.
        coord.x = X_SCALE * coord.x * (1 + Math.cos(theta));
        coord.y = Y_SCALE * Math.sin(theta);
    }

    protected void sInverse(IlvCoordinate coord) throws IlvToleranceConditionException {
        double theta = IlvProjectionUtil.asinClamped(coord.y / Y_SCALE);
        double s = Math.sin(theta);
        double c = Math.cos(theta);
        // theta lies within ±PI/2, so 1 + cos(theta) is at least 1 and the division is always
        // defined.
        double lambda = coord.x / (X_SCALE * (1 + c));
        // Rejects points beyond the left or right edge of the outline, allowing 1e-5 for rounding.
        if (Math.abs(lambda) > Math.PI + 1e-5)
            throw new IlvToleranceConditionException();
        // The area equation gives sin(latitude) directly from theta, so no Newton step is needed
        // here.
        coord.y = IlvProjectionUtil.asinClamped((theta + s * c + 2 * s) / AREA_CONSTANT);
        coord.x = lambda;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=eck4");
        addDescription(buffer);
        return buffer.toString();
    }
}
