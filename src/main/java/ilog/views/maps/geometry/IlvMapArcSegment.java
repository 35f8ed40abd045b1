/*
 * Models a circular arc given by three points and answers the two queries a segment string needs:
 * a crossing count for point-in-ring tests and a bounding box. Both go through circle, which finds
 * the circle through the points, the start angle, the turning direction and the sweep. When there
 * is no circle, circle gives null and the code falls back to the straight-segment rules of
 * IlvMapLinearSegment. The static helpers Angle, Passes and AddExtremes are shared with
 * IlvMapEllipse, which uses the same parameter splitting to find the extremes of an ellipse arc.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * A circular arc from a start point to an end point through an intermediate point.
 * When the three points are aligned, the arc is the straight segment from start to end.
 * The coordinates are kept, not copied.
 */
public class IlvMapArcSegment extends IlvMapSegmentString {

    private IlvCoordinate start;
    private IlvCoordinate intermediate;
    private IlvCoordinate end;

    /**
     * Creates an arc.
     * @param start The start point.
     * @param intermediate A point of the arc between the start and the end.
     * @param end The end point.
     */
    public IlvMapArcSegment(IlvCoordinate start, IlvCoordinate intermediate,
                            IlvCoordinate end) {
        this.start = start;
        this.intermediate = intermediate;
        this.end = end;
    }

    @Override
    public IlvCoordinate getStartPoint() {
        return start;
    }

    @Override
    public IlvCoordinate getEndPoint() {
        return end;
    }

    /**
     * Returns the point of the arc between the start and the end.
     */
    public IlvCoordinate getIntermediatePoint() {
        return intermediate;
    }

    /**
     * Removes the three points.
     */
    @Override
    public void removeAll() {
        // Leaves all three fields null; circle, getBounds and the crossing count read them without
        // a check.
        start = intermediate = end = null;
    }

    /**
     * Returns the circle of the arc as {center x, center y, radius, start angle,
     * direction (1 counterclockwise, -1 clockwise), sweep}, or <code>null</code> when the
     * points are aligned.
     */
    private double[] circle() {
        // Works relative to the start point: b and c are the other two points shifted so the start
        // is the origin, and d is twice their cross product.
        double ax = start.x, ay = start.y;
        double bx = intermediate.x - ax, by = intermediate.y - ay;
        double cx = end.x - ax, cy = end.y - ay;
        double d = 2 * (bx * cy - by * cx);
        // A zero d means the points are aligned, which includes an end equal to the start; NaN
        // comes from non-finite coordinates. In both cases there is no circle.
        if (d == 0 || Double.isNaN(d))
            return null;
        double b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
        // (ux, uy) is the circle's center relative to the start, so its length is the radius.
        // Example: start (1, 0), intermediate (0, -1), end (-1, 0) give d = -4, b2 = 2, c2 = 4 and
        // u = (-1, 0), so the center is (0, 0) and the radius 1.
        double ux = (cy * b2 - by * c2) / d, uy = (bx * c2 - cx * b2) / d;
        double x = ax + ux, y = ay + uy;
        double a0 = Math.atan2(ay - y, ax - x);
        // The sweep is first the counterclockwise angle from the start to the end.
        double sweep = Angle(Math.atan2(end.y - y, end.x - x) - a0);
        double dir = 1;
        // If turning counterclockwise from the start reaches the end before the intermediate
        // point, the arc runs the other way, so the direction flips and the sweep becomes its
        // complement. In the example a0 = 0, the end is at pi and the intermediate point at 3 pi /
        // 2 > pi, so dir = -1 and sweep = pi.
        if (Angle(Math.atan2(intermediate.y - y, intermediate.x - x) - a0) > sweep) {
            dir = -1;
            sweep = 2 * Math.PI - sweep;
        }
        return new double[] {x, y, Math.hypot(ux, uy), a0, dir, sweep};
    }

    // The angle brought into [0, 2 pi).
    static double Angle(double a) {
        // The remainder keeps the sign of a, so a negative result is shifted up once; for example
        // -pi / 2 becomes 3 pi / 2.
        a %= 2 * Math.PI;
        return a < 0 ? a + 2 * Math.PI : a;
    }

    /**
     * Returns the parameters, in [0, sweep], at which the arc starting at angle a0 and
     * turning in direction dir passes the given angles.
     */
    static double[] Passes(double a0, double dir, double sweep, double... angles) {
        // Has room for both range ends plus one entry per angle; the unused tail is cut off before
        // sorting.
        double[] u = new double[angles.length + 2];
        int n = 0;
        u[n++] = 0;
        for (double a : angles) {
            // v is how far along the arc, in its own direction, the angle lies; angles at or past
            // the sweep are dropped. Example: a0 = 0, dir = 1, sweep = pi with angles pi / 2 and
            // -pi / 2 gives {0, pi / 2, pi}, since -pi / 2 maps to 3 pi / 2.
            double v = Angle(dir * (a - a0));
            if (v < sweep)
                u[n++] = v;
        }
        u[n++] = sweep;
        u = Arrays.copyOf(u, n);
        Arrays.sort(u);
        return u;
    }

    /**
     * Counts the crossings with the half-line from <code>position</code> toward increasing x.
     * The arc is cut at its highest and lowest points into pieces along which y only grows or
     * only falls; each piece then counts like a straight segment.
     */
    @Override
    public int getHorizontalIntersectionCount(IlvCoordinate position) {
        double[] c = circle();
        // Aligned points are counted as the straight segment from start to end.
        if (c == null)
            return IlvMapLinearSegment.Crossings(start, end, position);
        double r = c[2], a0 = c[3], dir = c[4];
        // Cutting at the top (pi / 2) and the bottom (-pi / 2) of the circle leaves pieces on
        // which y only grows or only falls, and x stays in one half of the circle.
        double[] u = Passes(a0, dir, c[5], Math.PI / 2, -Math.PI / 2);
        double dy = position.y - c[1];
        int n = 0;
        for (int i = 1; i < u.length; i++) {
            // The outer piece ends take the exact start and end coordinates instead of recomputed
            // sines, so the strictly-above test agrees with neighbouring segments at shared
            // vertices.
            double y0 = i == 1 ? start.y : c[1] + r * Math.sin(a0 + dir * u[i - 1]);
            double y1 = i == u.length - 1 ? end.y : c[1] + r * Math.sin(a0 + dir * u[i]);
            if ((y0 > position.y) == (y1 > position.y))
                continue;
            // The sign of the cosine at the middle of the piece picks the right (+1) or left (-1)
            // root at height position.y. The max keeps rounding near the top or bottom from giving
            // a negative square root. Example: center (0, 0), r = 1, arc from (1, 0) through (0,
            // 1) to (-1, 0), position (0, 0.5): the first piece crosses at x = 0.866 > 0 and
            // counts, the second crosses at -0.866 and does not, giving 1.
            double side = Math.signum(Math.cos(a0 + dir * (u[i - 1] + u[i]) / 2));
            double x = c[0] + side * Math.sqrt(Math.max(0, r * r - dy * dy));
            if (x > position.x)
                n++;
        }
        return n;
    }

    /**
     * Returns the bounds of the arc itself, which may go beyond its three points.
     */
    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Double();
        // The ends always belong to the box, and for aligned points this is the whole result.
        r.setFrameFromDiagonal(start.x, start.y, end.x, end.y);
        double[] c = circle();
        if (c != null)
            AddExtremes(r, c[0], c[1], c[2], c[2], c[3], c[4], c[5]);
        return r;
    }

    /**
     * Adds to r the points of the ellipse arc of center (x, y) and radii (a, b), starting at
     * parametric angle a0, turning in direction dir over sweep, where x or y is extreme.
     */
    static void AddExtremes(Rectangle2D r, double x, double y, double a, double b,
                            double a0, double dir, double sweep) {
        // On an axis-aligned ellipse, x or y is extreme at parametric angles 0, pi / 2, pi and -pi
        // / 2. The first and last entries of u are the arc's ends, which are already in r, so only
        // the entries between them are added.
        double[] u = Passes(a0, dir, sweep, 0, Math.PI / 2, Math.PI, -Math.PI / 2);
        for (int i = 1; i < u.length - 1; i++) {
            double t = a0 + dir * u[i];
            r.add(x + a * Math.cos(t), y + b * Math.sin(t));
        }
    }
}
