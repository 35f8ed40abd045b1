/*
 * Zooms a manager view in two ways: to fit a rectangle the user drags, or by a fixed factor on a
 * click, on two configurable keys, or while Control is held. fireRectangleDraggedEvent turns a
 * large enough dragged rectangle into a transformer added to the view. The constructor's listener
 * sends zero-size rectangles to zoomIn or zoomOut, using the right button to choose zoom out.
 * attach adds a key listener for the zoom codes, a mouse-motion listener that records the pointer
 * used as the zoom centre, and a view key listener that pushes an unzoom interactor while Control
 * is down. Permanence is held by an inner IlvZoomViewInteractor.
 */
package ilog.views.maps.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.interactor.IlvDragRectangleInteractor;
import ilog.views.interactor.IlvPermanentInteractorInterface;
import ilog.views.interactor.IlvUnZoomViewInteractor;
import ilog.views.interactor.IlvZoomViewInteractor;
import ilog.views.interactor.RectangleDraggedEvent;
import ilog.views.interactor.RectangleDraggedListener;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * A zoom interactor that behaves correctly when attached to a view whose transformer contains a
 * rotation.
 */
public class IlvMapZoomInteractor extends IlvDragRectangleInteractor implements IlvPermanentInteractorInterface {

    private static final long serialVersionUID = 7000101656032478919L;
    /**
     * Overrides attach and detach as public so this class can attach the helper to its own view
     * directly, alongside itself.
     */
    static class ZoomViewInteractor extends IlvZoomViewInteractor {
        @Override
        public void attach(IlvManagerView view) {
            super.attach(view);
        }

        @Override
        public void detach() {
            super.detach();
        }
    }

    /**
     * Helper attached and detached with this interactor; here it serves as the holder of the
     * permanent flag.
     */
    ZoomViewInteractor zoomInteractor = new ZoomViewInteractor();
    /**
     * Compared against KeyEvent.getKeyCode in KListener; the defaults are the up and down arrow
     * keys.
     */
    private int zoomInKeyCode = KeyEvent.VK_UP;

    private int zoomOutKeyCode = KeyEvent.VK_DOWN;

    /**
     * Scale applied per step: 1.5 when zooming in and 1/1.5 ≈ 0.667 when zooming out, so one step
     * each way restores the scale.
     */
    double zoomFactor = 1.5;

    KListener keyListener = new KListener();

    MMListener mouseMotionListener = new MMListener();

    /**
     * Last pointer position in view coordinates, updated by MMListener; it starts at (0,0), which
     * isMouseInView treats as not yet recorded.
     */
    IlvPoint mousePoint = new IlvPoint();


    public IlvMapZoomInteractor() {
        // Drags may start with either the left or the right button; the right-button bit is read
        // again from the modifiers to pick zoom out on a click.
        setStartDragModifier(InputEvent.BUTTON1_MASK | InputEvent.BUTTON3_MASK);
        addRectangleDraggedListener(new RectangleDraggedListener() {

            public void rectangleDragged(RectangleDraggedEvent event) {
                IlvRect rectangle = event.getRectangle();
                // A zero width or height means no real drag, so the view is zoomed by the factor
                // instead: left click zooms in, right click zooms out.
                if (rectangle.width == 0 || rectangle.height == 0) {
                    if ((event.getOriginalEvent().getModifiers() & InputEvent.BUTTON3_MASK) == 0) {
                        zoomIn();
                    } else {
                        zoomOut();
                    }
                }
            }
        });
    }

    @Override
    protected void attach(IlvManagerView view) {
        super.attach(view);
        // When the view keeps its aspect ratio, the dragged rectangle follows the view's
        // proportions, e.g. 800x600 gives 1.333; a zero dimension skips the call so no division by
        // zero occurs.
        if (view.isKeepingAspectRatio()) {
            Dimension dim = view.getSize();
            if (dim.height != 0 && dim.width != 0) {
                setRectangleAspectRatio((float)dim.width/dim.height);
            }
        } else {
            setRectangleAspectRatio(0);
        }
        zoomInteractor.attach(view);
        // Focus is requested so that key presses for the zoom keys and Control reach the view.
        view.requestFocus();
        addKeyListener(keyListener);
        addMouseMotionListener(mouseMotionListener);
        // zoomKeyListener is added to the view, not to this interactor, so the Control release is
        // still heard after the unzoom interactor has been pushed on top.
        setZoomKeysEnabled(true);
    }

    @Override
    protected void detach() {
        // Runs before the superclass detach so that setZoomKeysEnabled still reaches the view it
        // was attached to.
        setZoomKeysEnabled(false);
        super.detach();
        zoomInteractor.detach();
        removeKeyListener(keyListener);
    }

    /**
     * The dragged rectangle saved when the mouse button is released.
     */
    private IlvRect savedDraggedRectangle;

    @Override
    protected boolean handleButtonUp(MouseEvent event) {
        // Copy taken before the superclass handler fires the dragged event;
        // fireRectangleDraggedEvent reads it when rotation is not allowed, and clearing it
        // afterwards makes later firings fall back to getDraggedRectangle.
        savedDraggedRectangle = new IlvRect(getDraggedRectangle());
        boolean result = super.handleButtonUp(event);
        savedDraggedRectangle = null;
        return result;
    }

    @Override
    protected void fireRectangleDraggedEvent(IlvRect draggedRect, MouseEvent originalEvent) {
        final IlvManagerView view = getManagerView();
        final Rectangle visible = view.visibleRect();
        // Use the size and location of the rectangle before the transformation
        final IlvRect originalRect;
        // Without rotation, the untransformed dragged rectangle is used; with rotation, the event
        // rectangle is replaced by its axis-aligned bounding box under the interactor's
        // transformer.
        if (!isRotationAllowed()) {
            if (savedDraggedRectangle != null) {
                originalRect = savedDraggedRectangle;
            } else {
                originalRect = new IlvRect(getDraggedRectangle());
            }
        } else {
            originalRect = new IlvRect(draggedRect);
            getTransformer().boundingBox(originalRect, false);
        }
        // Under 10 units on either side, or with no visible area, no transformer is added, but
        // listeners still get the event and a non-permanent interactor still removes itself.
        if (Math.min(visible.width, visible.height) == 0 || originalRect.width < 10
            || originalRect.height < 10) {
            // Too small to zoom on: fire the event without changing the transformer
            originalRect.width = 0;
            super.fireRectangleDraggedEvent(draggedRect, originalEvent);
            if (!isPermanent() && getManagerView() != null) {
                getManagerView().popInteractor();
            }
            return;
        }
        IlvTransformer tr = new IlvTransformer();
        final double zoomx = visible.width / (double)originalRect.width;
        final double zoomy = visible.height / (double)originalRect.height;
        // Example: visible area 800x600 at (0,0) and rectangle (100,50,200,100) give zoomx 4 and
        // zoomy 6; keeping the aspect ratio uses zoom 4, dx 0, dy (600-400)/2=100, translation
        // (-400,-100), centring the rectangle vertically; otherwise scales are 4 and 6 with
        // translation (-400,-300).
        if (view.isKeepingAspectRatio()) {
            final double zoom = Math.min(zoomx, zoomy);
            // Adjust if there is some empty space
            final double dx =
                zoomx > zoomy ? (visible.width - zoom * originalRect.width) / 2.0 : 0.0;
            final double dy =
                zoomx <= zoomy ? (visible.height - zoom * originalRect.height) / 2.0 : 0.0;
            tr.setValues(zoom, 0, 0, zoom, visible.x - zoom * originalRect.x + dx, visible.y - zoom
                                                                                   * originalRect.y + dy);
        } else {
            tr.setValues(zoomx, 0, 0, zoomy, -zoomx * originalRect.x, -zoomy * originalRect.y);
        }
        view.addTransformer(tr);
        // Listeners are notified only after the view transformer has changed; a non-permanent
        // interactor then pops itself off the view.
        super.fireRectangleDraggedEvent(draggedRect, originalEvent);
        if (!isPermanent() && getManagerView() != null) {
            getManagerView().popInteractor();
        }
        view.repaint();
    }

    /**
     * When false, each completed drag zoom pops this interactor from the view's interactor stack.
     */
    public final boolean isPermanent() {
        return zoomInteractor.isPermanent();
    }

    public final void setPermanent(boolean permanent) {
        zoomInteractor.setPermanent(permanent);
    }

    public int getZoomInKeyCode() {
        return zoomInKeyCode;
    }

    public void setZoomInKeyCode(int zoomInKeyCode) {
        this.zoomInKeyCode = zoomInKeyCode;
    }

    public int getZoomOutKeyCode() {
        return zoomOutKeyCode;
    }

    public void setZoomOutKeyCode(int zoomOutKeyCode) {
        this.zoomOutKeyCode = zoomOutKeyCode;
    }

    /**
     * Both coordinates must be strictly positive, so a pointer exactly on the left or top edge
     * also counts as outside the view.
     */
    boolean isMouseInView() {
        IlvManagerView view = getManagerView();
        if (view == null) {
            return false;
        }
        // No mouse position recorded yet
        if (!(mousePoint.x > 0 && mousePoint.y > 0)) {
            return false;
        }
        return (mousePoint.x < view.getWidth() && mousePoint.y < view.getHeight());
    }

    /**
     * The zoom centres on the recorded pointer when it lies inside the view, and otherwise on the
     * point (width, height).
     */
    void zoomIn() {
        IlvManagerView view = getManagerView();
        IlvPoint point = null;
        if (isMouseInView()) {
            point = mousePoint;
        } else {
            // Zoom on bottom right corner if mouse is not in the view
            point = new IlvPoint(view.getWidth(), view.getHeight());
        }
        getManagerView().zoom(point, zoomFactor, zoomFactor, true);
    }

    void zoomOut() {
        IlvManagerView view = getManagerView();
        IlvPoint point = null;
        if (isMouseInView()) {
            point = mousePoint;
        } else {
            // Zoom on bottom right corner if mouse is not in the view
            point = new IlvPoint(view.getWidth(), view.getHeight());
        }
        // The reciprocal factor undoes one zoomIn about the same centre.
        getManagerView().zoom(point, 1 / zoomFactor, 1 / zoomFactor, true);
    }

    void setMousePosition(int x, int y) {
        mousePoint.setLocation(x, y);
    }

    /**
     * UnZoom interactor used for CTRL+drag support. Lazily initialized.
     */
    IlvUnZoomViewInteractor unZoomInteractor;

    /**
     * Built on first use, the first Control press, and reused afterwards.
     */
    IlvUnZoomViewInteractor getUnZoomInteractor() {
        if (unZoomInteractor == null) {
            unZoomInteractor = createUnZoomInteractor();
        }
        return unZoomInteractor;
    }

    private IlvUnZoomViewInteractor createUnZoomInteractor() {
        IlvUnZoomViewInteractor zoomOut = new IlvUnZoomViewInteractor();
        zoomOut.addRectangleDraggedListener(new RectangleDraggedListener() {

            public void rectangleDragged(RectangleDraggedEvent event) {
                IlvRect rectangle = event.getRectangle();
                // Drags smaller than 10 units on a side fall back to a zoom out by the factor,
                // matching the 10-unit threshold used for zooming in.
                if (rectangle.width < 10 || rectangle.height < 10) {
                    zoomOut();
                }
            }
        });
        // Made permanent; the Control release handler is what pops it.
        zoomOut.setPermanent(true);
        return zoomOut;
    }

    KeyListener zoomKeyListener = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
                IlvManagerView view = getManagerView();
                // This guard stops key auto-repeat from pushing the unzoom interactor again while
                // Control is held. Before the first push the field is still null, so the check
                // passes and getUnZoomInteractor creates the interactor.
                if (view.getInteractor() != unZoomInteractor) {
                    view.pushInteractor(getUnZoomInteractor());
                }
            }
        }

        @Override
        public void keyReleased(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
                // Pops whatever interactor is on top, which is the unzoom one pushed on the
                // matching press.
                getManagerView().popInteractor();
            }
        }
    };

    /**
     * Uses getManagerView, so it must be called only while attached.
     */
    void setZoomKeysEnabled(boolean enabled) {
        IlvManagerView view = getManagerView();
        if (enabled) {
            view.addKeyListener(zoomKeyListener);
        } else {
            view.removeKeyListener(zoomKeyListener);
        }
    }

    private class KListener implements KeyListener {
        @Override
        public void keyPressed(KeyEvent event) {
            int code = event.getKeyCode();
            // The zoom-in code is tested first, so if both codes are set equal only zoomIn runs.
            if (code == getZoomInKeyCode()) {
                zoomIn();
            } else if (code == getZoomOutKeyCode()) {
                zoomOut();
            }
        }

        @Override
        public void keyReleased(KeyEvent event) {
        }

        @Override
        public void keyTyped(KeyEvent event) {
        }
    }

    private class MMListener implements MouseMotionListener {
        @Override
        public void mouseDragged(MouseEvent event) {
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            // Only plain moves update the point; during a drag it keeps the last moved position.
            setMousePosition(event.getX(), event.getY());
        }
    }
}
