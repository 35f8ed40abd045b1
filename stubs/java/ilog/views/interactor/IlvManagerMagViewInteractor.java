// Stand-in for the graphics framework's overview interactor
// (ilog.views.interactor.IlvManagerMagViewInteractor): set on an overview view, it draws the area
// a target view shows as a rectangle; dragging the rectangle pans the target view.
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

public class IlvManagerMagViewInteractor extends IlvManagerViewInteractor
{
  public static final int DRAW_MAGNIFIER_SIMPLE = 0;
  public static final int DRAW_MAGNIFIER_COMPLEX = 1;

  private IlvManagerView target;
  private boolean autoZooming, autoTranslating, autoZoomConstrained, boundedByView = true;
  private boolean resizingAllowed = true;
  private int lineWidth = 1, resizeHandleSize = 4, drawingStyle = DRAW_MAGNIFIER_SIMPLE;
  private IlvPoint last;
  private final TransformerListener targetListener = new TransformerListener() {
      public void transformerChanged(TransformerChangedEvent e)
      {
        if (getManagerView() != null)
          getManagerView().repaint();
      }
    };

  public IlvManagerMagViewInteractor()
  {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  public void setTarget(IlvManagerView view)
  {
    if (target != null)
      target.removeTransformerListener(targetListener);
    target = view;
    if (target != null)
      target.addTransformerListener(targetListener);
  }

  public IlvManagerView getTarget() { return target; }
  /**
   * This stub only stores these flags and sizes. Dragging never zooms or resizes anything, and
   * drawing ignores the style and handle size. The library's interactor acts on them.
   */
  public boolean isAutoZooming() { return autoZooming; }
  public void setAutoZooming(boolean b) { autoZooming = b; }
  public boolean isAutoTranslating() { return autoTranslating; }
  public void setAutoTranslating(boolean b) { autoTranslating = b; }
  public boolean isAutoZoomConstrained() { return autoZoomConstrained; }
  public void setAutoZoomConstrained(boolean b) { autoZoomConstrained = b; }
  public boolean isBoundedByView() { return boundedByView; }
  public void setBoundedByView(boolean b) { boundedByView = b; }
  public boolean isResizingAllowed() { return resizingAllowed; }
  public void setResizingAllowed(boolean b) { resizingAllowed = b; }
  public int getLineWidth() { return lineWidth; }
  public void setLineWidth(int w) { lineWidth = w; }
  public int getResizeHandleSize() { return resizeHandleSize; }
  public void setResizeHandleSize(int s) { resizeHandleSize = s; }
  public int getDrawingStyle() { return drawingStyle; }
  public void setDrawingStyle(int s) { drawingStyle = s; }

  /** Fits the overview view to the whole manager, keeping the aspect ratio. */
  public void resetOverview()
  {
    IlvManagerView ov = getManagerView();
    if (ov == null || ov.getManager() == null)
      return;
    IlvRect bbox = ov.getManager().computeBBox(null);
    if (bbox.width <= 0 || bbox.height <= 0 || ov.getWidth() <= 0 || ov.getHeight() <= 0)
      return;
    double s = Math.min(ov.getWidth() / bbox.width, ov.getHeight() / bbox.height);
    ov.setTransformer(new IlvTransformer(s, 0, 0, s,
                                         (ov.getWidth() - s * bbox.width) / 2 - s * bbox.x,
                                         (ov.getHeight() - s * bbox.height) / 2 - s * bbox.y));
  }

  /** The area the target view shows, in overview view coordinates. */
  private IlvRect getMagnifier()
  {
    IlvRect r = new IlvRect(0, 0, target.getWidth(), target.getHeight());
    target.getTransformer().boundingBox(r, true);
    getTransformer().boundingBox(r, false);
    return r;
  }

  protected void processMouseEvent(MouseEvent e)
  {
    super.processMouseEvent(e);
    if (target == null)
      return;
    if (e.getID() == MouseEvent.MOUSE_PRESSED && getMagnifier().contains(e.getX(), e.getY())) {
      last = new IlvPoint(e.getX(), e.getY());
      getTransformer().inverse(last);
    } else if (e.getID() == MouseEvent.MOUSE_RELEASED)
      last = null;
  }

  protected void processMouseMotionEvent(MouseEvent e)
  {
    super.processMouseMotionEvent(e);
    if (last == null || target == null || e.getID() != MouseEvent.MOUSE_DRAGGED)
      return;
    IlvPoint p = new IlvPoint(e.getX(), e.getY());
    getTransformer().inverse(p);
    IlvPoint a = new IlvPoint(last), b = new IlvPoint(p);
    IlvTransformer t = target.getTransformer();
    t.apply(a);
    t.apply(b);
    target.translate(a.x - b.x, a.y - b.y, true);
    last = p;
  }

  protected void drawGhost(Graphics g)
  {
    if (target == null || getManagerView() == null)
      return;
    IlvRect r = getMagnifier();
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setStroke(new BasicStroke(lineWidth));
    g2.setColor(Color.red);
    g2.draw(r);
    g2.dispose();
  }
}
