/*
 * Wraps a single coordinate, kept by reference, whose bounds are a rectangle of zero size at that
 * coordinate.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

import java.awt.geom.Rectangle2D;

/**
 * A point geometry.
 */
public class IlvMapPoint extends IlvMapGeometry {

    private IlvCoordinate point;

    /**
     * Creates a point at (0, 0).
     */
    public IlvMapPoint() {
        this(new IlvCoordinate());
    }

    /**
     * Creates a point. The coordinate is kept, not copied.
     */
    public IlvMapPoint(IlvCoordinate point) {
        this.point = point;
    }

    /**
     * Returns the coordinate of this point (not a copy).
     */
    public IlvCoordinate getPoint() {
        return point;
    }

    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Double();
        // With zero width and height the rectangle is still placed at the point, and Union, which
        // adds rectangles by their minimum and maximum, takes that position into account.
        r.setFrame(point.x, point.y, 0, 0);
        return r;
    }
}
