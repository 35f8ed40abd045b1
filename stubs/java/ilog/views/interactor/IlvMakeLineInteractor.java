// Stand-in for the graphics framework's line-making interactor
// (ilog.views.interactor.IlvMakeLineInteractor): a press and a release at another place (or two
// clicks) on the view give the two end points, in manager coordinates, of a new graphic made by
// makePolyPoint and added to the manager by addPolyPoints.
package ilog.views.interactor;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvPolyline;
import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;

public class IlvMakeLineInteractor extends IlvManagerViewInteractor
{
  private IlvPoint first;

  public IlvMakeLineInteractor()
  {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
  }

  protected void processMouseEvent(MouseEvent e)
  {
    super.processMouseEvent(e);
    if (getManagerView() == null || !SwingUtilities.isLeftMouseButton(e))
      return;
    IlvPoint p = new IlvPoint(e.getX(), e.getY());
    if (e.getID() == MouseEvent.MOUSE_PRESSED && first == null)
      first = p;
    else if (e.getID() == MouseEvent.MOUSE_RELEASED && first != null && !p.equals(first)) {
      IlvPoint[] points = { first, p };
      first = null;
      for (IlvPoint q : points)
        getTransformer().inverse(q);
      IlvGraphic g = makePolyPoint(points);
      if (g != null)
        addPolyPoints(g);
    }
  }

  /** Makes the graphic for the given points (manager coordinates): a polyline. */
  protected IlvGraphic makePolyPoint(IlvPoint[] points)
  {
    return new IlvPolyline(points);
  }

  /** Adds the made graphic to the manager, in its insertion layer. */
  protected void addPolyPoints(IlvGraphic obj)
  {
    getManager().addObject(obj, true);
  }
}
