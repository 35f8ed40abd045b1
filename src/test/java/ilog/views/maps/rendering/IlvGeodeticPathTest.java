/*
 * Checks great-circle densification by IlvGeodeticPathComputation on the KERNEL sphere, and the
 * geodetic curve renderer. The helper p builds manager points in radians with y = −latitude. The
 * tests cover the distance and bearing of one open path with a known point along it, splitting at
 * the date line (x = ±π), converting a shape one sub-path at a time, and reassembling a ring that
 * the date line cuts. The last test checks that a renderer reused with a second transformation
 * matches a fresh renderer.
 */
package ilog.views.maps.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvPoint;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvPointArray;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.graphic.IlvGeodeticPathComputation;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Paths densified along great circles.
 */
public class IlvGeodeticPathTest {

    /** A manager point (x = longitude, y = -latitude, radians) from degrees. */
    static IlvPoint p(double lon, double lat) {
        // The points are kept in float, so end points are compared exactly against these same
        // float values.
        return new IlvPoint((float) Math.toRadians(lon), (float) -Math.toRadians(lat));
    }

    @Test
    public void densifiesAlongTheGreatCircle() {
        // Ed Williams' Aviation Formulary: LAX (33 57 N, 118 24 W) to JFK (40 38 N, 73 47 W) is
        // 0.623585 radians of great circle, starting on course 66 degrees; the point 100 nm
        // (0.0290888 radians) along that course is 34 37 N, 116 33 W.
        IlvGeodeticPathComputation computation =
            new IlvGeodeticPathComputation(IlvGeographicCoordinateSystem.KERNEL);
        IlvPoint lax = p(-(118 + 24 / 60.), 33 + 57 / 60.);
        IlvPoint jfk = p(-(73 + 47 / 60.), 40 + 38 / 60.);
        IlvPointArray[] path = computation.computeOpenPath(new IlvPoint[] {lax, jfk}, true);
        // The distance is in meters: 0.623585 · 6370997 ≈ 3.97e6 m, checked to within 4 m.
        double radius = 6370997; // the sphere of geographic systems
        assertEquals(0.623585 * radius, computation.getDistance(), 4);
        // getBearing is in radians, so it is converted and checked to within half a degree.
        assertEquals(66, Math.toDegrees(computation.getBearing()), 0.5);
        // One point every 10 km: 397 between the ends.
        assertEquals(1, path.length);
        IlvPoint[] points = path[0].getPoints();
        // 3.97e6 m in 10 km steps leaves 397 inner points, plus the two ends, which makes 399.
        assertEquals(399, points.length);
        assertEquals(lax, points[0]);
        assertEquals(jfk, points[398]);
        // k is the position of the 100 nm point in steps: 0.0290888 · 6370997 / 10000 ≈ 18.53. So
        // it lies between points 18 and 19, with f ≈ 0.53.
        double k = 0.0290888 * radius / 10000;
        IlvPoint a = points[(int) k], b = points[(int) k + 1];
        double f = k - (int) k;
        // Latitude is −y; the tolerance is one minute of arc.
        assertEquals(34 + 37 / 60., -Math.toDegrees(a.y + f * (b.y - a.y)), 1 / 60.);
        assertEquals(-(116 + 33 / 60.), Math.toDegrees(a.x + f * (b.x - a.x)), 1 / 60.);
    }

    @Test
    public void splitsCurvesAtTheDateLine() throws Exception {
        // Along the equator from 170 E to 170 W: two lines meeting the date line.
        IlvMapLineString line =
            new IlvMapLineString(new IlvCoordinate(Math.toRadians(170), 0));
        line.lineTo(new IlvCoordinate(Math.toRadians(-170), 0));
        IlvMapFeature feature = new IlvMapFeature();
        feature.setGeometry(line);
        // The transformation maps KERNEL to KERNEL, so the output stays in radians and can be
        // compared with ±π.
        IlvGraphicSet set = (IlvGraphicSet) new IlvMapCurveRenderer(true).makeGraphic(
            feature, IlvCoordinateTransformation.CreateTransformation(
                IlvGeographicCoordinateSystem.KERNEL, IlvGeographicCoordinateSystem.KERNEL));
        assertEquals(2, set.getCardinal());
        IlvPoint[] east = ((IlvMapPolyline) set.getObject(0)).getPoints();
        IlvPoint[] west = ((IlvMapPolyline) set.getObject(1)).getPoints();
        // The east piece ends on π, and the west piece starts on −π and moves east (x increasing)
        // to −170°.
        assertEquals(Math.PI, east[east.length - 1].x, 1e-5);
        assertEquals(-Math.PI, west[0].x, 1e-5);
        assertTrue(west[1].x > west[0].x);
        assertEquals(Math.toRadians(-170), west[west.length - 1].x, 1e-6);
    }

    @Test
    public void convertsAShapeSubPathBySubPath() {
        // Two triangles of sides under the 10 km step: nothing to densify, each vertex comes back
        // once, each triangle closes on its own start and no line joins the two.
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0, 0);
        gp.lineTo(0.001f, 0);
        gp.lineTo(0.001f, 0.001f);
        gp.closePath();
        gp.moveTo(0.002f, 0);
        gp.lineTo(0.003f, 0);
        gp.lineTo(0.003f, 0.001f);
        gp.closePath();
        GeneralPath path = new IlvGeodeticPathComputation(IlvGeographicCoordinateSystem.KERNEL)
            .computePath(gp, true);
        List<String> segments = new ArrayList<String>();
        float[] c = new float[6];
        // Any segment other than a move is listed as "L" with its first coordinate pair.
        for (PathIterator i = path.getPathIterator(null); !i.isDone(); i.next())
            segments.add((i.currentSegment(c) == PathIterator.SEG_MOVETO ? "M " : "L ")
                         + c[0] + " " + c[1]);
        assertArrayEquals(new String[] {"M 0.0 0.0", "L 0.0 0.0", "L 0.001 0.0", "L 0.001 0.001",
                                        "L 0.0 0.0", "M 0.002 0.0", "L 0.003 0.0",
                                        "L 0.003 0.001", "L 0.002 0.0"},
                          segments.toArray());
    }

    @Test
    public void rejoinsTheFirstRingCutAtTheDateLine() {
        // A ring from 170 E to 170 W, cut twice by the date line, and a second ring: the east
        // and west parts of the first, and the second.
        IlvGeodeticPathComputation computation =
            new IlvGeodeticPathComputation(IlvGeographicCoordinateSystem.KERNEL);
        // The first ring crosses 180° along both latitude 10 and latitude −10. The second ring is
        // a small triangle near the origin, away from the date line.
        IlvPointArray[] rings = {
            new IlvPointArray(new IlvPoint[] {p(170, 10), p(-170, 10), p(-170, -10),
                                              p(170, -10)}, false),
            new IlvPointArray(new IlvPoint[] {p(0, 0), p(1, 0), p(1, 1)}, false)};
        IlvPointArray[] parts = computation.computeClosedPath(rings, false);
        // The three parts are the east part of the first ring, its west part, and the second ring.
        assertEquals(3, parts.length);
        // 2.9 radians is about 166°, so every point of the first part lies on the eastern side,
        // between 170° and 180°.
        for (IlvPoint q : parts[0].getPoints())
            assertTrue(q.x > 2.9);
    }

    @Test
    public void followsTheTargetSystemOfEachTransformation() throws Exception {
        // One renderer draws the same curve in geographic coordinates, then in Mercator.
        IlvMapLineString line = new IlvMapLineString(new IlvCoordinate(0, 0));
        line.lineTo(new IlvCoordinate(Math.toRadians(10), Math.toRadians(10)));
        IlvMapFeature feature = new IlvMapFeature();
        feature.setGeometry(line);
        IlvCoordinateTransformation toMercator = IlvCoordinateTransformation.CreateTransformation(
            IlvGeographicCoordinateSystem.KERNEL,
            new IlvProjectedCoordinateSystem("Mercator", new IlvMercatorProjection()));
        IlvMapCurveRenderer renderer = new IlvMapCurveRenderer(true);
        // The graphic made here is thrown away; this call only leaves the renderer having worked
        // for a geographic target first.
        renderer.makeGraphic(feature, IlvCoordinateTransformation.CreateTransformation(
            IlvGeographicCoordinateSystem.KERNEL, IlvGeographicCoordinateSystem.KERNEL));
        IlvMapPolyline mercator = (IlvMapPolyline) renderer.makeGraphic(feature, toMercator);
        IlvMapPolyline fresh =
            (IlvMapPolyline) new IlvMapCurveRenderer(true).makeGraphic(feature, toMercator);
        // Matching a fresh renderer point for point shows that nothing kept from the first call
        // changes the Mercator result.
        assertArrayEquals(fresh.getPoints(), mercator.getPoints());
    }
}
