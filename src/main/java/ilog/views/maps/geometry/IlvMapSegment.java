package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

/**
 * A curve with a start point and an end point.
 */
public interface IlvMapSegment {

    /**
     * Returns the start point.
     */
    IlvCoordinate getStartPoint();

    /**
     * Returns the end point.
     */
    IlvCoordinate getEndPoint();
}
