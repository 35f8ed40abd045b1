// Stand-in for the graphics framework's magnifying-glass interactor
// (ilog.views.interactor.IlvMagnifyInteractor): while the first button is held, a size x size
// glass centred on the mouse shows the view's contents magnified factor times.
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

public class IlvMagnifyInteractor extends IlvManagerViewInteractor
  implements IlvPermanentInteractorInterface
{
  private short mode;
  private int size = 100;
  private double factor = 2;
  private boolean permanent;
  private int x, y;
  private boolean active;

  public IlvMagnifyInteractor()
  {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  /** 0: a square glass, otherwise a round one. */
  public void setMode(short mode) { this.mode = mode; }
  public void setSize(int size) { this.size = size; }
  public void setFactor(double factor) { this.factor = factor; }
  public boolean isPermanent() { return permanent; }
  public void setPermanent(boolean permanent) { this.permanent = permanent; }

  protected void processMouseEvent(MouseEvent e)
  {
    super.processMouseEvent(e);
    IlvManagerView view = getManagerView();
    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
      active = true;
      move(e);
    } else if (e.getID() == MouseEvent.MOUSE_RELEASED && active) {
      active = false;
      view.repaint();
      if (!permanent)
        view.popInteractor();
    }
  }

  protected void processMouseMotionEvent(MouseEvent e)
  {
    super.processMouseMotionEvent(e);
    if (active && e.getID() == MouseEvent.MOUSE_DRAGGED)
      move(e);
  }

  private void move(MouseEvent e)
  {
    IlvManagerView view = getManagerView();
    view.repaint(x - size / 2 - 1, y - size / 2 - 1, size + 2, size + 2);
    x = e.getX();
    y = e.getY();
    view.repaint(x - size / 2 - 1, y - size / 2 - 1, size + 2, size + 2);
  }

  protected void drawGhost(Graphics g)
  {
    IlvManagerView view = getManagerView();
    if (!active || view == null)
      return;
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      Rectangle2D box = new Rectangle2D.Float(x - size / 2f, y - size / 2f, size, size);
      Shape glass = mode == 0 ? box : new Ellipse2D.Float(x - size / 2f, y - size / 2f, size, size);
      g2.clip(glass);
      g2.setColor(view.getBackground());
      g2.fill(glass);
      IlvTransformer t = view.getTransformer();
      t.compose(new IlvTransformer(factor, 0, 0, factor, x - factor * x, y - factor * y));
      IlvRect r = new IlvRect((float)box.getX(), (float)box.getY(), size, size);
      t.boundingBox(r, true);
      view.getManager().print(g2, r, view, t, false);
      g2.setClip(null);
      g2.setColor(Color.black);
      g2.draw(glass);
    } finally {
      g2.dispose();
    }
  }
}
