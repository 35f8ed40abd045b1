// Stand-in for the graphics framework's pan interactor (ilog.views.interactor.IlvPanInteractor):
// dragging with the first button moves the view's contents with the mouse.
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class IlvPanInteractor extends IlvManagerViewInteractor
{
  private boolean dragging;
  private int lastX, lastY;
  private Cursor savedCursor;

  public IlvPanInteractor()
  {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  protected void attach(IlvManagerView view)
  {
    super.attach(view);
    savedCursor = view.getCursor();
    view.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
  }

  protected void detach()
  {
    getManagerView().setCursor(savedCursor);
    dragging = false;
    super.detach();
  }

  protected void processMouseEvent(MouseEvent e)
  {
    super.processMouseEvent(e);
    if (e.getID() == MouseEvent.MOUSE_PRESSED
        && (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
      dragging = true;
      lastX = e.getX();
      lastY = e.getY();
    } else if (e.getID() == MouseEvent.MOUSE_RELEASED)
      dragging = false;
  }

  protected void processMouseMotionEvent(MouseEvent e)
  {
    super.processMouseMotionEvent(e);
    if (dragging && e.getID() == MouseEvent.MOUSE_DRAGGED && getManagerView() != null) {
      getManagerView().translate(e.getX() - lastX, e.getY() - lastY, true);
      lastX = e.getX();
      lastY = e.getY();
    }
  }
}
