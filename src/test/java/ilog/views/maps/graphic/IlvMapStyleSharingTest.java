/*
 * Paints a view whose polylines share one IlvPolylineStyle and whose closed paths share one
 * IlvGraphicPathStyle, then samples pixel colours. After one change to each shared style it paints
 * again, and the samples show every graphic follows the change without being touched. paint
 * renders the view into a new 100 by 100 image, and at reads back one pixel as a Color.
 */
package ilog.views.maps.graphic;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Graphics sharing a style follow its changes of colour, width and visibility.
 */
public class IlvMapStyleSharingTest {

    private static BufferedImage paint(IlvManagerView view) {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        view.paint(g);
        g.dispose();
        return image;
    }

    private static Color at(BufferedImage image, int x, int y) {
        return new Color(image.getRGB(x, y));
    }

    /**
     * Builds a 20 by 20 square path whose top left corner is (x, y).
     */
    private static IlvMapGraphicPath square(float x, float y) {
        return new IlvMapGraphicPath(new IlvPoint[] {new IlvPoint(x, y), new IlvPoint(x + 20, y),
            new IlvPoint(x + 20, y + 20), new IlvPoint(x, y + 20)}, true);
    }

    @Test
    public void graphicsFollowTheirSharedStyle() {
        IlvManager manager = new IlvManager();
        IlvPolylineStyle line = new IlvPolylineStyle();
        line.setForeground(Color.red);
        // Two horizontal lines across the view, at y = 10 and y = 30, both using the red style.
        for (int y : new int[] {10, 30}) {
            IlvMapPolyline p = new IlvMapPolyline(new IlvPoint[] {new IlvPoint(5, y),
                new IlvPoint(95, y)});
            p.setStyle(line);
            manager.addObject(p, false);
        }
        IlvGraphicPathStyle area = new IlvGraphicPathStyle();
        area.setBackground(Color.green);
        // Two squares, at x 10..30 and 60..80 with y 60..80, share the green fill.
        for (int x : new int[] {10, 60}) {
            IlvMapGraphicPath s = square(x, 60);
            s.setStyle(area);
            manager.addObject(s, false);
        }
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(100, 100);

        BufferedImage image = paint(view);
        assertEquals(Color.red, at(image, 50, 10));
        assertEquals(Color.red, at(image, 50, 30));
        // y = 13 is 3 pixels below a line drawn at its initial width, so it stays white.
        assertEquals(Color.white, at(image, 50, 13));
        assertEquals(Color.green, at(image, 20, 70));
        assertEquals(Color.green, at(image, 70, 70));

        // One change of each shared style reaches every graphic using it.
        line.setForeground(Color.blue);
        // With width 9 the line at y = 10 covers about y 5.5 to 14.5, so y = 13 turns blue; y = 20
        // lies between the two lines and stays white.
        line.setLineWidth(9);
        area.setFilling(false);
        image = paint(view);
        assertEquals(Color.blue, at(image, 50, 13));
        assertEquals(Color.blue, at(image, 50, 33));
        assertEquals(Color.white, at(image, 50, 20));
        // With filling off, the square interiors show the white background.
        assertEquals(Color.white, at(image, 20, 70));
        assertEquals(Color.white, at(image, 70, 70));
        // The outline of the unfilled squares is still drawn in their foreground color.
        assertEquals(Color.black, at(image, 10, 70));
    }
}
