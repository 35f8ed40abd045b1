package ilog.views.maps.graphic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.geometry.IlvMapText;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The decorated path, font marker, anchored label, map label, map marker and map text
 * graphics draw in a view, move, and copy.
 */
public class IlvMapGraphicsMoveCopyTest {

    private static final int DX = 30, DY = 20;

    private static BufferedImage render(IlvGraphic g) {
        IlvManager manager = new IlvManager();
        manager.addObject(g, false);
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(160, 160);
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        view.paint(g2);
        g2.dispose();
        manager.removeObject(g, false);
        return image;
    }

    private static boolean ink(BufferedImage image, int x, int y) {
        return (image.getRGB(x, y) & 0xffffff) != 0xffffff;
    }

    /** Checks a graphic: it draws inside its bounding box, moves with both, and copies alike. */
    private static void check(String name, IlvGraphic g) {
        BufferedImage before = render(g);
        IlvRect box = g.boundingBox(null);
        int n = 0;
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 160; y++) {
                if (ink(before, x, y)) {
                    n++;
                    assertTrue(name + " ink at " + x + "," + y + " outside " + box,
                               x >= Math.floor(box.x) - 1 && x <= box.x + box.width + 1
                               && y >= Math.floor(box.y) - 1 && y <= box.y + box.height + 1);
                }
            }
        }
        assertTrue(name + " draws", n > 20);

        g.applyTransform(new IlvTransformer(1, 0, 0, 1, DX, DY));
        IlvRect moved = g.boundingBox(null);
        assertEquals(name, box.x + DX, moved.x, 0.01);
        assertEquals(name, box.y + DY, moved.y, 0.01);
        BufferedImage after = render(g);
        for (int x = 0; x + DX < 160; x++) {
            for (int y = 0; y + DY < 160; y++) {
                assertEquals(name + " moved pixel " + x + "," + y, before.getRGB(x, y),
                             after.getRGB(x + DX, y + DY));
            }
        }

        IlvGraphic copy = g.copy();
        assertEquals(name + " copy class", g.getClass(), copy.getClass());
        BufferedImage copied = render(copy);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 160; y++) {
                assertEquals(name + " copy pixel " + x + "," + y, after.getRGB(x, y),
                             copied.getRGB(x, y));
            }
        }
    }

    @Test
    public void graphicsDrawMoveAndCopy() {
        IlvDecoratedPath path = new IlvDecoratedPath(new Line2D.Float(20, 40, 90, 60));
        path.setDecoration(new IlvStrokedPathDecoration(7, false, BasicStroke.CAP_BUTT,
                                                        BasicStroke.JOIN_MITER, 10));
        check("decorated path", path);
        IlvFontMarker fontMarker =
            new IlvFontMarker(new IlvPoint(50, 50), new Font("Dialog", Font.BOLD, 30), 'W');
        check("font marker", fontMarker);
        // A new character is drawn and measured: a dot is far lower than a W.
        float h = fontMarker.boundingBox(null).height;
        fontMarker.setChar('.');
        assertTrue(fontMarker.boundingBox(null).height < h / 3);
        check("map label", new IlvMapLabel(new IlvPoint(50, 50), "Map\nlabel"));
        check("map text", new IlvMapGraphicText(new IlvPoint(50, 50), "Text"));
        check("map marker", new IlvMapMarker(new IlvPoint(50, 50), 32, 6));
        check("anchored label",
              new IlvAnchoredLabel(new IlvMapMarker(new IlvPoint(30, 80), 32, 4),
                                   new IlvMapLabel(new IlvPoint(70, 40), "Label")));
    }

    @Test
    public void aMovedDecoratedPathIsHitOnItsDecoration() {
        IlvDecoratedPath path = new IlvDecoratedPath(new Line2D.Float(20, 40, 90, 60));
        path.setStrokeOn(false);
        path.setDecoration(new IlvStrokedPathDecoration(7, false, BasicStroke.CAP_BUTT,
                                                        BasicStroke.JOIN_MITER, 10));
        path.applyTransform(new IlvTransformer(1, 0, 0, 1, DX, DY));
        IlvPoint p = new IlvPoint(55 + DX, 50 + DY);
        assertTrue(path.contains(p, p, null));
    }

    @Test
    public void aClippedDecorationFollowsEachClosedSubpath() {
        final float[] length = new float[1];
        IlvClippedPathDecoration d = new IlvClippedPathDecoration(1) {
            public void draw(Graphics2D g, Shape path, float distance, IlvTransformer t) {
                float[] c = new float[6];
                float x = 0, y = 0;
                for (PathIterator pi = path.getPathIterator(null); !pi.isDone(); pi.next()) {
                    if (pi.currentSegment(c) == PathIterator.SEG_LINETO)
                        length[0] += (float) Math.hypot(c[0] - x, c[1] - y);
                    x = c[0];
                    y = c[1];
                }
            }
            public IlvRect boundingBox(Shape path, IlvRect size, IlvTransformer t) {
                return null;
            }
            public float equivalentWidth(IlvTransformer t) {
                return 1;
            }
        };
        GeneralPath squares = new GeneralPath();
        for (int x0 = 0; x0 <= 20; x0 += 20) {
            squares.moveTo(x0, 0);
            squares.lineTo(x0 + 10, 0);
            squares.lineTo(x0 + 10, 10);
            squares.lineTo(x0, 10);
            squares.closePath();
        }
        d.draw(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB).createGraphics(), squares,
               null);
        assertEquals(80, length[0], 0.01);
    }

    @Test
    public void aThickPolylineBoxHoldsItsStrokeWithoutTransformer() {
        IlvMapPolyline line =
            new IlvMapPolyline(new IlvPoint[] {new IlvPoint(20, 40), new IlvPoint(90, 40)});
        line.setLineWidth(6);
        assertEquals(6, line.boundingBox(null).height, 0.01);
    }

    @Test
    public void aMovedDecoratedPolylineIsHitOnItsDecoration() {
        IlvMapPolyline line =
            new IlvMapPolyline(new IlvPoint[] {new IlvPoint(20, 40), new IlvPoint(90, 40)});
        line.setDecoration(new IlvStrokedPathDecoration(20, false, BasicStroke.CAP_BUTT,
                                                        BasicStroke.JOIN_MITER, 10));
        boolean precise = IlvMapPolyline.isPreciseContains();
        IlvMapPolyline.setPreciseContains(true);
        try {
            IlvPoint p = new IlvPoint(55, 47);
            assertTrue(line.contains(p, p, null));
            line.applyTransform(new IlvTransformer(1, 0, 0, 1, DX, DY));
            p = new IlvPoint(55 + DX, 47 + DY);
            assertTrue(line.contains(p, p, null));
        } finally {
            IlvMapPolyline.setPreciseContains(precise);
        }
    }

    @Test
    public void aLaidOutLabelFitsItsRectangleOnceAsked() {
        IlvMapLabel label = new IlvMapLabel(new IlvRect(20, 60, 40, 20), "A long label text");
        label.setFitToRect(true);
        BufferedImage image = render(label);
        int n = 0;
        for (int x = 0; x < 160; x++)
            for (int y = 0; y < 160; y++)
                if (ink(image, x, y)) {
                    n++;
                    assertTrue("ink at " + x + "," + y, x <= 61);
                }
        assertTrue(n > 20);
    }

    @Test
    public void aCopiedTextFollowsTheSharedStyleFont() {
        IlvMapGraphicText text = new IlvMapGraphicText(new IlvPoint(50, 50), "Text");
        IlvMapGraphicText copy = new IlvMapGraphicText(text);
        float width = copy.boundingBox(null).width;
        text.setFont(new Font("Dialog", Font.PLAIN, 40));
        assertTrue(copy.boundingBox(null).width > width);
    }

    @Test
    public void textGeometryHasTheYAxisNorth() {
        IlvMapText p = (IlvMapText) new IlvMapGraphicText(new IlvPoint(5, 3), "a").makeGeometry();
        IlvMapText r =
            (IlvMapText) new IlvMapGraphicText(new IlvRect(0, 0, 10, 6), "a").makeGeometry();
        assertEquals(-3, p.getPoint().y, 0);
        assertEquals(-3, r.getPoint().y, 0);
    }
}
