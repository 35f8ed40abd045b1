/*
 * Checks the overview bean against a main view zoomed to twice its starting scale. The overview
 * view must fit the whole map and draw the main view's visible area as a red rectangle. Dragging
 * that rectangle must pan the main view, and this must still work after the overview's interactor
 * is replaced.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.interactor.IlvManagerMagViewInteractor;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** The overview shows the whole map and the visible area; dragging that area pans. */
public class IlvJOverviewTest {

    /**
     * Sends a left-button mouse event straight to the given view, so the test needs neither a
     * screen nor a real mouse.
     */
    private static void mouse(IlvManagerView v, int id, int x, int y) {
        v.dispatchEvent(new MouseEvent(v, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                                       MouseEvent.BUTTON1));
    }

    @Test
    public void showsTheVisibleAreaAndPans() throws Exception {
        // A 2 x 2 degree map, shown at 0.01 degree per pixel, then zoomed 2 times: the main view
        // shows the middle degree, 5.5..6.5 E.
        IlvManagerView view = MapViews.view(IlvGeographicCoordinateSystem.WGS84, 6, 45, 0.01);
        view.zoom(new IlvPoint(100, 100), 2, 2, true);
        IlvJOverview overview = new IlvJOverview();
        overview.setSize(100, 100);
        overview.doLayout();
        IlvManagerView ov = overview.getOverviewView();
        // The overview and its inner view are laid out before setView so the inner view has a
        // size, and the expected fit of 50 pixels per degree relies on it being 100 pixels wide.
        ov.getParent().doLayout();
        overview.setView(view);
        // The whole map fills the 100 x 100 overview: 0.02 degree per pixel.
        assertEquals(50, ov.getTransformer().getx11(), 1);
        // The visible area is drawn from overview pixel 25 to 75.
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        ov.paint(g);
        g.dispose();
        // Pixels 25 and 75 are the rectangle's left and right edges: 5.5 and 6.5 E at 50 pixels
        // per degree, counted from 5 E.
        assertEquals(Color.red.getRGB(), image.getRGB(25, 50));
        assertEquals(Color.red.getRGB(), image.getRGB(75, 50));
        // Dragging it 10 overview pixels right (0.2 degree) pans the main view by 40 pixels.
        double x0 = view.getTransformer().getx0();
        mouse(ov, MouseEvent.MOUSE_PRESSED, 50, 50);
        mouse(ov, MouseEvent.MOUSE_DRAGGED, 60, 50);
        mouse(ov, MouseEvent.MOUSE_RELEASED, 60, 50);
        // After the zoom the main view is at 200 pixels per degree, so 0.2 degree is 40 pixels,
        // and x0 falls because the view moves east.
        assertEquals(x0 - 40, view.getTransformer().getx0(), 1);
        // An interactor set after the view drives the same view.
        overview.setInteractor(new IlvManagerMagViewInteractor());
        mouse(ov, MouseEvent.MOUSE_PRESSED, 60, 50);
        mouse(ov, MouseEvent.MOUSE_DRAGGED, 50, 50);
        mouse(ov, MouseEvent.MOUSE_RELEASED, 50, 50);
        // Dragging back the same 10 pixels must return the main view to where it was before the
        // first drag.
        assertEquals(x0, view.getTransformer().getx0(), 1);
    }
}
