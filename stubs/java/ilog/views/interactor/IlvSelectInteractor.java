// Stand-in for the graphics framework's selection interactor
// (ilog.views.interactor.IlvSelectInteractor): a click selects the topmost object under the
// mouse (or nothing), a drag from a selected movable object moves the selection.
package ilog.views.interactor;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.IlvManagerViewInteractor;
import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

public class IlvSelectInteractor extends IlvManagerViewInteractor
{
  private IlvGraphic grabbed;
  private IlvPoint last;
  private boolean opaqueDragSelection, opaqueMove, opaquePolyPointsEdition;

  public IlvSelectInteractor()
  {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  /**
   * Only stored here and never read: unlike the framework's interactor, this stub has no drag
   * rectangle or point editing and always moves the selection directly.
   */
  public void setOpaqueDragSelection(boolean b) { opaqueDragSelection = b; }
  public void setOpaqueMove(boolean b) { opaqueMove = b; }
  public void setOpaquePolyPointsEdition(boolean b) { opaquePolyPointsEdition = b; }

  protected void processMouseEvent(MouseEvent e)
  {
    super.processMouseEvent(e);
    IlvManager m = getManager();
    if (m == null)
      return;
    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
      IlvPoint p = new IlvPoint(e.getX(), e.getY());
      IlvTransformer t = getTransformer();
      IlvPoint mp = new IlvPoint(p);
      t.inverse(mp);
      grabbed = null;
      for (IlvGraphicEnumeration en = m.getObjects(); en.hasMoreElements();) {
        IlvGraphic g = en.nextElement();
        if (g.boundingBox(t).contains(p) && g.contains(mp, p, t))
          grabbed = g;
      }
      // Every press clears the selection, so unlike the framework, no modifier key adds an object
      // to it.
      m.deSelectAll(true);
      if (grabbed != null)
        m.setSelected(grabbed, true, true);
      if (grabbed != null && e.isPopupTrigger() && grabbed.getPopupMenuName() != null)
        ilog.views.swing.IlvPopupMenuManager.showPopupMenu(grabbed.getPopupMenuName(), grabbed,
                                                          getManagerView(), e.getX(), e.getY());
      last = mp;
    } else if (e.getID() == MouseEvent.MOUSE_RELEASED)
      grabbed = null;
  }

  protected void processMouseMotionEvent(MouseEvent e)
  {
    super.processMouseMotionEvent(e);
    IlvManager m = getManager();
    if (e.getID() != MouseEvent.MOUSE_DRAGGED || grabbed == null || m == null
        || !m.isMovable(grabbed))
      return;
    IlvPoint mp = new IlvPoint(e.getX(), e.getY());
    getTransformer().inverse(mp);
    final IlvTransformer move = new IlvTransformer(1, 0, 0, 1, mp.x - last.x, mp.y - last.y);
    last = mp;
    m.applyToObject(grabbed, new IlvApplyObject() {
        public void apply(IlvGraphic g, Object arg)
        {
          g.applyTransform(move);
        }
      }, null, true);
  }
}
