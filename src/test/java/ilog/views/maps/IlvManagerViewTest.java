/*
 * Paints manager graphics through a view into an off-screen image and reads single pixels to check
 * where the graphics land. Two filled squares in layers 0 and 1 are placed by the view's
 * transformer. The view is then zoomed, panned and has one layer hidden, and each step is checked
 * by pixel colour.
 */
package ilog.views.maps;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Graphics in the layers of a manager, painted by a view through its transformer.
 */
public class IlvManagerViewTest {

    /**
     * Builds a 10 by 10 square at manager (x, 0), filled and without an outline, so any pixel
     * inside it shows exactly the fill colour.
     */
    private static IlvGeneralPath square(float x, Color c) {
        IlvGeneralPath p = new IlvGeneralPath(new Rectangle2D.Float(x, 0, 10, 10));
        p.setFillPaint(c);
        p.setFillOn(true);
        p.setStrokeOn(false);
        return p;
    }

    /** The colour of view pixel (x, y) once the view is painted into an image. */
    private static Color pixel(IlvManagerView view, int x, int y) {
        // The image is 100 by 100, the same size as the view; where no square is drawn, the pixel
        // is expected to be white.
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        view.paint(g);
        g.dispose();
        return new Color(image.getRGB(x, y));
    }

    @Test
    public void paintsLayersThroughTheTransformer() {
        IlvManager manager = new IlvManager();
        manager.addObject(square(0, Color.red), 0, false);
        manager.addObject(square(20, Color.blue), 1, false);
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(100, 100);
        // Manager (x, y) shows at (2x + 5, 2y + 5): the red square covers pixels 5..25, the blue
        // one 45..65.
        view.setTransformer(new IlvTransformer(2, 0, 0, 2, 5, 5));
        assertEquals(Color.red, pixel(view, 15, 15));
        assertEquals(Color.blue, pixel(view, 55, 15));
        // Pixel 35 lies between the end of red at 25 and the start of blue at 45, so it shows the
        // background.
        assertEquals(Color.white, pixel(view, 35, 15));
        // Zooming by 2 around the view origin: red now covers 10..50.
        view.zoom(new IlvPoint(0, 0), 2, 2, true);
        // The zoom composes with the earlier transform: 2(2x + 5) = 4x + 10, so red x 0..10 maps
        // to 10..50 and pixel 45 falls inside.
        assertEquals(Color.red, pixel(view, 45, 45));
        // Panning by (-40, 0): red covers -30..10, blue 50..90.
        view.translate(-40, 0, true);
        // Applying 4x + 10 - 40 to blue's x range 20..30 gives 90 - 40 = 50 and 130 - 40 = 90.
        assertEquals(Color.red, pixel(view, 5, 45));
        assertEquals(Color.blue, pixel(view, 85, 45));
        // A layer hidden in this view is not painted.
        view.setVisible(1, false);
        assertEquals(Color.white, pixel(view, 85, 45));
    }
}
