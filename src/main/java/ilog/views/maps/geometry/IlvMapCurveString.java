/*
 * Joins segment strings end to end and answers the curve queries by combining the segments. The
 * start and end come from the first and last segment, and the crossing count is the sum of each
 * segment's count. The bounds are the union computed by IlvMapGeometryCollection.Union.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A curve made of segments (straight segments, arcs...) joined end to end.
 */
public class IlvMapCurveString extends IlvMapSegmentString {

    private final ArrayList<IlvMapSegmentString> segments =
        new ArrayList<IlvMapSegmentString>();

    /**
     * Creates an empty curve string.
     */
    public IlvMapCurveString() {
    }

    /**
     * Appends a segment. It should start where the last segment ends.
     */
    public void joinSegment(IlvMapSegmentString segment) {
        // Continuity is not checked; the segment is kept as given.
        segments.add(segment);
    }

    /**
     * Returns the number of segments.
     */
    public int getSegmentCount() {
        return segments.size();
    }

    /**
     * Returns the segment at the given index.
     */
    public IlvMapSegment getSegment(int index) {
        return segments.get(index);
    }

    /**
     * Returns the start of the first segment, or <code>null</code> if there is none.
     */
    @Override
    public IlvCoordinate getStartPoint() {
        return segments.isEmpty() ? null : segments.get(0).getStartPoint();
    }

    /**
     * Returns the end of the last segment, or <code>null</code> if there is none.
     */
    @Override
    public IlvCoordinate getEndPoint() {
        return segments.isEmpty() ? null : segments.get(segments.size() - 1).getEndPoint();
    }

    @Override
    public void removeAll() {
        segments.clear();
    }

    @Override
    public int getHorizontalIntersectionCount(IlvCoordinate position) {
        int n = 0;
        // Summing works at joints because each segment counts an end point only when it lies
        // strictly above the position, so a crossing at a shared end point is counted by one
        // segment only.
        for (IlvMapSegmentString s : segments)
            n += s.getHorizontalIntersectionCount(position);
        return n;
    }

    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        // An empty string gives an empty rectangle at (0, 0).
        return IlvMapGeometryCollection.Union(r, segments);
    }
}
