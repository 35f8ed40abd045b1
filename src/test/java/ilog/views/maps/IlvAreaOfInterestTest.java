/*
 * JUnit tests for IlvAreaOfInterest on a Mercator view from IlvMapUtilTest. Two tests zoom a view
 * to an area and check where its projected corners land in view pixels: once plainly and with
 * aspect ratio kept, and once for a rotated area. A third test saves an area's thumbnail through
 * the areas-of-interest property and reads it back.
 */
package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Zooming a view to an area of interest, and keeping the area's thumbnail.
 */
public class IlvAreaOfInterestTest {

    // Longitude 0..10 E, latitude 0..10 N in WGS 84 / World Mercator (EPSG:3395), in manager
    // coordinates (y down): x 0..1113194.908, y -1111475.103..0.
    static final float TEN = (float)Math.toRadians(10);
    /**
     * The projected north-east corner of the TEN by TEN area, with y negated because manager y
     * points down.
     */
    static final IlvPoint NE = new IlvPoint(1113194.908, -1111475.103);

    /**
     * Copies the point first because the transformer's apply changes its argument in place.
     */
    static IlvPoint onView(IlvManagerView view, IlvPoint p) {
        IlvPoint q = new IlvPoint(p);
        view.getTransformer().apply(q);
        return q;
    }

    @Test
    public void zoomsTheViewToTheArea() {
        IlvManagerView view = IlvMapUtilTest.mercatorView();
        view.setSize(400, 200);
        // A rectangle from the origin, TEN radians wide and tall, with rotation 0 and no
        // thumbnail.
        IlvAreaOfInterest area = new IlvAreaOfInterest("A", new IlvRect(0, 0, TEN, TEN), 0, null);
        area.zoomTo(view);
        // The area fills the view: its north-east corner at the top right, south-west corner
        // (the origin) at the bottom left.
        assertEquals(400, onView(view, NE).x, 0.5);
        assertEquals(0, onView(view, NE).y, 0.5);
        assertEquals(200, onView(view, new IlvPoint(0, 0)).y, 0.5);

        // Keeping the aspect ratio, the area is centered: 200 / 1111475.103 pixels per meter
        // make it 200.31 pixels wide.
        view.setKeepingAspectRatio(true);
        area.zoomTo(view);
        IlvPoint center = new IlvPoint(NE.x / 2, NE.y / 2);
        assertEquals(200, onView(view, center).x, 0.5);
        assertEquals(100, onView(view, center).y, 0.5);
        // The height sets the scale because the area is barely wider than tall while the view is
        // twice as wide. This leaves about 100 pixels of margin on each side.
        assertEquals(200.31, onView(view, NE).x - onView(view, new IlvPoint(0, 0)).x, 0.01);
    }

    @Test
    public void zoomsTheViewToARotatedArea() throws Exception {
        IlvManagerView view = IlvMapUtilTest.mercatorView();
        view.setSize(600, 400);
        view.setKeepingAspectRatio(true);
        float r = (float)Math.toRadians(1);
        // The rectangle starts at 5° longitude and 44° latitude, 11° wide and 4° tall, so it
        // covers longitude 5..16 and latitude 44..48, rotated by 0.3 radians.
        new IlvAreaOfInterest("A", new IlvRect(5 * r, 44 * r, 11 * r, 4 * r), 0.3, null).zoomTo(view);
        IlvCoordinateTransformation ct = IlvCoordinateTransformation.CreateTransformation(
            IlvGeographicCoordinateSystem.KERNEL,
            IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager()));
        // The corners, counter-clockwise from the south-west one, in the view.
        IlvPoint[] p = new IlvPoint[4];
        double[][] lonLat = {{5, 44}, {16, 44}, {16, 48}, {5, 48}};
        for (int i = 0; i < 4; i++) {
            IlvCoordinate c = ct.transform(new IlvCoordinate(lonLat[i][0] * r, lonLat[i][1] * r), null);
            // The manager's y axis points down, so the projected y is negated before going to the
            // view.
            p[i] = onView(view, new IlvPoint(c.x, -c.y));
        }
        // Centred, at its rotation, between the top and bottom of the view.
        assertEquals(300, (p[0].x + p[2].x) / 2, 0.5);
        assertEquals(200, (p[0].y + p[2].y) / 2, 0.5);
        // The south edge, from p[0] to p[1], must slope at the area's rotation of 0.3 radians in
        // view coordinates.
        assertEquals(0.3, Math.atan2(p[1].y - p[0].y, p[1].x - p[0].x), 1e-3);
        // The south-east corner touches the bottom and the north-west corner the top, so the
        // height decides the zoom and x only has to fit inside the 600 pixels.
        assertEquals(400, p[1].y, 0.5);
        assertEquals(0, p[3].y, 0.5);
        assertTrue(p[0].x >= 0 && p[2].x <= 600);
    }

    @Test
    public void keepsItsThumbnail() throws Exception {
        BufferedImage thumbnail = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumbnail.createGraphics();
        g.setColor(Color.blue);
        g.fillRect(0, 0, 32, 16);
        g.dispose();
        IlvAreaOfInterestVector areas = new IlvAreaOfInterestVector();
        // The thumbnail is a solid blue 32 by 16 image.
        areas.addElement(new IlvAreaOfInterest("A", new IlvRect(0, 0, TEN, TEN), 0, thumbnail));
        // The property holds a copy of the vector; saved and read back, the image comes back
        // through JPEG.
        IlvAreasOfInterestProperty p = (IlvAreasOfInterestProperty)IlvManagerPropertiesTest
            .roundTrip(new IlvAreasOfInterestProperty(areas));
        // Read from the round-tripped property, so this image is the one decoded from the stream.
        BufferedImage read = (BufferedImage)((IlvAreaOfInterest)p.getAreasOfInterest().get(0))
            .getImage();
        assertEquals(32, read.getWidth());
        Color c = new Color(read.getRGB(16, 8));
        // A tolerance of 8 absorbs lossy compression error while still telling blue from other
        // colours.
        assertEquals(255, c.getBlue(), 8);
        assertEquals(0, c.getRed(), 8);
    }
}
