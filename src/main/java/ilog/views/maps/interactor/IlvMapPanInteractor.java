package ilog.views.maps.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.interactor.IlvPanInteractor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A permanent IlvPanInteractor that can be installed
 * on a {@link ilog.views.IlvManagerView}. This interactor can be used at any time by pressing the
 * space bar.
 */
public class IlvMapPanInteractor {
    /*
     * Management of space key.
     */
    boolean spacePanActive;
    /*
     * Internal pan interactor
     */
    IlvPanInteractor panInteractor;
    /*
     * The view this interactor is installed on.
     */
    IlvManagerView view;

    /**
     * Install the interactor on a view.
     * 
     * @param view
     *            The view.
     */
    public void setView(final IlvManagerView view) {
        // Each call adds another key listener and focus listener to the given view, and they act
        // on whichever view was set last.
        this.view = view;
        view.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(final KeyEvent evt) {
            }

            @Override
            public void keyReleased(final KeyEvent evt) {
                if (spacePanActive && evt.getKeyCode() == KeyEvent.VK_SPACE) {
                    IlvMapPanInteractor.this.view.popInteractor();
                    spacePanActive = false;
                }
            }

            @Override
            public void keyPressed(final KeyEvent evt) {
                // Holding space auto-repeats keyPressed, so the flag allows only one push per
                // press.
                if (!spacePanActive && evt.getKeyCode() == KeyEvent.VK_SPACE) {
                    final IlvManagerViewInteractor interactor = IlvMapPanInteractor.this.view.getInteractor();
                    // Nothing is pushed when the pan interactor is already current, for example
                    // after installing it with override. Then the release pops nothing.
                    if (interactor == null || interactor != panInteractor) {
                        installPanInteractor(false);
                        spacePanActive = true;
                    }
                }
            }
        });
        view.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(final FocusEvent e) {
            }

            @Override
            public void focusLost(final FocusEvent e) {
                // A space release may never arrive once focus is gone, so the pushed pan
                // interactor is popped here instead.
                if (spacePanActive) {
                    IlvMapPanInteractor.this.view.popInteractor();
                    spacePanActive = false;
                }
            }
        });
    }

    /**
     * Returns the view.
     * 
     * @return The view.
     */
    public IlvManagerView getView() {
        return view;
    }

    /**
     * Creates the pan interactor. The default implementation simply returns a new
     * IlvPanInteractor.
     * 
     * @return The pan interactor. Never <code>null</code>.
     */
    protected IlvPanInteractor createPanInteractor() {
        return new IlvPanInteractor();
    }

    /**
     * Created once and reused, so the identity check in keyPressed compares against the same
     * instance.
     */
    private IlvPanInteractor getPanInteractor() {
        if (panInteractor == null) {
            panInteractor = createPanInteractor();
        }
        return panInteractor;
    }

    /**
     * With override true, the current interactor is replaced. With false, the pan interactor is
     * pushed so that popInteractor restores the previous one.
     */
    void installPanInteractor(final boolean override) {
        if (override) {
            view.setInteractor(getPanInteractor());
        } else {
            view.pushInteractor(getPanInteractor());
        }
    }
}
