// Stand-in for the graphics framework's view interactor base (ilog.views.IlvManagerViewInteractor):
// attached to one view, it gets the view's mouse and key events (those it enabled or has
// listeners for) and may paint over the view.
package ilog.views;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import javax.swing.event.EventListenerList;

public class IlvManagerViewInteractor
{
  private IlvManagerView view;
  private long eventMask;
  private final EventListenerList listeners = new EventListenerList();

  public IlvManagerViewInteractor() {}

  /** Called when the interactor becomes the view's interactor. */
  protected void attach(IlvManagerView view)
  {
    this.view = view;
  }

  /** Called when the interactor stops being the view's interactor. */
  protected void detach()
  {
    view = null;
  }

  public IlvManagerView getManagerView()
  {
    return view;
  }

  public IlvManager getManager()
  {
    return view == null ? null : view.getManager();
  }

  public IlvTransformer getTransformer()
  {
    return view == null ? null : view.getTransformer();
  }

  protected final void enableEvents(long mask)
  {
    eventMask |= mask;
  }

  /** Paints over the view after its contents: by default the ghost. */
  protected void handleExpose(Graphics g)
  {
    drawGhost(g);
  }

  /** Draws the interactor's temporary drawing (rubber band, compass...) over the view. */
  protected void drawGhost(Graphics g) {}

  /** Whether the ghost is drawn in XOR mode; the stand-in always paints it plainly. */
  public void setXORGhost(boolean xor) {}

  /** Scrolls the view so that p (view coordinates) is inside it. */
  public void ensureVisible(IlvPoint p)
  {
    if (view == null)
      return;
    float dx = p.x < 0 ? -p.x : p.x > view.getWidth() ? view.getWidth() - p.x : 0;
    float dy = p.y < 0 ? -p.y : p.y > view.getHeight() ? view.getHeight() - p.y : 0;
    if (dx != 0 || dy != 0)
      view.translate(dx, dy, true);
  }

  public void addMouseListener(MouseListener l) { listeners.add(MouseListener.class, l); }
  public void removeMouseListener(MouseListener l) { listeners.remove(MouseListener.class, l); }
  public void addMouseMotionListener(MouseMotionListener l) { listeners.add(MouseMotionListener.class, l); }
  public void removeMouseMotionListener(MouseMotionListener l) { listeners.remove(MouseMotionListener.class, l); }
  public void addKeyListener(KeyListener l) { listeners.add(KeyListener.class, l); }
  public void removeKeyListener(KeyListener l) { listeners.remove(KeyListener.class, l); }

  /** Hands an event of the view to the matching process method. */
  protected void processEvent(AWTEvent e)
  {
    int id = e.getID();
    if (id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED) {
      if ((eventMask & AWTEvent.MOUSE_MOTION_EVENT_MASK) != 0
          || listeners.getListenerCount(MouseMotionListener.class) > 0)
        processMouseMotionEvent((MouseEvent)e);
    } else if (e instanceof MouseEvent && id != MouseEvent.MOUSE_WHEEL) {
      if ((eventMask & AWTEvent.MOUSE_EVENT_MASK) != 0
          || listeners.getListenerCount(MouseListener.class) > 0)
        processMouseEvent((MouseEvent)e);
    } else if (e instanceof KeyEvent) {
      if ((eventMask & AWTEvent.KEY_EVENT_MASK) != 0
          || listeners.getListenerCount(KeyListener.class) > 0)
        processKeyEvent((KeyEvent)e);
    }
  }

  protected void processMouseEvent(MouseEvent e)
  {
    for (MouseListener l : listeners.getListeners(MouseListener.class)) {
      switch (e.getID()) {
      case MouseEvent.MOUSE_PRESSED: l.mousePressed(e); break;
      case MouseEvent.MOUSE_RELEASED: l.mouseReleased(e); break;
      case MouseEvent.MOUSE_CLICKED: l.mouseClicked(e); break;
      case MouseEvent.MOUSE_ENTERED: l.mouseEntered(e); break;
      case MouseEvent.MOUSE_EXITED: l.mouseExited(e); break;
      default:
      }
    }
  }

  protected void processMouseMotionEvent(MouseEvent e)
  {
    for (MouseMotionListener l : listeners.getListeners(MouseMotionListener.class)) {
      if (e.getID() == MouseEvent.MOUSE_DRAGGED)
        l.mouseDragged(e);
      else
        l.mouseMoved(e);
    }
  }

  protected void processKeyEvent(KeyEvent e)
  {
    for (KeyListener l : listeners.getListeners(KeyListener.class)) {
      switch (e.getID()) {
      case KeyEvent.KEY_PRESSED: l.keyPressed(e); break;
      case KeyEvent.KEY_RELEASED: l.keyReleased(e); break;
      case KeyEvent.KEY_TYPED: l.keyTyped(e); break;
      default:
      }
    }
  }
}
