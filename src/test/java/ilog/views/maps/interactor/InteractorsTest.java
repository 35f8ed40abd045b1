/*
 * Drives the map interactors with synthetic mouse and key events and checks the result through the
 * view's transformer or through the colour of painted pixels. view() builds a fresh view for each
 * test, so no zoom, rotation or pan carries over from one test to the next. mouse, drag and key
 * build and deliver the events synchronously. shown and assertAt turn a manager point into view
 * pixels and compare it. The image field is shared: the view's graphics draw into it, and paint()
 * overwrites it before reading a pixel.
 */
package ilog.views.maps.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.interactor.IlvPanInteractor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Drives the map interactors with synthetic events on a 400 x 300 view (headless). */
public class InteractorsTest {

    /**
     * Both layers' rectangles cover the whole image, so each pixel shows which layer was painted
     * on top: red for layer 0, blue for layer 1.
     */
    private final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);

    /** The view paints into image; it has a red graphic in layer 0 and a blue one in layer 1. */
    private IlvManagerView view() {
        IlvManager manager = new IlvManager();
        for (int layer = 0; layer < 2; layer++) {
            // Under the view's initial transformer the rectangle covers exactly the 400 x 300
            // view, so no pixel is left unpainted.
            IlvGeneralPath g = new IlvGeneralPath(new Rectangle2D.Float(0, 0, 400, 300));
            g.setFillOn(true);
            g.setFillPaint(layer == 0 ? Color.red : Color.blue);
            manager.addObject(g, layer, false);
        }
        // getGraphics is overridden so that anything the interactors draw directly on the view
        // goes into the offscreen image, even with no screen.
        IlvManagerView view = new IlvManagerView(manager) {
            public Graphics getGraphics() {
                return image.createGraphics();
            }
        };
        view.setSize(400, 300);
        return view;
    }

    private static void mouse(Component c, int id, int x, int y, int button) {
        // The right button gets BUTTON3_DOWN_MASK. The left button gets BUTTON1_DOWN_MASK, and so
        // does any MOUSE_DRAGGED event, which drag() sends with NOBUTTON; that way a drag still
        // reports the left button as held. Every other event has no modifiers.
        int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK
            : button == MouseEvent.BUTTON1 || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        c.dispatchEvent(new MouseEvent(c, id, 0, mask, x, y, 1, false, button));
    }

    private static void drag(Component c, int x0, int y0, int x1, int y1, int button) {
        // Press, drag and release at the same point act as a single click, which is how the zoom
        // tests click.
        mouse(c, MouseEvent.MOUSE_PRESSED, x0, y0, button);
        mouse(c, MouseEvent.MOUSE_DRAGGED, x1, y1, MouseEvent.NOBUTTON);
        mouse(c, MouseEvent.MOUSE_RELEASED, x1, y1, button);
    }

    /** Key events go through the focus manager, which headless has no focus owner for. */
    private static void key(Component c, int id, int code) {
        // redispatchEvent delivers the event straight to c and skips the focus-owner lookup that
        // would otherwise drop it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .redispatchEvent(c, new KeyEvent(c, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** Where the view shows manager point (x, y). */
    private static IlvPoint shown(IlvManagerView view, float x, float y) {
        IlvPoint p = new IlvPoint(x, y);
        // apply changes p in place, turning manager coordinates into view pixels.
        view.getTransformer().apply(p);
        return p;
    }

    private static void assertAt(float x, float y, IlvPoint p) {
        assertEquals(x, p.x, 0.01);
        assertEquals(y, p.y, 0.01);
    }

    @Test
    public void zoomInteractorZoomsOnBoxAndClicks() {
        IlvManagerView view = view();
        IlvMapZoomInteractor zoom = new IlvMapZoomInteractor();
        zoom.setPermanent(true);
        view.setInteractor(zoom);
        // the 100 x 50 box at (100, 50) fills the 400 x 300 view: x 4, y 6
        drag(view, 100, 50, 200, 100, MouseEvent.BUTTON1);
        // The box corners land on the view corners, so the x scale is 400/100 = 4 and the y scale
        // is 300/50 = 6, each set on its own.
        assertAt(0, 0, shown(view, 100, 50));
        assertAt(400, 300, shown(view, 200, 100));
        // a click zooms x 1.5 around the mouse, a right click back
        mouse(view, MouseEvent.MOUSE_MOVED, 200, 150, MouseEvent.NOBUTTON);
        drag(view, 200, 150, 200, 150, MouseEvent.BUTTON1);
        // 4 x 1.5 = 6, and manager point (150, 75) stays under the pointer.
        assertEquals(6, view.getTransformer().getx11(), 1e-9);
        assertAt(200, 150, shown(view, 150, 75));
        drag(view, 200, 150, 200, 150, MouseEvent.BUTTON3);
        // The right click divides by 1.5 and brings the x scale back to 4.
        assertEquals(4, view.getTransformer().getx11(), 1e-9);
        // the zoom-in key zooms in
        key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
        // The key applies the same 1.5 factor, taking 4 back to 6.
        assertEquals(6, view.getTransformer().getx11(), 1e-9);
        // Ctrl held unzooms, its release gives the zoom back
        key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL);
        // While Ctrl is held another interactor takes over; its release puts back the very same
        // zoom instance.
        assertTrue(view.getInteractor() != zoom);
        key(view, KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL);
        assertSame(zoom, view.getInteractor());
    }

    @Test
    public void continuousZoomFollowsButtonWheelAndKeys() throws Exception {
        IlvManagerView view = view();
        IlvContinuousZoomInteractor zoom = new IlvContinuousZoomInteractor();
        view.setInteractor(zoom);
        mouse(view, MouseEvent.MOUSE_MOVED, 100, 100, MouseEvent.NOBUTTON);
        key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
        // One key step multiplies the scale by 1.06 about the last pointer position, (100, 100),
        // which therefore stays fixed.
        assertEquals(1.06, view.getTransformer().getx11(), 1e-9);
        assertAt(100, 100, shown(view, 100, 100));
        // The transformer is reset so that each case measures its steps from the identity.
        view.setTransformer(new IlvTransformer());
        // A wheel rotation of 1 over 3 scroll units still gives a single 1.06 step, taken about
        // the wheel position (200, 150).
        view.dispatchEvent(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, 0, 200, 150, 0,
                                               false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
        assertEquals(1.06, view.getTransformer().getx11(), 1e-9);
        assertAt(200, 150, shown(view, 200, 150));
        // holding the zoom button zooms in step by step around the pointer
        view.setTransformer(new IlvTransformer());
        mouse(view, MouseEvent.MOUSE_PRESSED, 300, 200, MouseEvent.BUTTON1);
        // Holding the button for 300 ms leaves time for repeated steps; the check needs more than
        // two steps, beyond 1.06 squared.
        Thread.sleep(300);
        mouse(view, MouseEvent.MOUSE_RELEASED, 300, 200, MouseEvent.BUTTON1);
        // A short pause after the release lets the zoom settle before the transformer is read.
        Thread.sleep(50);
        assertTrue(view.getTransformer().getx11() > 1.06 * 1.06);
        assertAt(300, 200, shown(view, 300, 200));
    }

    @Test
    public void rotateInteractorTurnsTheViewAroundTheCompass() {
        IlvManagerView view = view();
        IlvManagerViewRotateInteractor rotate = new IlvManagerViewRotateInteractor();
        view.setInteractor(rotate);
        // the counter-clockwise key turns north 5 degrees to the left, shown as -5 degrees
        key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT);
        // North is shown as the point (200, 50), 100 px above the centre (200, 150). Turning it 5
        // degrees to the left gives (200 - 100 sin 5°, 150 - 100 cos 5°), about (191.28, 50.38).
        double a = Math.toRadians(5);
        assertAt((float)(200 - 100 * Math.sin(a)), (float)(150 - 100 * Math.cos(a)), shown(view, 200, 50));
        // computeNorthAngle is in radians; the line converts it to degrees and negates it, so a 5
        // degree left turn is formatted as minus five degrees.
        assertEquals("-005D00'00\"",
                     IlvManagerViewRotateInteractor.formatDegrees(-(180 * rotate.computeNorthAngle()) / Math.PI));
        // Escape brings north up before any drag too
        key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE);
        assertAt(200, 50, shown(view, 200, 50));
        // dragging from the compass centre to its right turns north to the right: 90 degrees
        drag(view, 200, 150, 300, 150, MouseEvent.BUTTON1);
        // (200, 50) moves to (300, 150), a quarter turn clockwise about the centre (200, 150).
        assertAt(300, 150, shown(view, 200, 50));
        key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE);
        assertAt(200, 50, shown(view, 200, 50));
    }

    @Test
    public void spaceBarPans() {
        IlvManagerView view = view();
        // The map pan interactor is attached with setView rather than installed, so the view has
        // no interactor until space is pressed.
        new IlvMapPanInteractor().setView(view);
        key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
        assertTrue(view.getInteractor() instanceof IlvPanInteractor);
        drag(view, 10, 10, 60, 30, MouseEvent.BUTTON1);
        // The drag moves the view by (+50, +20), so the manager origin is shown at (50, 20).
        assertAt(50, 20, shown(view, 0, 0));
        key(view, KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE);
        // Releasing space takes the pan interactor away and leaves the view with none, as it was
        // before.
        assertNull(view.getInteractor());
    }

    /**
     * Repaints the whole view into the shared image and returns the pixel's 24-bit RGB, with the
     * alpha byte masked off.
     */
    private int paint(IlvManagerView view, int x, int y) {
        Graphics g = image.createGraphics();
        g.setClip(0, 0, 400, 300);
        view.paint(g);
        g.dispose();
        return image.getRGB(x, y) & 0xffffff;
    }

    @Test
    public void seeThroughShowsTheChosenLayersInTheBox() {
        IlvManagerView view = view();
        IlvSeeThroughInteractor seeThrough = new IlvSeeThroughInteractor();
        // Only layer 0, the red one, is shown inside the see-through box.
        seeThrough.addLayer(view.getManager().getManagerLayer(0));
        view.setInteractor(seeThrough);
        mouse(view, MouseEvent.MOUSE_PRESSED, 200, 150, MouseEvent.BUTTON1);
        // At the press point the red layer shows through inside the box, while outside the box, at
        // (10, 10), the blue top layer still shows.
        assertEquals(0xff0000, paint(view, 200, 150));
        assertEquals(0x0000ff, paint(view, 10, 10));
        // Layer 1 stays visible, so the red comes from the box being painted and not from hiding
        // the layer.
        assertTrue(view.getManager().isVisible(view, 1));
        mouse(view, MouseEvent.MOUSE_RELEASED, 200, 150, MouseEvent.BUTTON1);
        // After the release the box is gone, blue shows everywhere, and the interactor has removed
        // itself from the view.
        assertEquals(0x0000ff, paint(view, 200, 150));
        assertNull(view.getInteractor());
    }

    /** Near the corner the box is cut by the view; repainting the part inside shows it. */
    @Test
    public void seeThroughShowsTheBoxCutByTheView() {
        IlvManagerView view = view();
        IlvSeeThroughInteractor seeThrough = new IlvSeeThroughInteractor();
        seeThrough.addLayer(view.getManager().getManagerLayer(0));
        view.setInteractor(seeThrough);
        mouse(view, MouseEvent.MOUSE_PRESSED, 10, 10, MouseEvent.BUTTON1);
        Graphics g = image.createGraphics();
        g.setClip(0, 0, 76, 76); // the part of the box that the press repaints
        view.paint(g);
        g.dispose();
        // The pixel at (10, 10) lies inside the part of the box within the view, and it shows red.
        assertEquals(0xff0000, image.getRGB(10, 10) & 0xffffff);
    }
}
