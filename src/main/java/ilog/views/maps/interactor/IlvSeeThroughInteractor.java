package ilog.views.maps.interactor;

import ilog.views.IlvGraphicUtil;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.interactor.IlvPermanentInteractorInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * An interactor to allow for looking through a layer.
 * 
 * This interactor creates a "see through box", much like a second view,
 * but located in only one place in a view.
 * 
 * Applications can select which layers are shown in the "see through box"
 * through the {@link #getLayers() layers} property.
 * 
 * To use the see-through interactor - activate the interactor and press the mouse
 * button inside the view. The box follows the mouse while it is dragged and is
 * hidden when the button is released. If the interactor is not permanent, it is
 * removed from the view on release.
 * 
 * If {@link #isIncludeRegisteredLayers() includeRegisteredLayers} is true only the
 * registered layers are shown in the box. Otherwise all layers except the registered
 * ones are shown in the box.
 */
public class IlvSeeThroughInteractor
        extends IlvManagerViewInteractor
        implements IlvPermanentInteractorInterface {

    boolean permanent;

    int size;

    BufferedImage buffer;

    /**
     * drawingRect is always size x size. setSize keeps it in step.
     */
    IlvRect drawingRect = new IlvRect(); // the rect containing the see through.
                                         // stored in view coordinates.

    boolean active; // if the see through is visible and drawn.

    IlvRect lastRect; // for erasing the previous see through image.

    boolean ensuringVisible = true; // false while the view is getting translated to
                             // show the drawingRect

    ArrayList layers = new ArrayList(); // the layers to show in the see
                                        // through.

    boolean includeRegisteredLayers = true; // to show only the registered layers
                                            // instead of hiding them

    /**
     * Creates an IlvSeeThroughInteractor.
     */
    public IlvSeeThroughInteractor() {
        super();
        enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK | 
                     java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK); 
        // size starts at 0, so this call always differs from the current size and sets
        // drawingRect. active is false, so nothing is repainted.
        setSize(128); // square of 128x128 by default;
    }

    protected void attach(IlvManagerView view) {
        super.attach(view);
    }

    protected void detach() {
        // Erases the box only if it was actually painted, that is, if lastRect is set. The buffer
        // is dropped so a later attach renders it anew.
        if (active) {
            if (lastRect != null) {
                active = false;
                getManagerView().invalidateRect(lastRect);
                lastRect = null;
                getManagerView().reDrawViews();
            }
        }
        super.detach();
        buffer = null;
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            active = true;
            IlvPoint point = new IlvPoint(e.getX(), e.getY());
            // Centres the box on the press point. For example, a press at (200,150) with size 128
            // gives a box origin of (136,86).
            drawingRect.move(point.x - drawingRect.width * 0.5f,
                             point.y - drawingRect.height * 0.5f);
            getManagerView().invalidateRect(drawingRect);
            getManagerView().reDrawViews();
        }
        if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            active = false;
            if (lastRect != null) {
                getManagerView().invalidateRect(lastRect);
            }            
            lastRect = null;
            getManagerView().reDrawViews();
            if (!isPermanent() && 
                getManagerView() != null) {
            	getManagerView().popInteractor();
            }
        }

    }

    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
        	IlvManagerView view = getManagerView();
        	if(view != null){
	            IlvTransformer t = getTransformer();
	            IlvPoint point = new IlvPoint(e.getX(), e.getY());
	            drawingRect.move(point.x - drawingRect.width * 0.5f,
	                             point.y - drawingRect.height * 0.5f);
	            // The old and new box areas are converted to manager coordinates with the
	            // transformer from before ensureVisible. They are converted back with the one from
	            // after it, so the invalidated areas follow any scroll. lastRect is converted in
	            // place.
	            IlvRect previousClipRect= new IlvRect(drawingRect);
	            t.boundingBox(previousClipRect, true);
	            if (lastRect != null) {
	                t.boundingBox(lastRect, true);
	            }
	            // While ensuringVisible is false, handleExpose draws nothing, so no box is painted
	            // during the view translation.
	            ensuringVisible = false;
	            ensureVisible(point);
	            ensuringVisible = true;
	            IlvTransformer t2 = getTransformer();
	            t2.boundingBox(previousClipRect, false);
	            if (lastRect != null) {
	                t2.boundingBox(lastRect, false);
	            }
	            if (lastRect != null) {
	                view.invalidateRect(lastRect);
	            }
	            view.invalidateRect(previousClipRect);
	            lastRect = null;
	            view.reDrawViews();
        	}
        }
    }

    /**
     * Sets the size of the see-through.
     *
     * @param size The new size.
     */
    public final void setSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Invalid size : " + size);
        }
        if (this.size != size) {
            int oldSize = this.size;
            this.size = size;
            drawingRect.width = size;
            drawingRect.height = size;
            buffer = null;
            if (active) {
                if (lastRect != null) {
                    getManagerView().invalidateRect(lastRect);
                    lastRect = null;
                }
                // Shifts the origin by half the size change so the box keeps its centre. For
                // example, going from 128 to 64 moves it by +32. Going from 128 to 65 moves it by
                // 63 / 2 = 31 in integer arithmetic.
                drawingRect.move(drawingRect.x + (oldSize - size) / 2,
                                 drawingRect.y + (oldSize - size) / 2);
                getManagerView().invalidateRect(drawingRect);
                getManagerView().reDrawViews();
            }
        }
    }

    /*
     * Paints the see through image on the given graphics
     */
    protected void drawSeeThrough(Graphics g) {
        if (buffer == null) {
            return;
        }
        // Rounds the centre first and then subtracts the rounded half size. For example, x = 10.4
        // and width 128 give centre 74 and x 10.
        int centerX = Math.round(drawingRect.x + drawingRect.width / 2.0f);
        int centerY = Math.round(drawingRect.y + drawingRect.height / 2.0f);
        int x = centerX - (int)Math.round(drawingRect.width / 2.0f);
        int y = centerY - (int)Math.round(drawingRect.height / 2.0f);
        int wi = Math.round(drawingRect.width);
        int he = Math.round(drawingRect.height);
        g.drawImage(buffer, x, y, wi, he, null);
    }

    protected void handleExpose(Graphics g) {
        if (active && ensuringVisible) {
            Rectangle cr = g.getClipBounds();
            Dimension viewSize = getManagerView().getSize();
            // This is the part of the box that lies inside the view, clamped at 0 and at the
            // view's width and height.
            Rectangle r =
                    new Rectangle(
                            Math.max(0, Math.round(drawingRect.x)),
                            Math.max(0, Math.round(drawingRect.y)),
                            Math.min(viewSize.width, Math.round(drawingRect.x
                                    + drawingRect.width))
                                    - Math.max(0, Math.round(drawingRect.x)),
                            Math.min(viewSize.height, Math.round(drawingRect.y
                                    + drawingRect.height))
                                    - Math.max(0, Math.round(drawingRect.y)));
            // If the clip covers the whole box, the image is re-rendered and painted now. If it
            // covers only part, the whole box is invalidated so a later expose covers it fully.
            if (cr.contains(r)) { // if contains the offscreen render the image
                                  // and show as exposure handler.
                renderImage();
                paintSeeThrough(g);
            } else if (cr.intersects(r)) { // if only intersects invalidate the
                                           // previous offscreen and rerender
                getManagerView().invalidateRect(drawingRect);
                getManagerView().reDrawViews();
                paintSeeThrough(g);
            }
        }
    }

    private void renderImage() {
        if (buffer == null) {
            // The buffer is reused across exposes until setSize or detach clears it.
            buffer = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        }
        Graphics g = buffer.getGraphics();
        try {
            printView(g);
            g.setColor(Color.black);
            // The border is drawn at size - 1 so that it falls inside the image.
            g.drawRect(0, 0, size - 1, size - 1);
        } finally {
            g.dispose();
        }
    }

    /**
     * Returns the rotation of the view's x axis in degrees. For example, if (1000,0) maps straight
     * below (0,0), atan2 gives 90.
     */
    private double getViewAngle() {
        IlvTransformer t = getManagerView().getTransformer();
        final float dx = 1000.0f;
        IlvPoint p1 = new IlvPoint(0, 0);
        IlvPoint p2 = new IlvPoint(dx, 0);
        t.apply(p1);
        t.apply(p2);
        return Math.toDegrees(Math.atan2(p2.y - p1.y, p2.x - p1.x));
    }

    private void printView(Graphics g) {
        Color color = getManagerView().getBackground();
        if (color == null) {
            color = getManagerView().getParent().getBackground();
        }
        g.setColor(color);
            
        g.fillRect(0, 0, size, size);
        double angle = getViewAngle();
        IlvRect clipRect = new IlvRect(drawingRect);

        IlvTransformer transformer = getManagerView().getTransformer();
        if (angle != 0) {
            // The rotation is undone around the box centre, so clipRect is the manager area seen
            // in the box, aligned with the map axes.
            transformer.rotate(drawingRect.getCenterX(), drawingRect.getCenterY(), -angle);
        }        
        transformer.boundingBox(clipRect, true);

        IlvTransformer renderTransformer = new IlvTransformer();
        // Maps clipRect onto the buffer, from (0,0) to (width, height). The view's rotation is
        // then reapplied around the buffer centre so the box matches the view's orientation.
        IlvTransformer.computeTransformer(clipRect,
                                          new IlvRect(0, 0,
                                                      drawingRect.width,
                                                      drawingRect.height),
                                          renderTransformer);
        if (angle != 0.0) {        	
            float hwidth = drawingRect.width / 2.0f;
            float hheight = drawingRect.height / 2.0f;
            IlvPoint center = new IlvPoint(hwidth, hheight);
            renderTransformer.compose(new IlvTransformer(center, angle));
        }
        g = g.create();
        try {
            if (getManagerView().isAntialiasing()) {
                IlvGraphicUtil.StartAntiAliasing(g);
            }
            // Layer visibility is switched only for this print and then set back from the returned
            // array.
            boolean[] visible = applyLayerVisibility();
            getManagerView().getManager().print(g, clipRect, getManagerView(), renderTransformer, false);
            restoreLayerVisibility(visible);
        } finally {
        	g.dispose();
        }
    }

    // Hides all layers and shows only the ones registered in this interactor
    // (the reverse when includeRegisteredLayers is false).
    // Store the visible attributes so that it can be restored later.
    boolean[] applyLayerVisibility() {
        IlvManagerView mv = getManagerView();
        if (mv==null)
        	return null;
        
        IlvManager mgr = mv.getManager();
        final int count = mgr.getLayersCount();
        boolean[] visible = new boolean[count];
        for (int i = 0; i < count; ++i) {
            visible[i] = mgr.isVisible(mv, i);
            mgr.setVisible(mv, i, !isIncludeRegisteredLayers(), false); 
        }      
        Iterator iterator;
        for (iterator = layers.iterator(); iterator.hasNext();) {
            IlvManagerLayer ml = (IlvManagerLayer)iterator.next();
            mgr.setVisible(mv, ml.getIndex(), isIncludeRegisteredLayers(), false);
        }
        return visible;
    }

    void restoreLayerVisibility(boolean[] visible) {
        if (visible == null) {
            return;
        }
        IlvManagerView mv = getManagerView();
        if (mv == null)
            return;
        IlvManager mgr = mv.getManager();
        int count = visible.length;
        for (int i = 0; i < count; ++i) {
            mgr.setVisible(mv, i, visible[i], false);
        }
    }

    private void paintSeeThrough(Graphics g) {
        // lastRect records where the box was painted, so the next move or release can erase it.
        if (lastRect == null) {
            lastRect = new IlvRect();
        }
        IlvRect toRepaint = getDrawingRect();
        lastRect.reshape(toRepaint.x, toRepaint.y, toRepaint.width, toRepaint.height);
        drawSeeThrough(g);
    }

    /**
     * Returns the rectangle to redraw within this interactor.
     * 
     * @return The drawing rectangle;
     */
    protected IlvRect getDrawingRect() {
        return drawingRect;
    }

    /**
     * Tests whether this interactor is a <i>permanent</i> interactor. For
     * information on permanent interactors, see IlvPermanentInteractorInterface.
     */
    public boolean isPermanent() {
        return permanent;
    }

    /**
     * Specifies whether this interactor is a <i>permanent</i> interactor. For
     * information on permanent interactors, see IlvPermanentInteractorInterface.
     */
    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    /**
     * Sets the layers to put in the See Through.
     * 
     * @param layers ArrayList of IlvManagerLayers. If null an empty
     *        list is used.
     */
    public void setLayers(ArrayList layers) {
        // The given list is kept as is, not copied, so later changes to it affect the see-through.
        this.layers = layers;
        if (this.layers == null) {
            this.layers = new ArrayList();
        }
    }

    /**
     * Add a layer to the layers of the see through.
     * 
     * @param layer The layer to add.
     */
    public void addLayer(IlvManagerLayer layer) {
        layers.add(layer);
    }

    /**
     * Removes the given layer from the see-through.
     * 
     * @param layer The layer to remove.
     */
    public void removeLayer(IlvManagerLayer layer) {
        layers.remove(layer);
    }

    /**
     * Returns the list of layers visible in the see through window when
     * {@link #isIncludeRegisteredLayers() includeRegisteredLayers} is true.
     */
    public ArrayList getLayers() {
        return layers;
    }

    /**
     * Returns the size of the see-through.
     */
    public int getSize() {
        return size;
    }
    
    /**
     * Returns true if only the registered layers (set by calling {@link #setLayers(ArrayList)} or
     * {@link #addLayer(IlvManagerLayer)}) are visible in the see-through.<br>
     * Otherwise these layers are hidden and all the other ones are visible in the see-through.
     */
    public boolean isIncludeRegisteredLayers() {
    	return includeRegisteredLayers;
    }
    
    /**
     * Sets if the layers registered by calling {@link #setLayers(ArrayList)} or
     * {@link #addLayer(IlvManagerLayer)} are included in the see-through. 
     */
    public void setIncludeRegisteredLayers(boolean flag) {
    	this.includeRegisteredLayers = flag;
    }

}
