// Stand-in for the graphics framework's rubber-band interactor
// (ilog.views.interactor.IlvDragRectangleInteractor): a press with the start button and a drag
// draw a rectangle on the view; the release tells the listeners, in manager coordinates.
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.event.EventListenerList;

public class IlvDragRectangleInteractor extends IlvManagerViewInteractor
{
  private final EventListenerList rectListeners = new EventListenerList();
  private int startModifier = InputEvent.BUTTON1_MASK;
  private float aspectRatio;
  private boolean dragging;
  private float startX, startY;
  private final IlvRect rect = new IlvRect();
  private Cursor cursor, savedCursor;

  public IlvDragRectangleInteractor()
  {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  protected void attach(IlvManagerView view)
  {
    super.attach(view);
    if (cursor != null) {
      savedCursor = view.getCursor();
      view.setCursor(cursor);
    }
  }

  protected void detach()
  {
    IlvManagerView view = getManagerView();
    if (view != null && cursor != null)
      view.setCursor(savedCursor);
    dragging = false;
    super.detach();
  }

  public void addRectangleDraggedListener(RectangleDraggedListener l)
  {
    rectListeners.add(RectangleDraggedListener.class, l);
  }

  public void removeRectangleDraggedListener(RectangleDraggedListener l)
  {
    rectListeners.remove(RectangleDraggedListener.class, l);
  }

  /** The button masks (InputEvent.BUTTONn_MASK) that may start a drag. */
  public void setStartDragModifier(int modifier)
  {
    startModifier = modifier;
  }

  /** Width / height ratio the rectangle keeps while dragged; 0 for none. */
  public void setRectangleAspectRatio(float ratio)
  {
    aspectRatio = ratio;
  }

  /** Whether the rectangle may follow a rotated view; the stand-in drags view-aligned ones. */
  public boolean isRotationAllowed()
  {
    return false;
  }

  /** The cursor shown on the view while the interactor is attached. */
  public void setCursor(Cursor cursor)
  {
    this.cursor = cursor;
  }

  /** The rectangle being (or last) dragged, in view coordinates. */
  public IlvRect getDraggedRectangle()
  {
    return rect;
  }

  protected void processMouseEvent(MouseEvent e)
  {
    super.processMouseEvent(e);
    if (e.getID() == MouseEvent.MOUSE_PRESSED)
      handleButtonDown(e);
    else if (e.getID() == MouseEvent.MOUSE_RELEASED)
      handleButtonUp(e);
  }

  protected void processMouseMotionEvent(MouseEvent e)
  {
    super.processMouseMotionEvent(e);
    if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragging) {
      repaintRect();
      float w = e.getX() - startX, h = e.getY() - startY;
      if (aspectRatio > 0) {
        float aw = Math.max(Math.abs(w), Math.abs(h) * aspectRatio);
        w = Math.signum(w) * aw;
        h = Math.signum(h) * aw / aspectRatio;
      }
      rect.reshape(Math.min(startX, startX + w), Math.min(startY, startY + h),
                   Math.abs(w), Math.abs(h));
      repaintRect();
    }
  }

  protected boolean handleButtonDown(MouseEvent e)
  {
    if ((e.getModifiers() & startModifier) == 0)
      return false;
    dragging = true;
    startX = e.getX();
    startY = e.getY();
    rect.reshape(startX, startY, 0, 0);
    return true;
  }

  /** Ends the drag and fires the rectangle, converted to manager coordinates. */
  protected boolean handleButtonUp(MouseEvent e)
  {
    if (!dragging)
      return false;
    dragging = false;
    repaintRect();
    IlvRect r = new IlvRect(rect);
    IlvTransformer t = getTransformer();
    if (t != null)
      t.boundingBox(r, true);
    fireRectangleDraggedEvent(r, e);
    return true;
  }

  protected void fireRectangleDraggedEvent(IlvRect rect, MouseEvent originalEvent)
  {
    RectangleDraggedEvent ev = new RectangleDraggedEvent(this, rect, originalEvent);
    for (RectangleDraggedListener l : rectListeners.getListeners(RectangleDraggedListener.class))
      l.rectangleDragged(ev);
  }

  protected void drawGhost(Graphics g)
  {
    if (dragging) {
      g.setColor(Color.black);
      g.drawRect((int)rect.x, (int)rect.y, (int)rect.width, (int)rect.height);
    }
  }

  private void repaintRect()
  {
    IlvManagerView view = getManagerView();
    if (view != null)
      view.repaint((int)rect.x - 1, (int)rect.y - 1, (int)rect.width + 3, (int)rect.height + 3);
  }
}
