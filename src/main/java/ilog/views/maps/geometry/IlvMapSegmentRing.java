/*
 * Treats a segment string as a closed boundary and tests points with the even-odd rule. The count
 * is the string's own crossing count plus that of the closing segment from its end back to its
 * start.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;

/**
 * The area enclosed by a segment string. The string is closed by a straight line from its
 * end back to its start when they differ.
 */
public class IlvMapSegmentRing extends IlvMapArea {

    private final IlvMapSegmentString outline;

    /**
     * Creates a ring on an empty line string.
     */
    public IlvMapSegmentRing() {
        this(new IlvMapLineString());
    }

    /**
     * Creates a ring. The string is kept, not copied, so points added to it later belong to
     * the ring.
     */
    public IlvMapSegmentRing(IlvMapSegmentString outline) {
        this.outline = outline;
    }

    /**
     * Tells whether the point is inside the ring (even-odd rule).
     */
    @Override
    public boolean contains(IlvCoordinate point) {
        IlvCoordinate s = outline.getStartPoint();
        // An empty string encloses nothing.
        if (s == null)
            return false;
        // When the string is already closed, the closing segment has both ends at the same height
        // and adds 0. Example: (0, 0), (2, 0), (2, 2), (0, 2) and point (1, 1): only the edge at x
        // = 2 crosses, and the closing edge at x = 0 lies left of the point, so n = 1 and the
        // point is inside.
        int n = outline.getHorizontalIntersectionCount(point)
            + IlvMapLinearSegment.Crossings(outline.getEndPoint(), s, point);
        return n % 2 == 1;
    }

    /**
     * Returns the segment string of the ring.
     */
    @Override
    public IlvMapCurve getOutline() {
        return outline;
    }

    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        // The bounds are those of the string, since the closing segment joins two points already
        // inside them.
        return outline.getBounds(r);
    }
}
