package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.event.ManagerChangedEvent;
import ilog.views.event.ManagerChangedListener;
import ilog.views.interactor.IlvManagerMagViewInteractor;
import ilog.views.swing.IlvJManagerViewPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * A Swing component to display the overview of a JViews view holding a
 * map. Whenever the target view is zoomed or translated, the overview is
 * translated accordingly.
 * <p>
 * When used in the standard autozooming and autotranslating mode, the
 * overview automatically displays the largest possible area of the target
 * manager that is centered on the current visible area. </p>
 * The overview component uses an instance of
 * {@link ilog.views.interactor.IlvManagerMagViewInteractor} to perform its
 * job.
 * <p>
 * You can modify the configuration of the interactor using the set and get
 * methods provided by the overview component. Please refer to the
 * interactor class documentation for more details about the automatic
 * zooming and translating modes.
 */
public class IlvJOverview  extends JComponent {

    private IlvManagerMagViewInteractor interactor = null;
    private IlvManagerView view = null;
    private IlvManagerView overviewView = null;
    private IlvJManagerViewPanel overviewPanel = null;
    private ManagerChangedListener managerChangedListener = null;

    /** The name of the overview view */
    public static final String MAPS_OVERVIEW_VIEW_NAME =
        "__IlvMapsOverviewViewname";

    /** Creates a new empty overview object. */
    public IlvJOverview() {
        // The overview owns this view and its panel. The target view is only referenced, through
        // setView.
        overviewView = new IlvManagerView();
        overviewView.setName(MAPS_OVERVIEW_VIEW_NAME);
        overviewPanel = new IlvJManagerViewPanel(overviewView);
        overviewPanel.setDoubleBuffered(true);
        // A preferred size of 100 by 100 pixels, with the aspect ratio kept when the panel is
        // resized.
        overviewView.setPreferredSize(new Dimension(100, 100));
        overviewView.setKeepingAspectRatio(true);
        setLayout(new BorderLayout());
        add("Center", overviewPanel);
        // Must run before the calls below, which go through the interactor field it sets. It also
        // creates the manager listener that setView registers.
        setInteractor(new IlvManagerMagViewInteractor());
        interactor.setAutoZooming(true);
        interactor.setAutoTranslating(true);
        interactor.setAutoZoomConstrained(true);
        // Default configuration: auto zoom, auto translation, constrained zoom, and a magnifier
        // not bounded by the view.
        interactor.setBoundedByView(false);
    }

    /**
     * Sets the magnifier view interactor used to drive the overview object.
     */
    public void setInteractor(IlvManagerMagViewInteractor interactor) {
        // An interactor set earlier is replaced, and a new one gets the current target view.
        if (this.interactor != null)
            overviewView.popInteractor();
        this.interactor = interactor;
        overviewView.pushInteractor(this.interactor);
        if (view != null && interactor != null) {
            interactor.setTarget(view);
            interactor.resetOverview();
        }
        // Each call creates a new listener. setView registers whichever listener is current at
        // that time.
        managerChangedListener = new ManagerChangedListener() {
                // When the target view gets another manager, the overview shows that manager and
                // recomputes its magnifier.
                public void managerChanged(ManagerChangedEvent event){
                    if (IlvJOverview.this.interactor != null) {
                        overviewView.setManager(view.getManager());
                        if (view != null)
                            IlvJOverview.this.interactor.setTarget(view);
                        IlvJOverview.this.interactor.resetOverview();
                    }
                }
            };
    }


    /**
     * Returns the magnifier view interactor holding the overview.
     */
    public IlvManagerMagViewInteractor getInteractor() {
        return interactor;
    }

    /**
     * Turns autotranslation on or off.
     */
    public void setAutoTranslating(boolean autoTranslating) {
        // This and the following accessors delegate directly, so they require a non-null
        // interactor.
        interactor.setAutoTranslating(autoTranslating);
    }

    /**
     * Returns whether autotranslation is on or off.
     */
    public boolean isAutoTranslating() {
        return interactor.isAutoTranslating();
    }

    /**
     * Turns autozoom constrained on or off. When this mode is on, the
     * overview automatically displays the largest possible area of the target
     * manager that is centered on the current visible area.
     */
    public void setAutoZoomConstrained(boolean autoZoomConstrained) {
        interactor.setAutoZoomConstrained(autoZoomConstrained);
    }

    /**
     * Returns whether autozoom constrained mode is on or off.
     */
    public boolean isAutoZoomConstrained() {
        return interactor.isAutoZoomConstrained();
    }

    /**
     * Turns autozoom on or off. When on, the overview automatically adjusts
     * its magnification to adapt to changes in the zoom ratio of the target
     * view panel.
     */
    public void setAutoZooming(boolean autoZooming) {
        interactor.setAutoZooming(autoZooming);
    }

    /**
     * Returns whether autozoom mode is on or off.
     */
    public boolean isAutoZooming() {
        return interactor.isAutoZooming();
    }

    /**
     * Sets whether or not the magnifier display is constrained within the
     * bookmark display.
     */
    public void setBoundedByView(boolean boundedByView) {
        interactor.setBoundedByView(boundedByView);
    }

    /**
     * Returns whether or not the magnifier display is constrained within the
     * bookmark display.
     */
    public boolean isBoundedByView() {
        return interactor.isBoundedByView();
    }

    /**
     * Turns the resizing of the magnifier view mode on or off. When this
     * mode is on, you can resize the magnifier display area interactively by
     * dragging one of the handles at its edges.
     */
    public void setResizingAllowed(boolean resizingAllowed) {
        interactor.setResizingAllowed(resizingAllowed);
    }

    /**
     * Indicates whether or not the resizing of the magnifier view mode is
     * allowed.
     */
    public boolean isResizingAllowed() {
        return interactor.isResizingAllowed();
    }

    /**
     * Sets the drawing line width of the magnifier displayed into the
     * overview. Negative values are ignored.
     */
    public void setLineWidth(int lineWidth) {
        // Zero is accepted; only negative widths are dropped.
        if (lineWidth >= 0)
            interactor.setLineWidth(lineWidth);
    }

    /**
     * Returns the drawing line width of the magnifier displayed into the
     * overview.
     */
    public int getLineWidth() {
        return interactor.getLineWidth();
    }

    /**
     * Sets the size in pixels of the handle displayed into the overview
     * interactor magnifier. Negative values are ignored.
     */
    public void setResizeHandleSize(int resizeHandleSize) {
        // Zero is accepted; only negative sizes are dropped.
        if (resizeHandleSize >= 0)
            interactor.setResizeHandleSize(resizeHandleSize);
    }

    /**
     * Returns the size in pixels of the handle displayed into the overview
     * interactor.
     */
    public int getResizeHandleSize() {
        return interactor.getResizeHandleSize();
    }

    /**
     * Sets the drawing style of the overview magnifier.
     * Authorized values are: <code>IlvManagerMagViewInteractor.
     * DRAW_MAGNIFIER_SIMPLE</code> or
     * <code>IlvManagerMagViewInteractor.DRAW_MAGNIFIER_COMPLEX
     * </code>.
     * @param style The drawing style of the overview magnifier.
     * @see ilog.views.interactor.IlvManagerMagViewInteractor
     */
    public void setDrawingStyle(int style) {
        interactor.setDrawingStyle(style);
    }

    /**
     * Returns the drawing style of the overview magnifier.
     * Possible values are <code>IlvManagerMagViewInteractor.DRAW_MAGNIFIER_SIMPLE</code> 
     * or <code>IlvManagerMagViewInteractor.DRAW_MAGNIFIER_COMPLEX</code>.
     */
    public int getDrawingStyle() {
        return interactor.getDrawingStyle();
    }

    /**
     * Gets the view displaying the map.
     */
    public IlvManagerView getView() {
        return view;
    }

    /**
     * Sets the view and adds it to the overview.
     */
    public void setView(IlvManagerView view) {
        // Null is rejected, so an overview cannot be detached from its view through this method.
        if (view == null)
            throw new IllegalArgumentException("View cannot be null");
        // Unregisters from the previous target view so its manager changes stop resetting this
        // overview.
        if (this.view != null)
            this.view.removeManagerChangedListener(managerChangedListener);
        if (interactor != null) {
            // The overview displays the target view's manager. It is configured before the field
            // is stored. With a null interactor, the overview view is left unchanged.
            overviewView.setManager(view.getManager());
            interactor.setTarget(view);
            interactor.resetOverview();
        }
        this.view = view;
        if (this.view != null){
            this.view.addManagerChangedListener(managerChangedListener);
        }
    }

    /**
     * Returns the view used by this overview for zooming and panning.
     */
        public IlvManagerView getOverviewView(){
        return overviewView;
    }
    /**
     * Resets the overview.
     */
    public void resetOverview(){
        // Null-guarded, unlike the property accessors.
        if (interactor != null)
            interactor.resetOverview();
    }
}
