/*
 * Projects the sphere onto an equal-area outline with flat poles. sForward solves an auxiliary
 * angle theta from the latitude by Newton's method and maps it to x = SCALE λ (1 + cos theta) and
 * y = 2 SCALE theta. sInverse reads theta straight from y, checks the outline and recovers the
 * latitude with one arcsine.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Eckert VI equal-area pseudocylindrical projection
 * (sphere only). See Snyder, "Map Projections: A Working Manual", p. 253.
 */
public class IlvEckert6Projection extends IlvProjection {
    private static final double SCALE = 1.0 / Math.sqrt(2.0 + Math.PI);
    /**
     * 1 + PI/2, the value of theta + sin(theta) at the pole.
     */
    private static final double AREA_CONSTANT = 1.0 + HALF_PI;

    /**
     * Creates an Eckert VI projection.
     */
    public IlvEckert6Projection() {
        super(false, true, EQUAL_AREA);
    }

    IlvEckert6Projection(Properties p) throws IlvBadProjectionParameter {
        super(false, true, EQUAL_AREA, p);
    }

    /**
     * Reads an Eckert VI projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvEckert6Projection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Copy constructor.
     * @param source The projection to copy.
     */
    public IlvEckert6Projection(IlvEckert6Projection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvEckert6Projection(this);
    }

    /**
     * Solves theta + sin(theta) = (1 + PI/2) sin(phi) by Newton steps (Snyder 32-8).
     */
    protected void sForward(IlvCoordinate coord) {
        double target = AREA_CONSTANT * Math.sin(coord.y);
        // The iteration starts at the latitude itself. At a pole this is already the root, since
        // PI/2 + 1 equals AREA_CONSTANT, so the first step is 0.
        double theta = coord.y;
        for (int i = 0; i < 30; i++) {
            // The derivative 1 + cos(theta) is 0 only at theta = ±PI, so no pole special case is
            // needed, unlike IlvEckert4Projection.
            double d = (theta + Math.sin(theta) - target) / (1 + Math.cos(theta));
            theta -= d;
            if (Math.abs(d) < 1e-12)
                break;
        }
        coord.x = SCALE * coord.x * (1 + Math.cos(theta));
        // Example: at a pole y = 2 × 0.441 × PI/2 ≈ 1.386, the largest y the map reaches.
        coord.y = 2 * SCALE * theta;
    }

    protected void sInverse(IlvCoordinate coord) throws IlvToleranceConditionException {
        double theta = coord.y / (2 * SCALE);
        // A theta beyond ±PI/2 by more than 1e-7 lies above or below the pole lines.
        if (Math.abs(theta) > HALF_PI + 1e-7)
            throw new IlvToleranceConditionException();
        double lambda = coord.x / (SCALE * (1 + Math.cos(theta)));
        if (Math.abs(lambda) > Math.PI + 1e-5)
            throw new IlvToleranceConditionException();
        coord.y = IlvProjectionUtil.asinClamped((theta + Math.sin(theta)) / AREA_CONSTANT);
        coord.x = lambda;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=eck6");
        addDescription(buffer);
        return buffer.toString();
    }
}
