package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

/**
 * A geometry made of a list of points.
 */
public interface IlvMapMultiPointInterface {

    /**
     * Returns the number of points.
     */
    int getPointCount();

    /**
     * Returns the point at the given index (not a copy).
     */
    IlvCoordinate getPoint(int index);

    /**
     * Appends a point. The coordinate is kept, not copied.
     */
    void addPoint(IlvCoordinate point);

    /**
     * Removes all the points.
     */
    void removeAll();
}
