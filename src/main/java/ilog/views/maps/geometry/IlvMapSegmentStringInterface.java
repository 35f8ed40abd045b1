package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

/**
 * A chain of segments that can bound an area.
 */
public interface IlvMapSegmentStringInterface {

    /**
     * Returns how many times the horizontal half-line that starts at <code>position</code>
     * and runs toward increasing x crosses this chain.
     */
    int getHorizontalIntersectionCount(IlvCoordinate position);
}
