/*
 * Samples arcs and ellipses in curve coordinates, one point every STEP radians, and sends each
 * sample through toView and lineTo, so every part ends up as a plain point list. The open graphic
 * is a polyline of the first part, and the closed graphic is a graphic path of all the closed
 * rings.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvPointArray;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.geometry.IlvMapEllipse;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

/**
 * A curve parser that turns arcs and ellipses into points (one every {@link #STEP} radians,
 * taken before the transformation), and makes polylines and graphic paths.
 */
class IlvMapCurveParser1 extends IlvMapCurveParser {

    IlvMapCurveParser1(IlvCoordinateTransformation transformation) {
        super(transformation);
    }

    @Override
    void arcTo(IlvCoordinate start, IlvCoordinate middle, IlvCoordinate end)
        throws IlvCoordinateTransformationException {
        // The circle is fitted before the transformation, so the sampled arc is circular in curve
        // coordinates, not necessarily in the view.
        double[] c = Circle(start.x, start.y, middle.x, middle.y, end.x, end.y);
        lineTo(toView(start));
        if (c != null) {
            // Aligned points leave c null, and the arc becomes the straight segment from start to
            // end. A half circle (sweep pi) gives n = 36, hence 35 inner points 5 degrees apart.
            int n = Steps(c[4]);
            // i runs from 1 to n - 1 because the exact start and end are added on their own, so
            // the ends carry no rounding from cos and sin.
            for (int i = 1; i < n; i++) {
                double t = c[3] + c[4] * i / n;
                lineTo(toView(new IlvCoordinate(c[0] + c[2] * Math.cos(t),
                                                c[1] + c[2] * Math.sin(t))));
            }
        }
        lineTo(toView(end));
    }

    @Override
    void ellipse(IlvMapEllipse e) throws IlvCoordinateTransformationException {
        IlvCoordinate center = e.getCenter();
        double start = Math.toRadians(e.getStartAngle());
        double sweep = Math.toRadians(e.getSweepAngle());
        // A sweep of zero stands for the whole ellipse.
        if (sweep == 0) {
            sweep = 2 * Math.PI;
        }
        int n = Steps(sweep);
        // i goes up to n inclusive, so n + 1 points are added and a full ellipse comes back to its
        // start angle. The ellipse is aligned with the curve axes, since only the two radii shape
        // it.
        for (int i = 0; i <= n; i++) {
            double t = start + sweep * i / n;
            lineTo(toView(new IlvCoordinate(center.x + e.getRadiusX() * Math.cos(t),
                                            center.y + e.getRadiusY() * Math.sin(t))));
        }
    }

    @Override
    IlvGraphic makeOpenGraphic(IlvMapLineRenderingStyle style) {
        return createGraphic(style, getLine());
    }

    @Override
    IlvGraphic makeClosedGraphic(IlvMapAreaRenderingStyle style) {
        return createClosedGraphic(style, getRings());
    }

    /**
     * Makes the graphic of an open line: a polyline.
     */
    IlvGraphic createGraphic(IlvMapLineRenderingStyle style, IlvPoint[] points) {
        // The style is not used here; only the points shape the polyline.
        return new IlvPolyline(points);
    }

    /**
     * Makes the graphic of an area from its rings: a graphic path.
     */
    IlvGraphic createClosedGraphic(IlvMapAreaRenderingStyle style, IlvPointArray[] rings) {
        // The style is not used here either; the rings come from getRings, already closed.
        return new IlvGraphicPath(rings, false);
    }
}
