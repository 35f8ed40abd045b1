/*
 * Tests the MGRS grid as a view decoration over a Mercator map, its persistence and refusal of
 * objects, copying of its style, and the naming of the polar squares. The first test records every
 * label the grid draws inside a 500 by 500 view centred on a known point. It then checks which
 * zone label appears and which 100 km square label lies nearest the centre.
 */
package ilog.views.maps.grids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvPolyline;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * An MGRS grid drawn over a view labels its zones and 100 km squares.
 */
public class IlvMGRSGridTest {

    @Test
    public void labelsZonesAndSquaresOverTokyo() throws Exception {
        // Tokyo Tower, 35.6586 N 139.7454 E, lies in MGRS square 54S UE (Japanese GSI grid maps
        // of Tokyo: 54SUE).
        IlvManagerView view = new IlvManagerView();
        // The manager's coordinate system is a Mercator projection on WGS84, so manager
        // coordinates are projected metres.
        IlvMercatorProjection mercator = new IlvMercatorProjection();
        mercator.setEllipsoid(IlvEllipsoid.WGS84);
        view.getManager().setNamedProperty(new IlvCoordinateSystemProperty(
            new IlvProjectedCoordinateSystem("Mercator", mercator)));
        // The coordinate is given in radians, longitude first, and is transformed in place from
        // geographic coordinates to the manager's projected system.
        IlvCoordinate tower = new IlvCoordinate(Math.toRadians(139.7454), Math.toRadians(35.6586));
        IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL,
            IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager())).transform(tower, tower);
        // 2 km a pixel (about 1:7,560,000 at 96 dpi), 500 x 500 pixels centred on the tower.
        view.setSize(500, 500);
        double s = 1 / 2000.0;
        // At scale 1/2000, each pixel is 2000 manager units. Pixel x is s * x + 250 - s * tower.x,
        // which is 250 at the tower. Pixel y is s * y + 250 + s * tower.y, which is 250 only when
        // y is minus tower.y, so manager y runs opposite to the projected northing.
        view.setTransformer(new IlvTransformer(s, 0, 0, s, 250 - s * tower.x, 250 + s * tower.y));

        final Map<String, IlvPoint> labels = new HashMap<String, IlvPoint>();
        // Records every label drawn inside the view in view coordinates, keyed by its text, before
        // drawing it as usual. A text drawn twice keeps the position where it was last drawn.
        IlvMGRSGrid grid = new IlvMGRSGrid() {
            @Override
            protected void drawString(Graphics2D g, IlvTransformer t, IlvPoint p, String text) {
                IlvPoint v = new IlvPoint(p);
                t.apply(v);
                if (v.x >= 0 && v.x < 500 && v.y >= 0 && v.y < 500)
                    labels.put(text, v);
                super.drawString(g, t, p, text);
            }
        };
        // Adds the zones with latitude bands R to T and zone numbers 52 to 56 around the tower.
        IlvMGRSGridZone.addZones(grid, 'R', 'T', 52, 56);
        view.addViewDecoration(grid);
        BufferedImage image = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        view.paint(g);
        g.dispose();

        assertTrue(labels.keySet().toString(), labels.containsKey("54S"));
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (Map.Entry<String, IlvPoint> e : labels.entrySet()) {
            double d = e.getValue().distance(250, 250);
            // Only two-character labels starting with a letter count as square names, which leaves
            // out zone labels such as "54S". The one nearest the view centre (250, 250) wins.
            if (e.getKey().length() == 2 && Character.isLetter(e.getKey().charAt(0)) && d < best) {
                best = d;
                nearest = e.getKey();
            }
        }
        assertEquals("UE", nearest);
    }

    @Test
    public void savesItsStyleAndZonesAndRefusesObjects() throws Exception {
        IlvMGRSGrid grid = new IlvMGRSGrid();
        grid.setGridColor(Color.red);
        // The step is set in radians, and the read-back check below compares it in radians too.
        grid.setStep(Math.toRadians(2));
        grid.addGridZone(new IlvMGRSGridZone(54, 'S'));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        out.write("grid", grid);
        out.flush();
        IlvMGRSGrid read = (IlvMGRSGrid) new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("grid");
        assertEquals(Color.red, read.getGridColor());
        assertEquals(Math.toRadians(2), read.getStep(), 1e-12);
        assertEquals("54S", read.zoneIterator().next().toString());
        try {
            // A grid accepts no objects: addObject must throw IllegalArgumentException, and
            // reaching fail means it did not.
            read.addObject(new IlvPolyline(new IlvPoint[] {new IlvPoint(), new IlvPoint(1, 1)}));
            fail("a grid holds no objects");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void styleCopyKeepsTheTextDirection() {
        IlvGridStyle style = new IlvGridStyle();
        style.setBaseTextDirection(520);
        // The copy must equal the original after the text direction is set.
        assertEquals(style, style.copy());
    }

    @Test
    public void namesThePolarSquares() throws Exception {
        // MGRS (DMA TM 8358.1): the North Pole is ZAH 00000 00000, the South Pole BAN 00000 00000.
        assertEquals("AH", new IlvMGRSGridZone(1, 'Z').getSubgridIdentification(2050000, 2050000));
        // Both zones are asked about the same easting and northing, and they differ only in their
        // latitude band letter, Z or B.
        assertEquals("AN", new IlvMGRSGridZone(1, 'B').getSubgridIdentification(2050000, 2050000));
    }
}
