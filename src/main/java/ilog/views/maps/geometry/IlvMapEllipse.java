/*
 * Stores an axis-aligned ellipse arc as a center, radii, a start angle and a sweep, with the
 * angles held in radians and converted to degrees only in the constructor and the angle getters.
 * The bounds use IlvMapArcSegment's helpers to add the axis extremes the arc passes.
 * IlvMapEllipseRing reads the package fields x, y, a and b directly.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;

/**
 * An ellipse with axes parallel to x and y, or an arc of it.
 */
public class IlvMapEllipse extends IlvMapCurve {

    // center and radii
    final double x, y, a, b;
    // start angle and sweep, in radians; a zero sweep is the whole ellipse
    private final double start, sweep;

    /**
     * Creates an ellipse arc.
     * @param corner1 A corner of the rectangle bounding the whole ellipse.
     * @param corner2 The opposite corner.
     * @param startAngle The angle, in degrees, at which the arc starts.
     * @param endAngle The angle, in degrees, at which the arc ends. The arc runs
     *        counterclockwise; equal angles give the whole ellipse. An angle t is the point
     *        (x + a cos t, y + b sin t) of the ellipse of center (x, y) and radii a, b.
     */
    public IlvMapEllipse(IlvCoordinate corner1, IlvCoordinate corner2,
                         double startAngle, double endAngle) {
        x = (corner1.x + corner2.x) / 2;
        y = (corner1.y + corner2.y) / 2;
        // The radii are half the corner extents, so the corners may be given in any order and the
        // radii are never negative.
        a = Math.abs(corner1.x - corner2.x) / 2;
        b = Math.abs(corner1.y - corner2.y) / 2;
        start = Math.toRadians(startAngle);
        // Angle brings the difference into [0, 2 pi), so the arc always runs counterclockwise from
        // the start. Equal angles, or angles 360 degrees apart, give 0, which means the whole
        // ellipse. Example: 350 to 10 degrees gives a 20 degree sweep across 0.
        sweep = IlvMapArcSegment.Angle(Math.toRadians(endAngle) - start);
    }

    /**
     * Returns the center.
     */
    public IlvCoordinate getCenter() {
        return new IlvCoordinate(x, y);
    }

    /**
     * Returns the radius along x.
     */
    public double getRadiusX() {
        return a;
    }

    /**
     * Returns the radius along y.
     */
    public double getRadiusY() {
        return b;
    }

    /**
     * Returns the angle, in degrees, at which the arc starts.
     */
    public double getStartAngle() {
        // The start is returned as given, not brought into [0, 360).
        return Math.toDegrees(start);
    }

    /**
     * Returns the angle, in degrees, swept counterclockwise by the arc; 0 for the whole
     * ellipse.
     */
    public double getSweepAngle() {
        return Math.toDegrees(sweep);
    }

    /**
     * Returns the bounds of the arc (of the whole ellipse when it is whole).
     */
    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Double();
        if (sweep == 0) {
            r.setFrame(x - a, y - b, 2 * a, 2 * b);
        } else {
            // Example: start 0 and end 90 degrees, center (0, 0) and radii 2 and 1 give the
            // diagonal from (2, 0) to (0, 1). No axis angle lies strictly inside the sweep, so
            // AddExtremes adds no point outside that box.
            double e = start + sweep;
            r.setFrameFromDiagonal(x + a * Math.cos(start), y + b * Math.sin(start),
                                   x + a * Math.cos(e), y + b * Math.sin(e));
            IlvMapArcSegment.AddExtremes(r, x, y, a, b, start, 1, sweep);
        }
        return r;
    }
}
