package ilog.views.maps.rendering;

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
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import org.junit.Test;

/**
 * Job 5: paths densified along great circles.
 */
public class IlvGeodeticPathTest {

    /** A manager point (x = longitude, y = -latitude, radians) from degrees. */
    static IlvPoint p(double lon, double lat) {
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
        double radius = 6370997; // the sphere of geographic systems
        assertEquals(0.623585 * radius, computation.getDistance(), 4);
        assertEquals(66, Math.toDegrees(computation.getBearing()), 0.5);
        // One point every 10 km: 397 between the ends.
        assertEquals(1, path.length);
        IlvPoint[] points = path[0].getPoints();
        assertEquals(399, points.length);
        assertEquals(lax, points[0]);
        assertEquals(jfk, points[398]);
        double k = 0.0290888 * radius / 10000;
        IlvPoint a = points[(int) k], b = points[(int) k + 1];
        double f = k - (int) k;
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
        IlvGraphicSet set = (IlvGraphicSet) new IlvMapCurveRenderer(true).makeGraphic(
            feature, IlvCoordinateTransformation.CreateTransformation(
                IlvGeographicCoordinateSystem.KERNEL, IlvGeographicCoordinateSystem.KERNEL));
        assertEquals(2, set.getCardinal());
        IlvPoint[] east = ((IlvMapPolyline) set.getObject(0)).getPoints();
        IlvPoint[] west = ((IlvMapPolyline) set.getObject(1)).getPoints();
        assertEquals(Math.PI, east[east.length - 1].x, 1e-5);
        assertEquals(-Math.PI, west[0].x, 1e-5);
        assertTrue(west[1].x > west[0].x);
        assertEquals(Math.toRadians(-170), west[west.length - 1].x, 1e-6);
    }
}
