/*
 * Keeps a list of coordinates as the window [offset, offset + count) of an array. At first this
 * may be the caller's array, which is then only read. The first change that writes moves the
 * points through own into an array of the line string's own, and later growth doubles the
 * capacity. The crossing count walks consecutive pairs with IlvMapLinearSegment.Crossings and
 * leaves the closing segment to IlvMapSegmentRing; the bounds scan the window.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;

/**
 * A curve made of straight lines joining a list of points.
 * The coordinates are kept, not copied.
 */
public class IlvMapLineString extends IlvMapSegmentString
    implements IlvMapMultiPointInterface {

    private IlvCoordinate[] points;
    /**
     * offset can be nonzero only while the array is borrowed, since own and removeAll reset it to
     * 0.
     */
    private int offset;
    private int count;
    // true while points is the caller's array, which must not be written to.
    private boolean borrowed;

    /**
     * Creates an empty line string.
     */
    public IlvMapLineString() {
        points = new IlvCoordinate[8];
    }

    /**
     * Creates a line string that starts at the given point.
     */
    public IlvMapLineString(IlvCoordinate start) {
        this();
        addPoint(start);
    }

    /**
     * Creates a line string on a part of an array. The array is shared, not copied, until
     * points are added.
     * @param offset The index of the first point in <code>points</code>.
     * @param count The number of points.
     * @param points The array.
     */
    public IlvMapLineString(int offset, int count, IlvCoordinate[] points) {
        this.points = points;
        this.offset = offset;
        this.count = count;
        borrowed = true;
    }

    @Override
    public int getPointCount() {
        return count;
    }

    @Override
    public IlvCoordinate getPoint(int index) {
        // The check is against count, not the array length, so entries of a shared array outside
        // the window stay out of reach.
        if (index < 0 || index >= count)
            throw new IndexOutOfBoundsException("Point index " + index + ", count " + count);
        return points[offset + index];
    }

    @Override
    public void addPoint(IlvCoordinate point) {
        // Copies when the array is borrowed, so the caller's array is never written, or when the
        // window reaches the end of the array. The new capacity is max(8, 2 * count), always more
        // than count: for example, 8 points in a full array move to an array of 16.
        if (borrowed || offset + count == points.length)
            own(Math.max(8, 2 * count));
        points[offset + count++] = point;
    }

    // Moves the points to an array of this line string.
    private void own(int capacity) {
        IlvCoordinate[] a = new IlvCoordinate[capacity];
        // Only the count points of the window are copied, to the start of the new array, so the
        // capacity must be at least count.
        System.arraycopy(points, offset, a, 0, count);
        points = a;
        offset = 0;
        borrowed = false;
    }

    /**
     * Sets the first point, or adds it if this line string is empty.
     */
    public void setStartPoint(IlvCoordinate point) {
        if (count == 0) {
            addPoint(point);
        } else {
            // A borrowed array is copied at its exact size before the write; the next addPoint
            // then finds it full and grows it.
            if (borrowed)
                own(count);
            points[offset] = point;
        }
    }

    /**
     * Appends a point: the line string continues with a straight line to it.
     */
    public void lineTo(IlvCoordinate point) {
        addPoint(point);
    }

    @Override
    public void removeAll() {
        // count is zeroed before own, so own copies nothing and the borrowed array is dropped for
        // a fresh array of 8.
        count = 0;
        if (borrowed)
            own(8);
        offset = 0;
    }

    /**
     * Returns the first point, or <code>null</code> if this line string is empty.
     */
    @Override
    public IlvCoordinate getStartPoint() {
        return count == 0 ? null : points[offset];
    }

    /**
     * Returns the last point, or <code>null</code> if this line string is empty.
     */
    @Override
    public IlvCoordinate getEndPoint() {
        return count == 0 ? null : points[offset + count - 1];
    }

    @Override
    public int getHorizontalIntersectionCount(IlvCoordinate position) {
        int n = 0;
        // Each pair of consecutive points is one straight segment; fewer than two points give 0.
        for (int i = 1; i < count; i++) {
            n += IlvMapLinearSegment.Crossings(points[offset + i - 1], points[offset + i],
                                               position);
        }
        return n;
    }

    /**
     * Returns the smallest rectangle holding the points; an empty line string gives an
     * empty rectangle at (0, 0).
     */
    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Double();
        if (count == 0) {
            r.setFrame(0, 0, 0, 0);
            return r;
        }
        // Starting from infinities lets the first point set all four extremes. Example: (1, 5) and
        // (3, 2) give the frame at (1, 2) with width 2 and height 3.
        double x0 = Double.POSITIVE_INFINITY, y0 = x0, x1 = -x0, y1 = -x0;
        for (int i = offset; i < offset + count; i++) {
            IlvCoordinate p = points[i];
            x0 = Math.min(x0, p.x);
            y0 = Math.min(y0, p.y);
            x1 = Math.max(x1, p.x);
            y1 = Math.max(y1, p.y);
        }
        r.setFrame(x0, y0, x1 - x0, y1 - y0);
        return r;
    }
}
