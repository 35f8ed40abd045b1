/*
 * Tests points against the full ellipse in coordinates scaled by the radii, and reports the full
 * ellipse box as bounds. Both ignore the arc angles.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;

/**
 * The area enclosed by a whole ellipse.
 */
public class IlvMapEllipseRing extends IlvMapArea {

    private final IlvMapEllipse ellipse;

    /**
     * Creates the ring of an ellipse; the start and end angles of the ellipse are not used.
     */
    public IlvMapEllipseRing(IlvMapEllipse ellipse) {
        this.ellipse = ellipse;
    }

    /**
     * Tells whether the point is inside the ellipse or on it.
     */
    @Override
    public boolean contains(IlvCoordinate point) {
        // A point is inside when its scaled offsets fall on or within the unit circle. Example:
        // radii 2 and 1 at (0, 0) and point (1, 0.5) give u = v = 0.5 and 0.5 <= 1. A zero radius
        // makes the division infinite or NaN, and then the test is false.
        double u = (point.x - ellipse.x) / ellipse.a, v = (point.y - ellipse.y) / ellipse.b;
        return u * u + v * v <= 1;
    }

    /**
     * Returns the ellipse.
     */
    @Override
    public IlvMapCurve getOutline() {
        return ellipse;
    }

    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Double();
        r.setFrame(ellipse.x - ellipse.a, ellipse.y - ellipse.b, 2 * ellipse.a, 2 * ellipse.b);
        return r;
    }
}
