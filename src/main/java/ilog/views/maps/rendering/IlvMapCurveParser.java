/*
 * Collects the view points of map curves into parts, a list of point lists that a subclass turns
 * into one graphic. appendCurve walks a curve recursively: a multi-curve opens a new part for each
 * member, a curve string feeds its segments into the current part, and straight pieces go point by
 * point through toView and lineTo. Arcs and ellipses are handed to the subclass's arcTo and
 * ellipse. The parts build up across calls until reset, so reset must come before parsing another
 * curve, or its points join the earlier ones. Circle, Turn and Steps are shared helpers for
 * sampling arcs.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvPointArray;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.geometry.IlvMapArcSegment;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapCurveString;
import ilog.views.maps.geometry.IlvMapEllipse;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapLinearSegment;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.util.ArrayList;

/**
 * Turns map curves into view coordinates, part by part: the lines of a curve, or the rings
 * of an area. Each curve appended with {@link #appendCurve(IlvMapCurve)} continues the current
 * part; the curves of a multi-curve each start a part of their own. The parsed parts are then
 * made into a graphic by a subclass.
 */
abstract class IlvMapCurveParser {

    /**
     * The angle, in radians, between the points taken along arcs and ellipses.
     */
    static final double STEP = Math.PI / 36;

    /**
     * Used by toView for every point; setCoordinateTransformation can swap it between curves.
     */
    private IlvCoordinateTransformation transformation;

    /**
     * One point list per part, and the last list is the current one that lineTo extends; with no
     * list at all, lineTo opens one itself.
     */
    private final ArrayList<ArrayList<IlvPoint>> parts = new ArrayList<ArrayList<IlvPoint>>();

    IlvMapCurveParser(IlvCoordinateTransformation transformation) {
        this.transformation = transformation;
    }

    /**
     * Sets the transformation from the curves' coordinate system to the view's.
     */
    void setCoordinateTransformation(IlvCoordinateTransformation transformation) {
        this.transformation = transformation;
    }


    /**
     * Returns the transformation from the curves' coordinate system to the view's.
     */
    IlvCoordinateTransformation getCoordinateTransformation() {
        return transformation;
    }


    /**
     * Forgets the parsed parts.
     */
    void reset() {
        parts.clear();
    }

    /**
     * Starts a new part.
     */
    void newPart() {
        parts.add(new ArrayList<IlvPoint>());
    }

    /**
     * Appends a curve to the current part (a multi-curve, one part per curve).
     * @exception IlvCoordinateTransformationException If a point cannot be transformed.
     */
    void appendCurve(IlvMapCurve curve) throws IlvCoordinateTransformationException {
        // Curve types not tested below are skipped without error and add no points.
        if (curve instanceof IlvMapMultiCurve) {
            IlvMapMultiCurve multi = (IlvMapMultiCurve) curve;
            for (int i = 0; i < multi.getCardinal(); i++) {
                // Each member opens its own part, so a multi-curve gives one line or ring per
                // member.
                newPart();
                appendCurve(multi.getCurve(i));
            }
        } else if (curve instanceof IlvMapCurveString) {
            IlvMapCurveString string = (IlvMapCurveString) curve;
            for (int i = 0; i < string.getSegmentCount(); i++) {
                // Segments share the current part; a segment starting where the previous one ended
                // adds no duplicate point, since lineTo drops it.
                appendCurve((IlvMapCurve) string.getSegment(i));
            }
        } else if (curve instanceof IlvMapLineString) {
            IlvMapLineString line = (IlvMapLineString) curve;
            for (int i = 0; i < line.getPointCount(); i++) {
                lineTo(toView(line.getPoint(i)));
            }
        } else if (curve instanceof IlvMapLinearSegment) {
            // Both ends are added, and lineTo drops the start when it equals the previous
            // segment's end.
            lineTo(toView(((IlvMapLinearSegment) curve).getStartPoint()));
            lineTo(toView(((IlvMapLinearSegment) curve).getEndPoint()));
        } else if (curve instanceof IlvMapArcSegment) {
            IlvMapArcSegment arc = (IlvMapArcSegment) curve;
            // The three points are passed untransformed, so each subclass chooses whether to fit
            // the arc before or after toView.
            arcTo(arc.getStartPoint(), arc.getIntermediatePoint(), arc.getEndPoint());
        } else if (curve instanceof IlvMapEllipse) {
            ellipse((IlvMapEllipse) curve);
        }
    }

    /**
     * Appends a view point to the current part, unless it repeats the last one.
     */
    void lineTo(IlvPoint p) {
        if (parts.isEmpty()) {
            newPart();
        }
        ArrayList<IlvPoint> part = parts.get(parts.size() - 1);
        // Only consecutive repeats are dropped; a point equal to an earlier, non-adjacent one,
        // such as a closing point, is kept.
        if (part.isEmpty() || !part.get(part.size() - 1).equals(p)) {
            part.add(p);
        }
    }

    /**
     * Appends the circular arc from start through middle to end (curve coordinates).
     */
    abstract void arcTo(IlvCoordinate start, IlvCoordinate middle, IlvCoordinate end)
        throws IlvCoordinateTransformationException;

    /**
     * Appends an ellipse or an arc of it.
     */
    abstract void ellipse(IlvMapEllipse ellipse) throws IlvCoordinateTransformationException;

    /**
     * Makes the graphic of the first part, taken as an open line.
     */
    abstract IlvGraphic makeOpenGraphic(IlvMapLineRenderingStyle style);

    /**
     * Makes the graphic of the parts, taken as the rings of one area.
     */
    abstract IlvGraphic makeClosedGraphic(IlvMapAreaRenderingStyle style);

    /**
     * Returns the points of the first part.
     */
    IlvPoint[] getLine() {
        // Only the first part is returned; with no part at all the result is an empty array, not
        // null.
        return parts.isEmpty() ? new IlvPoint[0] : parts.get(0).toArray(new IlvPoint[0]);
    }

    /**
     * Returns the non-empty parts, each ending on its first point.
     */
    IlvPointArray[] getRings() {
        ArrayList<IlvPointArray> rings = new ArrayList<IlvPointArray>();
        for (ArrayList<IlvPoint> part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            // Closing changes the stored part, so a second call finds it already closed and adds
            // nothing more; a copy of the first point is added, not the same object.
            if (!part.get(0).equals(part.get(part.size() - 1))) {
                part.add(new IlvPoint(part.get(0)));
            }
            rings.add(new IlvPointArray(part.toArray(new IlvPoint[0]), false));
        }
        return rings.toArray(new IlvPointArray[0]);
    }

    /**
     * Returns the view point of a coordinate.
     */
    IlvPoint toView(IlvCoordinate c) throws IlvCoordinateTransformationException {
        IlvPoint p = new IlvPoint();
        // ToViews writes the result into p, which starts empty, and p is returned.
        IlvProjectionUtil.ToViews(transformation, c, p);
        return p;
    }

    /**
     * Returns the circle through three points as {center x, center y, radius, angle of the
     * first point, signed sweep to the last point through the middle one} (radians, angles
     * counterclockwise from the x axis), or <code>null</code> when the points are aligned.
     */
    static double[] Circle(double x0, double y0, double x1, double y1, double x2, double y2) {
        // Everything is computed relative to the first point: b and c are the other two points
        // minus it. d is twice the cross product of b and c, zero exactly when the three points
        // are aligned, and NaN when non-finite input spoils it.
        double bx = x1 - x0, by = y1 - y0, cx = x2 - x0, cy = y2 - y0;
        double d = 2 * (bx * cy - by * cx);
        if (d == 0 || Double.isNaN(d)) {
            return null;
        }
        double b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
        // u is the offset from the first point to the circle's center. Example: (1,0), (0,1),
        // (-1,0) give b = (-1,1), c = (-2,0), d = 4 and u = (-1,0), hence center (0,0) and radius
        // 1.
        double ux = (cy * b2 - by * c2) / d, uy = (bx * c2 - cx * b2) / d;
        // The first point lies at -u from the center, hence the negated arguments; in the example
        // a0 = atan2(0, 1) = 0.
        double a0 = Math.atan2(-uy, -ux);
        // The end's angle from the center, minus a0 and brought into [0, 2 pi), is the
        // counterclockwise sweep; in the example the end is at pi, so the sweep is pi.
        double sweep = Turn(Math.atan2(y2 - y0 - uy, x2 - x0 - ux) - a0);
        // If the middle point comes after the end going counterclockwise, it is not on that side,
        // so the arc runs clockwise and the sweep turns negative. With middle (0,-1) instead, the
        // middle sits at 3 pi/2 > pi and the sweep becomes -pi.
        if (Turn(Math.atan2(y1 - y0 - uy, x1 - x0 - ux) - a0) > sweep) {
            sweep -= 2 * Math.PI;
        }
        return new double[] {x0 + ux, y0 + uy, Math.hypot(ux, uy), a0, sweep};
    }

    /**
     * Returns the angle brought into [0, 2 pi).
     */
    static double Turn(double a) {
        // Java's % keeps the sign of the dividend, so -pi/2 stays -pi/2 here and the next line
        // lifts it to 3 pi/2.
        a %= 2 * Math.PI;
        return a < 0 ? a + 2 * Math.PI : a;
    }

    /**
     * Returns the number of steps along a sweep.
     */
    static int Steps(double sweep) {
        // The tolerance keeps a sweep of a whole number of steps from getting one more.
        return Math.max(2, (int) Math.ceil(Math.abs(sweep) / STEP - 1e-9));
    }
}
