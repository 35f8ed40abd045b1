/*
 * Computes the Robinson projection from two tables, sampled every 5 degrees of latitude, with a
 * cubic fitted through the four nearest samples. The forward method scales the interpolated
 * parallel length by the longitude and the distance from the equator by the latitude's sign. The
 * inverse inverts the distance curve by bisection, then divides out the parallel length. Both
 * methods work in radians and overwrite the coordinate in place.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Robinson projection, defined by Robinson's table
 * of parallel lengths and distances from the equator every 5 degrees
 * (Snyder and Voxland, "An Album of Map Projections"), interpolated with
 * 4-point cubics. Sphere only, with an inverse.
 */
public class IlvRobinsonProjection extends IlvProjection {

    /** Parallel length (PLEN) at 0, 5, ..., 90 degrees. */
    private static final double[] X = {
        1.0000, 0.9986, 0.9954, 0.9900, 0.9822, 0.9730, 0.9600, 0.9427, 0.9216, 0.8962,
        0.8679, 0.8350, 0.7986, 0.7597, 0.7186, 0.6732, 0.6213, 0.5722, 0.5322 };
    /** Distance from the equator (PDFE) at 0, 5, ..., 90 degrees. */
    private static final double[] Y = {
        0.0000, 0.0620, 0.1240, 0.1860, 0.2480, 0.3100, 0.3720, 0.4340, 0.4958, 0.5571,
        0.6176, 0.6769, 0.7346, 0.7903, 0.8435, 0.8936, 0.9394, 0.9761, 1.0000 };
    /**
     * STEP is 5 degrees in radians, so |phi| / STEP is a position in the 19-entry tables. For
     * example, 12.5 degrees gives 2.5.
     */
    private static final double STEP = Math.PI / 36.0;

    /**
     * Creates a Robinson projection.
     */
    public IlvRobinsonProjection() {
        super(false, true, NONE);
    }

    IlvRobinsonProjection(Properties p) throws IlvBadProjectionParameter {
        super(false, true, NONE, p);
    }

    /**
     * Reads a Robinson projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the projection cannot be read.
     */
    public IlvRobinsonProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Makes a copy of a Robinson projection.
     * @param source The projection to copy.
     */
    public IlvRobinsonProjection(IlvRobinsonProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvRobinsonProjection(this);
    }

    /**
     * Lagrange cubic through the four table nodes around |phi| (radians).
     */
    private static double interpolate(double[] t, double phi) {
        // Latitudes beyond the pole are capped at pi/2, so the index never passes the last entry.
        double u = Math.min(Math.abs(phi), HALF_PI) / STEP;
        // i is kept in [1, 16] so that i - 1 through i + 2 always lie inside the table. In the
        // first and last cells s leaves [0, 1] and the cubic is evaluated off-center. For example,
        // phi = 0 gives i = 1 and s = -1, which returns exactly t[0]. The pole gives i = 16 and s
        // = 2, which returns exactly t[18].
        int i = Math.max(1, Math.min((int) u, t.length - 3));
        double s = u - i;
        return -s * (s - 1) * (s - 2) / 6 * t[i - 1] + (s + 1) * (s - 1) * (s - 2) / 2 * t[i]
            - (s + 1) * s * (s - 2) / 2 * t[i + 1] + (s + 1) * s * (s - 1) / 6 * t[i + 2];
    }

    /**
     * x = 0.8487 X lambda, y = 1.3523 Y, signed like phi.
     */
    protected void sForward(IlvCoordinate p) {
        // p.y is still the latitude here, because it is overwritten only on the next line.
        p.x = 0.8487 * interpolate(X, p.y) * p.x;
        // The table is indexed by |phi|, so the sign of the latitude is put back with copySign.
        p.y = Math.copySign(1.3523 * interpolate(Y, p.y), p.y);
    }

    /**
     * Finds |phi| by bisection on the monotonic Y curve.
     */
    protected void sInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        // Undoing the y scale gives a value in the table's 0..1 range. Anything above 1 plus a
        // small margin lies beyond the pole.
        double y = Math.abs(p.y) / 1.3523;
        if (y > 1.0 + 1e-10)
            throw new IlvToleranceConditionException();
        double lo = 0, hi = HALF_PI;
        // Bisection relies on the interpolated Y increasing with latitude. Halving pi/2 down to
        // 1e-12 takes about 41 steps.
        while (hi - lo > 1e-12) {
            double mid = 0.5 * (lo + hi);
            if (interpolate(Y, mid) < y)
                lo = mid;
            else
                hi = mid;
        }
        double phi = 0.5 * (lo + hi);
        // The parallel-length table is never below 0.5322, so this division cannot be by zero,
        // even at the pole.
        double lam = p.x / (0.8487 * interpolate(X, phi));
        // A longitude beyond plus or minus pi means the point lies outside the map outline on its
        // parallel.
        if (Math.abs(lam) > Math.PI + 1e-10)
            throw new IlvToleranceConditionException();
        p.x = lam;
        p.y = Math.copySign(phi, p.y);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=robin");
        super.addDescription(buffer);
        return buffer.toString();
    }
}
