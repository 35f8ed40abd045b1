package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

/**
 * The root class of curve geometry.
 */

public abstract class IlvMapSegmentString extends IlvMapCurve
    implements IlvMapSegment, IlvMapSegmentStringInterface {

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    IlvMapSegmentString() {}

    /**
     * Returns the horizontal intersection count, used for edge-crossing tests.
     * @param position the point to start calculating
     * @return the intersection count
     */

    public abstract int getHorizontalIntersectionCount(IlvCoordinate position);

    public abstract IlvCoordinate getStartPoint();

    public abstract IlvCoordinate getEndPoint();

    public abstract void removeAll();
}
