/*
 * Turns mouse, key and view transformer events into calls on the rotate interactor, which holds
 * all rotation state. A press of the rotate button starts a drag: each motion updates the angle,
 * rotates the view about the interactor's centre and refreshes the ghost, and the release finishes
 * the drag. The keys rotate by a step or reset. Transformer changes refresh geographic north only
 * outside a drag, and they always repaint.
 */
package ilog.views.maps.interactor;

import ilog.views.IlvManagerView;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The mouse, key and transformer listener of an {@link IlvManagerViewRotateInteractor}: the rotate
 * button starts a drag that turns the view around the compass, the reset button or key brings
 * north back up, and the rotate keys turn the view by one step.
 */
class Listener implements MouseListener, MouseMotionListener, KeyListener, TransformerListener {

    private final IlvManagerViewRotateInteractor interactor;

    /**
     * True from a rotate-button press until the next release; it gates mouseDragged and stops
     * transformerChanged from recomputing north while the user is turning the view.
     */
    private boolean dragging;

    Listener(IlvManagerViewRotateInteractor interactor) {
        this.interactor = interactor;
    }

    public void mousePressed(MouseEvent e) {
        IlvManagerViewRotateInteractor r = interactor;
        // Because reset is checked in the else branch, a button that is both the rotate and the
        // reset button only starts a drag.
        if (e.getButton() == r.getRotateButton()) {
            dragging = true;
            // A static compass is placed where the first press happens and stays there.
            if (r.isStaticMode() && !r.isGhostVisible()) {
                r.startDragAt(e.getX(), e.getY(), false);
            }
            // The continuous mode keeps the current rotation and turns it further; the other modes
            // bring north up and let the pointer direction set the new north.
            if (r.getMode() == IlvManagerViewRotateInteractor.DYNAMIC_CONTINUOUS_MODE) {
                r.startDragAt(e.getX(), e.getY(), true);
                r.refreshGhost();
            } else {
                r.startDrag(e.getX(), e.getY());
            }
        } else if (e.getButton() == r.getResetButton()) {
            r.resetRotation();
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (!dragging) {
            return;
        }
        IlvManagerViewRotateInteractor r = interactor;
        r.updateAngle(e.getX(), e.getY());
        // The view turns about the interactor's centre, truncated to whole pixels, by the angle
        // that updateAngle has just derived from the pointer.
        r.rotateView((int) r.center.x, (int) r.center.y, r.getMouseDegrees());
        r.refreshGhost();
    }

    public void mouseReleased(MouseEvent e) {
        // The release of any button ends an active drag, and releases outside a drag do nothing.
        if (dragging) {
            dragging = false;
            interactor.finishDrag();
        }
    }

    public void keyPressed(KeyEvent e) {
        IlvManagerViewRotateInteractor r = interactor;
        int code = e.getKeyCode();
        // If the two rotate key codes are equal, that key always counts as counterclockwise.
        boolean counterClock = code == r.getRotateCounterClockCode();
        if (counterClock || code == r.getRotateClockCode()) {
            // Without a compass on the view the keys turn it around its centre.
            if (!r.isGhostVisible()) {
                IlvManagerView view = r.getManagerView();
                // Integer halves of the view size; an 801-pixel-wide view, for example, is centred
                // at x = 400.
                r.setCenter(view.getWidth() / 2, view.getHeight() / 2);
            }
            r.rotateByStep(counterClock);
        } else if (code == r.getResetCode()) {
            r.resetRotation();
        }
    }

    public void transformerChanged(TransformerChangedEvent e) {
        if (!dragging) {
            // Geographic north is recomputed only outside a drag, but the view is repainted either
            // way.
            interactor.updateGeographicNorth();
        }
        interactor.repaint();
    }

    /**
     * The remaining listener methods are required by the interfaces and deliberately do nothing.
     */
    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
