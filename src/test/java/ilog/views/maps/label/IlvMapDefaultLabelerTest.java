package ilog.views.maps.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvMarker;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.IlvMIDMIFDataSource;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The labels of a map's layers are placed automatically, without overlap. */
public class IlvMapDefaultLabelerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private IlvManagerView view;
    private IlvMapDefaultLabeler labeler;

    /** Draws the labels of a label layer alone, in black on white; returns the image. */
    private BufferedImage labels(IlvMapLayer labeled) {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, 400, 300);
        ((IlvMapDefaultLabeler.LabelLayer)labeler.getLabelLayer(labeled).getManagerLayer())
            .draw(g, view);
        return img;
    }

    /** The bounds of the dark pixels of an image in the given rows, or null. */
    private static Rectangle ink(BufferedImage img, int y0, int y1) {
        Rectangle r = null;
        for (int y = Math.max(0, y0); y < Math.min(300, y1); y++)
            for (int x = 0; x < 400; x++)
                if ((img.getRGB(x, y) & 0xff) < 128) {
                    if (r == null)
                        r = new Rectangle(x, y, 1, 1);
                    else
                        r.add(new Rectangle(x, y, 1, 1));
                }
        return r;
    }

    /** Draws the map, lets the label timer run, and draws it again. */
    private void paint() throws Exception {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        view.getManager().draw(img.getGraphics(), view);
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    }

    private IlvPoint inView(IlvGraphic g) {
        IlvPoint p = ((IlvMarker)g).getPoint();
        view.getTransformer().apply(p);
        return p;
    }

    @Test
    public void labelsPointsLinesAndAreasWithoutOverlapAndFollowsZoom() throws Exception {
        // Two towns 0.1 degree apart, a road and a lake; at 100 pixels a degree the road runs
        // along y = 200, the lake fills (250,40)-(370,140) and the towns are at (100,100) and
        // (100,110)
        File mif = new File(dir.getRoot(), "map.mif");
        Files.write(mif.toPath(), ("Version 300\nDelimiter \",\"\n"
            + "CoordSys Earth Projection 1, 104\nColumns 1\n  Name Char(20)\nData\n"
            + "Point 1.0 -1.0\n    Symbol (35,0,6)\n"
            + "Point 1.0 -1.1\n    Symbol (35,0,6)\n"
            + "Pline 2\n0.2 -2.0\n3.8 -2.0\n    Pen (1,2,0)\n"
            + "Region 1\n  5\n2.5 -0.4\n3.7 -0.4\n3.7 -1.4\n2.5 -1.4\n2.5 -0.4\n"
            + "    Brush (2,255,0)\n").getBytes("ISO-8859-1"));
        Files.write(new File(dir.getRoot(), "map.mid").toPath(),
                    "\"Ham\"\n\"Bel\"\n\"The Road\"\n\"Lake\"\n".getBytes("ISO-8859-1"));
        IlvManager manager = new IlvManager();
        IlvMIDMIFDataSource source = new IlvMIDMIFDataSource(mif.getPath());
        source.setManager(manager);
        source.start();
        IlvMapLayer towns = null, road = null, lake = null;
        for (IlvMapLayer l : IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager)
                 .getChildren(source.getInsertionLayer())) {
            IlvGraphic g = l.getManagerLayer().getObject(0);
            if (g instanceof IlvMarker)
                towns = l;
            else if (g instanceof IlvPolyline)
                road = l;
            else if (g instanceof IlvGraphicPath)
                lake = l;
            l.getStyle().setLabelAttribute("Name");
        }
        IlvGraphic ham = towns.getManagerLayer().getObject(0);
        IlvGraphic bel = towns.getManagerLayer().getObject(1);
        IlvPolyline line = (IlvPolyline)road.getManagerLayer().getObject(0);

        // The view shows the road from x = 20 to 380 at y = 200 and Ham at (100,100)
        view = new IlvManagerView(manager);
        view.setSize(400, 300);
        IlvPoint a = ((IlvMarker)ham).getPoint(), r0 = line.getPointAt(0, null),
            r1 = line.getPointAt(1, null);
        double sx = 360 / (r1.x - r0.x), sy = 100 / (r0.y - a.y);
        view.setTransformer(new IlvTransformer(sx, 0, 0, sy, 20 - sx * r0.x, 100 - sy * a.y));

        // The labeler of the manager finds the layers with a label attribute by itself
        labeler = (IlvMapDefaultLabeler)IlvMapLabelerProperty.GetMapLabeler(manager);
        labeler.setView(view);
        paint();

        // Ham is labelled to the north-east, 2 + marker size pixels off the point. Bel's
        // north-east place would overlap Ham's label: it goes south-east.
        IlvPoint h = inView(ham), b = inView(bel);
        int d = 2 + ((IlvMarker)ham).getSize();
        BufferedImage img = labels(towns);
        Rectangle hamLabel = ink(img, 0, (int)h.y), belLabel = ink(img, (int)b.y, 300);
        assertTrue(hamLabel.x >= h.x + d && hamLabel.getMaxY() <= h.y - d + 1);
        assertTrue(belLabel.x >= b.x + d && belLabel.y >= b.y + d);
        assertEquals(hamLabel.union(belLabel), ink(img, 0, 300));
        // The lake's label is centred in the lake, the road's runs along the road
        Rectangle lakeLabel = ink(labels(lake), 0, 300);
        assertEquals(310, lakeLabel.getCenterX(), 3);
        assertEquals(90, lakeLabel.getCenterY(), 3);
        Rectangle roadLabel = ink(labels(road), 0, 300);
        assertTrue(roadLabel.y > 180 && roadLabel.getMaxY() < 220 && roadLabel.width > 40);

        // Zoomed twice about (200,150), the towns are 20 pixels apart: both labels fit
        // north-east of their towns
        view.zoom(new IlvPoint(200, 150), 2, 2, true);
        paint();
        h = inView(ham);
        b = inView(bel);
        img = labels(towns);
        hamLabel = ink(img, 0, (int)h.y);
        belLabel = ink(img, (int)h.y, (int)b.y);
        assertEquals(50, h.y, 1e-3);
        assertTrue(hamLabel.x >= h.x + d && hamLabel.getMaxY() <= h.y - d + 1);
        assertTrue(belLabel.x >= b.x + d && belLabel.getMaxY() <= b.y - d + 1);
        assertFalse(ink(img, (int)b.y, 300) != null);
    }

    /** The view that stands in for the screen view while printing shows the same manager. */
    @Test
    public void printViewSharesTheManagerOfTheScreenView() {
        IlvManagerView screen = new IlvManagerView();
        assertSame(screen.getManager(), new IlvMapDefaultLabeler.PrintView(screen).getManager());
    }
}
