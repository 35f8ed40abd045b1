/*
 * Stores its points in a private IlvMapLineString and forwards every call to it. It therefore
 * shares that class's growth, index checks and bounds, including the empty rectangle at (0, 0)
 * when there are no points.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

import java.awt.geom.Rectangle2D;

/**
 * A set of points.
 */
public class IlvMapMultiPoint extends IlvMapGeometry implements IlvMapMultiPointInterface {

    /**
     * Created with the empty constructor, this line string never borrows an array, so added points
     * go into its own storage.
     */
    private final IlvMapLineString points = new IlvMapLineString();

    /**
     * Creates an empty multi-point.
     */
    public IlvMapMultiPoint() {
    }

    @Override
    public int getPointCount() {
        return points.getPointCount();
    }

    @Override
    public IlvCoordinate getPoint(int index) {
        return points.getPoint(index);
    }

    @Override
    public void addPoint(IlvCoordinate point) {
        points.addPoint(point);
    }

    @Override
    public void removeAll() {
        points.removeAll();
    }

    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        return points.getBounds(r);
    }
}
