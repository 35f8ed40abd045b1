/*
 * Tests the map geometry classes by building line strings, curve strings, arcs, ellipses, rings, a
 * polygon with a hole and a text, and checking their contains and getBounds results. The helpers
 * c, ring and assertBounds shorten the construction of points and rings and compare bounds field
 * by field.
 */
package ilog.views.maps.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvRect;
import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

/**
 * Geometry rules: rings close themselves, holes are cut out, arcs bulge beyond their points.
 */
public class IlvMapGeometryTest {

    private static IlvCoordinate c(double x, double y) {
        return new IlvCoordinate(x, y);
    }

    /**
     * Takes a flat list of x, y pairs. An odd count makes xy[i + 1] throw
     * ArrayIndexOutOfBoundsException on the last pass.
     */
    private static IlvMapSegmentRing ring(double... xy) {
        IlvMapLineString s = new IlvMapLineString();
        for (int i = 0; i < xy.length; i += 2)
            s.addPoint(c(xy[i], xy[i + 1]));
        return new IlvMapSegmentRing(s);
    }

    /**
     * The tolerance of 1e-12 absorbs the rounding in the square roots used by the arc and ellipse
     * cases.
     */
    private static void assertBounds(double x, double y, double w, double h, Rectangle2D r) {
        assertEquals(x, r.getX(), 1e-12);
        assertEquals(y, r.getY(), 1e-12);
        assertEquals(w, r.getWidth(), 1e-12);
        assertEquals(h, r.getHeight(), 1e-12);
    }

    @Test
    public void polygonWithHoleFromOpenRings() {
        // 4x4 square with a 2x2 hole; neither ring repeats its first point.
        IlvMapPolygon p = new IlvMapPolygon(ring(0, 0, 4, 0, 4, 4, 0, 4));
        p.addInteriorRing(ring(1, 1, 3, 1, 3, 3, 1, 3));
        assertTrue(p.contains(c(0.5, 0.5)));
        assertFalse(p.contains(c(2, 2)));          // in the hole
        assertFalse(p.contains(c(-1, 2)));         // ray crosses the implied closing edge
        assertTrue(p.contains(c(0.5, 1)));         // ray runs along the hole's bottom edge
        assertBounds(0, 0, 4, 4, p.getBounds(null));
    }

    @Test
    public void arcsAndHalfDisc() {
        // Upper half of the unit circle, then its diameter back to the start.
        IlvMapCurveString s = new IlvMapCurveString();
        s.joinSegment(new IlvMapArcSegment(c(1, 0), c(0, 1), c(-1, 0)));
        s.joinSegment(new IlvMapLinearSegment(c(-1, 0), c(1, 0)));
        IlvMapSegmentRing halfDisc = new IlvMapSegmentRing(s);
        // The box reaches y = 1 only through the arc's top point, while the diameter holds the
        // box's bottom at y = 0.
        assertBounds(-1, 0, 2, 1, halfDisc.getBounds(null));
        assertTrue(halfDisc.contains(c(0, 0.9)));
        // (0.9, 0.9) lies sqrt(1.62), about 1.27, from the centre, so it is beyond the radius of
        // 1.
        assertFalse(halfDisc.contains(c(0.9, 0.9)));  // inside the box, outside the circle
        assertFalse(halfDisc.contains(c(0, -0.1)));
        // Three quarters of the circle, clockwise from the top: x = 1 and y = -1 on the way.
        IlvMapArcSegment cw = new IlvMapArcSegment(c(0, 1), c(Math.sqrt(0.5), -Math.sqrt(0.5)),
                                                   c(-1, 0));
        // The three given points span only x -1..0.71 and y -0.71..1. The box reaches x = 1 and y
        // = -1 because the arc passes through those extremes between its points.
        assertBounds(-1, -1, 2, 2, cw.getBounds(null));
        // Ellipse of radii 2 and 1 from 45 to 135 degrees: passes its top at (0, 1).
        IlvMapEllipse e = new IlvMapEllipse(c(-2, -1), c(2, 1), 45, 135);
        // At 45 degrees the ellipse point is (2cos45, sin45) = (sqrt 2, sqrt 0.5), and at 135
        // degrees it is (-sqrt 2, sqrt 0.5). Passing through the top at y = 1 gives a box from
        // -sqrt 2 to sqrt 2 across and from sqrt 0.5 to 1 up.
        assertBounds(-Math.sqrt(2), Math.sqrt(0.5), 2 * Math.sqrt(2), 1 - Math.sqrt(0.5),
                     e.getBounds(null));
        // 1.9 squared over 4 is 0.9025, which is below 1, so the point is inside the full ellipse.
        assertTrue(new IlvMapEllipseRing(e).contains(c(1.9, 0)));
    }

    @Test
    public void textBoundsFromItsRectangle() {
        // A text placed by its rectangle, upper left corner (2, 5) as the text renderer reads it.
        IlvMapText t = new IlvMapText(new IlvRect(2, 5, 4, 3), "a");
        // y = 5 is the rectangle's upper edge and the height 3 runs downward, so the bounds start
        // at y = 2.
        assertBounds(2, 2, 4, 3, t.getBounds(null));
    }
}
