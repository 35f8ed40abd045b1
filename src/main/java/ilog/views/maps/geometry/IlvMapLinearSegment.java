/*
 * Holds two end points and provides Crossings, the straight-segment crossing test that the line
 * string, the arc and the ring reuse to count crossings for point-in-ring tests.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;

/**
 * A straight segment between two points. The coordinates are kept, not copied.
 */
public class IlvMapLinearSegment extends IlvMapSegmentString {

    private IlvCoordinate start;
    private IlvCoordinate end;

    /**
     * Creates a segment.
     */
    public IlvMapLinearSegment(IlvCoordinate start, IlvCoordinate end) {
        this.start = start;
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
     * Removes both end points.
     */
    @Override
    public void removeAll() {
        start = null;
        end = null;
    }

    @Override
    public int getHorizontalIntersectionCount(IlvCoordinate position) {
        return Crossings(start, end, position);
    }

    /**
     * Returns 1 if the segment from a to b crosses the half-line that starts at p and runs
     * toward increasing x, else 0. An end point counts only when it lies strictly above p, so
     * a chain crossing the half-line at a shared vertex is counted once.
     */
    static int Crossings(IlvCoordinate a, IlvCoordinate b, IlvCoordinate p) {
        // Two ends on the same side, including a horizontal segment, cannot cross. Past this test
        // a.y and b.y differ, so the division below is by a nonzero value.
        if ((a.y > p.y) == (b.y > p.y))
            return 0;
        double x = a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y);
        // A point lying exactly on the segment gives x == p.x and is not counted. Example: a (0,
        // 0), b (4, 4), p (1, 2) give x = 2 > 1, so the result is 1.
        return x > p.x ? 1 : 0;
    }

    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Double();
        // Reads both end points without a null check.
        r.setFrameFromDiagonal(start.x, start.y, end.x, end.y);
        return r;
    }
}
