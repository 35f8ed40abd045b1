/*
 * Zooms a manager view around the mouse: holding a zoom or unzoom button starts a timer that keeps
 * zooming, a drag pans the view, and the wheel and arrow keys apply single zoom steps. On attach
 * the interactor saves and removes the view's own mouse and wheel listeners, installs its own and
 * swaps the cursor; detach undoes both in reverse. The listeners share currentPoint as the zoom
 * center, while skipCount and unzoomPressed link the drag and key handlers to the timer task,
 * which runs on the java.util.Timer background thread.
 */
package ilog.views.maps.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.interactor.IlvPermanentInteractorInterface;
import ilog.views.maps.IlvMapUtil;
import ilog.views.util.IlvImageUtil;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements a manager view interactor that continuously 
 * zooms in the view.
 * 
 */
public class IlvContinuousZoomInteractor extends IlvManagerViewInteractor 
implements IlvPermanentInteractorInterface{
	private boolean permanent;

	/**
	 * Non-null only while a zoom button is held; each press builds a fresh Timer because a
	 * cancelled Timer cannot be scheduled again.
	 */
	private Timer timer;
	/**
	 * Milliseconds from a button press to the first timer step; also sets how long zooming pauses
	 * after a drag.
	 */
	private int delay = 50;
	/**
	 * Milliseconds between timer steps; Timer.schedule rejects a period that is not positive.
	 */
	private int period = 10;
	/**
	 * Zoom center for every zoomin call, kept up to date by press, release, move, drag and wheel
	 * events.
	 */
	private IlvPoint currentPoint = new IlvPoint();
	private IlvPoint pressPoint = new IlvPoint();
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	/**
	 * With 1.06, each step scales the view by 6 percent in or out about currentPoint.
	 */
	private double continuousZoomFactor = 1.06;
	private double instantZoomFactor = 1.5;
	private MouseWheelListener mouseWheelListener;
	private KeyListener keyListener;
    private int zoomInKeyCode  = KeyEvent.VK_UP;
    private int zoomOutKeyCode = KeyEvent.VK_DOWN;
    private int unzoomKeyCode  = KeyEvent.VK_CONTROL;
    /**
     * Written by the key listener and read only by the timer task, where it swaps the two buttons'
     * directions.
     */
    private boolean unzoomPressed;
    /**
     * Number of upcoming timer ticks to skip, so zooming pauses while the user drags.
     */
    private int skipCount;
    private int zoomButton = MouseEvent.BUTTON1; 
    private int unzoomButton = MouseEvent.BUTTON3;
    
    private Cursor zoomCursor;
    private Cursor previousCursor;
    
    /**
     * Listeners taken from the view on attach and given back on detach; null when nothing is held.
     */
    private MouseWheelListener[] savedWheelListeners;
    private MouseListener[] savedMouseListeners;

    /**
     * Builds the custom cursor once and caches it; returns null if the image cannot be read.
     */
    Cursor loadCursor() {
	try {
	    if (zoomCursor == null) {
		String iconName = IlvMapUtil.getString(getClass(), "IlvContinuousZoomInteractor.Cursor");
		Image img = IlvImageUtil.loadImageFromFile(getClass(), iconName);
		// Hotspot at the image center, so a 32 by 32 image gives (16, 16).
		Point p = new Point(img.getWidth(null) / 2, img.getHeight(null) / 2);
		String cursorName = IlvMapUtil.getString(getClass(), "IlvContinuousZoomInteractor.CursorName");

		zoomCursor = Toolkit.getDefaultToolkit().createCustomCursor(img, p, cursorName);
	    }
	    return zoomCursor;
	} catch (IOException e) {
	    return null;
	}
	
    }

    MouseListener getMouseListener() {
    	if (mouseListener == null) {
    		mouseListener = new MouseAdapter() {
        	
        	public void mousePressed(final MouseEvent e) {
        	    // Other buttons are ignored, so only the two configured buttons start zooming.
        	    final boolean zoomButtonPressed =     (e.getButton() == zoomButton);
        	    final boolean unzoomButtonPressed =   (e.getButton() == unzoomButton);

        	    if (zoomButtonPressed || unzoomButtonPressed) {
    	            pressPoint.move(e.getX(), e.getY());
    	            currentPoint.move(e.getX(), e.getY());
    	            // A second button pressed while one is held reuses the running timer, keeping
    	            // the first button's direction.
    	            if (timer == null) {
				timer = new Timer();

				TimerTask task = new TimerTask() {
				    @SuppressWarnings("synthetic-access")
				    public void run() {
					if (skipCount > 0) {
					    skipCount--;
					} else {
					    // Without the unzoom key, the unzoom button steps by 1/f and the zoom
					    // button by f; with the unzoom key held, the zoom button steps by 1/f and
					    // the unzoom button by f.
					    boolean zoomin = unzoomButtonPressed;
					    if (isUnzoomPressed()) {
						zoomin   = zoomButtonPressed;
					    }
					    if (zoomin) {
						zoomin(1 / getContinuousZoomFactor());
					    } else {
						zoomin(getContinuousZoomFactor());
					    }
					}
				    }
				};

				// First step after delay ms, then one step roughly every period ms until release.
				timer.schedule(task, delay, period);
    	            }
        	    }
    		}
		
        	public void mouseReleased(MouseEvent e) {
        	    // Cancel and purge stop the task, and resetting skipCount lets the next press zoom
        	    // right after its delay.
        	    if (timer != null) {
        		timer.cancel();
        		timer.purge();
        		timer = null;
        		skipCount = 0;
        	    }
	            currentPoint.move(e.getX(), e.getY());
        	}
    		
    	    };
    	}
	return mouseListener;
    }

	public int getUnzoomKeyCode() {
		return unzoomKeyCode;
	}

	public void setUnzoomKeyCode(int unzoomKeyCode) {
		this.unzoomKeyCode = unzoomKeyCode;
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

	KeyListener getKeyListener() {
		if (keyListener == null) {
			keyListener = new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// The unzoom key state is only read by the timer task. The up and down keys
					// each apply one step per key event: f and 1/f respectively.
					if (e.getKeyCode() == getUnzoomKeyCode()) {
						setUnzoomPressed(true);
					} 
					if (e.getKeyCode() == getZoomInKeyCode()) {
						zoomin(getContinuousZoomFactor());
					} else if (e.getKeyCode() == getZoomOutKeyCode()) {
						zoomin(1 / getContinuousZoomFactor());
					}
				}

				public void keyReleased(KeyEvent e) {
					if (e.getKeyCode() == getUnzoomKeyCode()) {
						setUnzoomPressed(false);
					} 
				}
			};
		}
		return keyListener;
	}

	MouseMotionListener getMouseMotionListener() {
		if (mouseMotionListener == null) {
			mouseMotionListener = new MouseMotionListener() {
				public void mouseDragged(MouseEvent e) {
	        	    float lastX = currentPoint.x ;
	        	    float lastY = currentPoint.y ;
	        	    currentPoint.move(e.getX(), e.getY());
	        	    IlvManagerView gv = getManagerView();
	        	    if (gv == null) return;
	        	    // With delay 50 and period 10, skip is 2*50/10 = 10 ticks, about 100 ms
	        	    // without zooming; when period exceeds twice the delay the integer result is
	        	    // 0, so at least one tick is skipped.
	        	    int skip = (2 * (delay) / getPeriod()) ;
	        	    if (skip <= 0) {
	        		skip = 1;
	        	    }
	        	    setSkipCount(skip);
	        	    // Pans by the mouse movement since the last event, so the content follows the
	        	    // pointer.
	        	    gv.translate(currentPoint.x - lastX, 
	        				 currentPoint.y - lastY, true);
				}
				public void mouseMoved(MouseEvent e) {
					currentPoint.move(e.getX(), e.getY());
				}
			};
		}
		return mouseMotionListener;
	}

	MouseWheelListener getMouseWheelListener() {
		if (mouseWheelListener == null) {
			mouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent evt) {
		        	// A zero scroll amount is not treated as zoom input and is passed on to the
		        	// view's parent.
		        	if (evt.getScrollAmount() != 0){
		        	    final double factor;
		        	    if (isInvertedWheel()) {
		        		// A negative rotation means the wheel turned away from the user; by
		        		// default that zooms by 1/f, and the view's inverted setting swaps the two
		        		// factors.
		        		factor = (evt.getWheelRotation() < 0) ?
		        		    getContinuousZoomFactor(): 1 / getContinuousZoomFactor();
		        	    } else {
		        		factor = (evt.getWheelRotation() < 0) ?
		        		    1 / getContinuousZoomFactor(): getContinuousZoomFactor();
		        	    }
			            currentPoint.move(evt.getX(), evt.getY());
		        	    zoomin(factor);
		        	} else {
		        	    IlvManagerView gv = getManagerView();
		        	    if (gv != null) {
		        		gv.getParent().dispatchEvent(evt);
		        	    }
		        	}
				}
			};
		}
		return mouseWheelListener;
	}
	
	boolean isInvertedWheel() {
	    final IlvManagerView gv = getManagerView();
	    if (gv == null) return false;
	    return gv.isWheelZoomingInverted();
	}

	/**
	 * Scales both axes by the same factor about currentPoint; does nothing while no view is
	 * attached.
	 */
	protected void zoomin(double factor) {
	    IlvManagerView gv = getManagerView();
	    if (gv == null) return;
	    gv.zoom(currentPoint, factor, factor, true); 
	}

	private void installListeners() {
		IlvManagerView managerView = getManagerView();
		if (managerView != null) {
			// The wheel listener goes directly on the view, the others through the interactor's
			// own listener lists.
			managerView.addMouseWheelListener(getMouseWheelListener());
			addMouseListener(getMouseListener());
			addMouseMotionListener(getMouseMotionListener());
			addKeyListener(getKeyListener());
		}
	}

	private void uninstallListeners() {
		IlvManagerView managerView = getManagerView();
		if (managerView != null) {
			managerView.removeMouseWheelListener(getMouseWheelListener());
			removeMouseListener(getMouseListener());
			removeMouseMotionListener(getMouseMotionListener());
			removeKeyListener(getKeyListener());
		}
	}

	private void setUnzoomPressed(boolean unzoomPressed) {
		this.unzoomPressed = unzoomPressed;
	}
	
	private boolean isUnzoomPressed() {
		return unzoomPressed;
	}

	private void setSkipCount(int skipCount) {
		this.skipCount = skipCount;
	}

    private void takeOverListeners() {
	final IlvManagerView gv = getManagerView();
	if (gv == null)
	    return;
	// Only mouse and wheel listeners are taken over, so the view's own handlers do not also react
	// to presses and wheel turns.
	savedMouseListeners = (MouseListener[])gv.getListeners(MouseListener.class);
	for (int i = 0; i < savedMouseListeners.length; i++) {
	    gv.removeMouseListener(savedMouseListeners[i]);
	}
	savedWheelListeners = (MouseWheelListener[])gv.getListeners(MouseWheelListener.class);
	for (int i = 0; i < savedWheelListeners.length; i++) {
	    gv.removeMouseWheelListener(savedWheelListeners[i]);
	}
	installListeners();

    }

    private void restoreListeners() {
	final IlvManagerView gv = getManagerView();
	if (gv == null)
	    return;

	uninstallListeners();

	// Saved listeners are added back in their original order, then the arrays are cleared so a
	// second detach adds nothing.
	if (savedMouseListeners != null) {
	    for (int i = 0; i < savedMouseListeners.length; i++) {
		gv.addMouseListener(savedMouseListeners[i]);
	    }
	}
	savedMouseListeners = null;
	if (savedWheelListeners != null) {
	    for (int i = 0; i < savedWheelListeners.length; i++) {
		gv.addMouseWheelListener(savedWheelListeners[i]);
	    }

	}
	savedWheelListeners = null;
    }

    @Override
    protected void attach(IlvManagerView view) {
	// The superclass attach runs first so getManagerView returns the new view; the previous cursor
	// is saved before it is replaced.
	super.attach(view);
	takeOverListeners();
	if (getManagerView() != null) {
	    previousCursor = getManagerView().getCursor();
	    getManagerView().setCursor(loadCursor());
	}
    }
    
    @Override
    protected void detach() {
	// Listeners and cursor are restored using the view from getManagerView, and only then is the
	// superclass detached.
	restoreListeners();
	if (getManagerView() != null) {
	    getManagerView().setCursor(previousCursor);
	}	
	super.detach();
    }
    
    /**
     * @see ilog.views.interactor.IlvPermanentInteractorInterface#isPermanent()
     */
    public boolean isPermanent() {
        return permanent;
    }

    /**
     * @see ilog.views.interactor.IlvPermanentInteractorInterface#setPermanent(boolean)
     */
    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    /**
     * Gets the minimum duration between two consecutive time steps.
     * @return the minimum delay in ms.
     */
	public int getPeriod() {
		return period;
	}
	
    /**
     * Sets the minimum duration between two consecutive time steps.
     * @param period the minimum delay in ms.
     */
	public void setPeriod(int period) {
		this.period = period;
	    // Cancelling stops any zoom in progress; the next press schedules a new timer with the new
	    // period.
	    if (timer != null) {
		timer.cancel();
		timer.purge();
		timer = null;
	    }		
	}

    /**
     * Gets the continuous zoom factor.
     * @return the dimensionless zoom factor.
     */
	public double getContinuousZoomFactor() {
		return continuousZoomFactor;
	}

    /**
     * Sets the continuous zoom factor.
     * @param continuousZoomFactor the dimensionless zoom factor.
     */	
	public void setContinuousZoomFactor(double continuousZoomFactor) {
		this.continuousZoomFactor = continuousZoomFactor;
	}

    /**
     * Gets the instant zoom factor.
     * @return the dimensionless zoom factor.
     */
	public double getInstantZoomFactor() {
		return instantZoomFactor;
	}

    /**
     * Sets the instant zoom factor.
     * @param instantZoomFactor the dimensionless zoom factor.
     */	
	public void setInstantZoomFactor(double instantZoomFactor) {
		this.instantZoomFactor = instantZoomFactor;
	}

    /**
     * Gets the button for zooming out.
     * @return one of the values MouseEvent.BUTTON-x
     */
	public int getUnzoomButton() {
		return unzoomButton;
	}
    /**
     * Sets the button for zooming out.
     * @param unzoomButton one of the values MouseEvent.BUTTON-x
     */
	public void setUnzoomButton(int unzoomButton) {
		this.unzoomButton = unzoomButton;
	}

    /**
     * Gets the button for zooming in.
     * @return one of the values MouseEvent.BUTTON-x
     */
	public int getZoomButton() {
		return zoomButton;
	}
    /**
     * Sets the button for zooming in.
     * @param zoomButton one of the values MouseEvent.BUTTON-x
     */
	public void setZoomButton(int zoomButton) {
		this.zoomButton = zoomButton;
	}
}
