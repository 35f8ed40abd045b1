/*
 * Builds one Java2D GeneralPath for each part, next to the base class's point parts, so that arcs
 * and ellipses stay true Arc2D curves instead of sampled points. reset, newPart and lineTo are
 * overridden to keep the paths and parts in step, and the curved flag records whether any arc went
 * into a path. Open lines are always made from the first path. Areas come from the point rings
 * while nothing is curved, otherwise from one even-odd path of all non-empty paths.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvPointArray;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.geometry.IlvMapEllipse;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

/**
 * A curve parser that keeps arcs and ellipses as true arcs of a Java2D path: an arc is the
 * circular arc through its three transformed points, an ellipse is the ellipse through its
 * transformed center and axis ends. Areas without arcs are made from their rings.
 */
class IlvMapCurveParser2 extends IlvMapCurveParser {

    /**
     * One path per part, index for index with the base class's parts: reset clears both lists and
     * newPart adds to both.
     */
    private final ArrayList<GeneralPath> paths = new ArrayList<GeneralPath>();
    /**
     * Set once an arc or ellipse is appended and cleared only by reset; it decides how
     * makeClosedGraphic builds the area.
     */
    private boolean curved;

    IlvMapCurveParser2(IlvCoordinateTransformation transformation) {
        super(transformation);
    }

    @Override
    void reset() {
        super.reset();
        paths.clear();
        curved = false;
    }

    @Override
    void newPart() {
        super.newPart();
        paths.add(new GeneralPath());
    }

    private GeneralPath current() {
        if (paths.isEmpty()) {
            // newPart is overridden, so this also opens a base part and the two lists keep the
            // same size.
            newPart();
        }
        return paths.get(paths.size() - 1);
    }

    @Override
    void lineTo(IlvPoint p) {
        GeneralPath path = current();
        // A fresh path needs a moveTo before any lineTo, since Java2D rejects lineTo on a path
        // with no current point.
        if (path.getCurrentPoint() == null) {
            path.moveTo(p.x, p.y);
        } else {
            path.lineTo(p.x, p.y);
        }
        // The path takes every point, repeats included, while the base part still drops
        // consecutive repeats.
        super.lineTo(p);
    }

    @Override
    void arcTo(IlvCoordinate start, IlvCoordinate middle, IlvCoordinate end)
        throws IlvCoordinateTransformationException {
        // Unlike the sampling parser, this one transforms the three points first, so the arc is
        // circular in view coordinates.
        IlvPoint s = toView(start), m = toView(middle), e = toView(end);
        lineTo(s);
        double[] c = Circle(s.x, s.y, m.x, m.y, e.x, e.y);
        // Aligned view points give a straight segment to the end and no arc, and the curved flag
        // stays unchanged.
        if (c == null) {
            lineTo(e);
            return;
        }
        // Arc2D angles turn the other way round from those of the view's y-down axes.
        append(new Arc2D.Double(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2],
                                -Math.toDegrees(c[3]), -Math.toDegrees(c[4]), Arc2D.OPEN));
        // The end goes only into the base part: the path already ends at the arc's end, and the
        // overriding lineTo would add a segment to it.
        super.lineTo(e);
    }

    @Override
    void ellipse(IlvMapEllipse e) throws IlvCoordinateTransformationException {
        IlvCoordinate center = e.getCenter();
        IlvPoint c = toView(center);
        // Each radius is the view distance from the center to the transformed end of that axis, so
        // the ellipse stays aligned with the view axes whatever the transformation does to them.
        double rx = c.distance(toView(new IlvCoordinate(center.x + e.getRadiusX(), center.y)));
        double ry = c.distance(toView(new IlvCoordinate(center.x, center.y + e.getRadiusY())));
        // The angles stay in degrees, as Arc2D takes them; a sweep of 0 stands for the whole
        // ellipse, 360 degrees.
        double sweep = e.getSweepAngle() == 0 ? 360 : e.getSweepAngle();
        Arc2D arc = new Arc2D.Double(c.x - rx, c.y - ry, 2 * rx, 2 * ry,
                                     e.getStartAngle(), sweep, Arc2D.OPEN);
        // The start point goes through lineTo, so that it joins the part.
        lineTo(new IlvPoint((float) arc.getStartPoint().getX(), (float) arc.getStartPoint().getY()));
        // The path's last point is now the ellipse's start point, so connecting the arc to it adds
        // at most a tiny line.
        append(arc);
        // As with an arc, the end point goes only into the base part.
        super.lineTo(new IlvPoint((float) arc.getEndPoint().getX(), (float) arc.getEndPoint().getY()));
    }

    private void append(Arc2D arc) {
        // With connect set to true, the arc's opening moveTo becomes a lineTo from the current
        // point, so the arc stays in the current subpath.
        current().append(arc, true);
        curved = true;
    }

    @Override
    IlvGraphic makeOpenGraphic(IlvMapLineRenderingStyle style) {
        // With no part at all, the open graphic is an empty path.
        return createGraphic(paths.isEmpty() ? new GeneralPath() : paths.get(0), style);
    }

    /**
     * Makes an area from its rings when none has arcs, otherwise from one even-odd path of
     * all its closed parts: {@link #createSingleRingGraphic} for a single
     * ring, {@link #createMultiRingGraphic} for several.
     */
    @Override
    IlvGraphic makeClosedGraphic(IlvMapAreaRenderingStyle style) {
        if (!curved) {
            return createClosedGraphic(style, getRings());
        }
        // With even-odd filling, a ring lying inside another ring becomes a hole.
        GeneralPath area = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        int rings = 0;
        for (GeneralPath path : paths) {
            // Paths without a point are skipped and not counted.
            if (path.getCurrentPoint() != null) {
                // Appending without connecting keeps each part a subpath of its own, which
                // closePath then closes.
                area.append(path, false);
                area.closePath();
                rings++;
            }
        }
        // Zero non-empty paths also go to createMultiRingGraphic.
        return rings == 1 ? createSingleRingGraphic(area, style)
            : createMultiRingGraphic(area, style);
    }

    /**
     * Makes the graphic of an open line.
     */
    IlvGraphic createGraphic(GeneralPath path, IlvMapLineRenderingStyle style) {
        // The style is not used by this or the other create methods of this class.
        return new IlvGeneralPath(path);
    }

    /**
     * Makes the graphic of an area of several rings (holes or pieces) with arcs.
     */
    IlvGraphic createMultiRingGraphic(GeneralPath path, IlvMapAreaRenderingStyle style) {
        return new IlvGeneralPath(path);
    }

    /**
     * Makes the graphic of an area of one ring with arcs.
     */
    IlvGraphic createSingleRingGraphic(GeneralPath path, IlvMapAreaRenderingStyle style) {
        return new IlvGeneralPath(path);
    }

    /**
     * Makes the graphic of an area without arcs from its rings.
     */
    IlvGraphic createClosedGraphic(IlvMapAreaRenderingStyle style, IlvPointArray[] rings) {
        return new IlvGraphicPath(rings, false);
    }
}
