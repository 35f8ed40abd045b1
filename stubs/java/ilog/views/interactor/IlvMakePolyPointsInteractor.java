// Stand-in for the graphics framework's poly-points creation interactor (ilog.views.interactor): each left press adds a point (kept in manager coordinates); a double click, or the second point when multiple points are not allowed, ends the shape, which makePolyPoint builds and addPolyPoints adds to the manager.
package ilog.views.interactor;

import ilog.views.IlvGrapher;
import ilog.views.IlvGraphic;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvPolyline;
import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;

public class IlvMakePolyPointsInteractor extends IlvManagerViewInteractor
  implements IlvPermanentInteractorInterface
{
  private final List<IlvPoint> points = new ArrayList<IlvPoint>();
  private IlvPolyPointsObjectFactory factory;
  private boolean multiple = true, grapherMode, permanent;

  public IlvMakePolyPointsInteractor()
  {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
  }

  protected void processMouseEvent(MouseEvent e)
  {
    super.processMouseEvent(e);
    if (getManagerView() == null || e.getID() != MouseEvent.MOUSE_PRESSED
        || !SwingUtilities.isLeftMouseButton(e))
      return;
    IlvPoint p = new IlvPoint(e.getX(), e.getY());
    getTransformer().inverse(p);
    if (!acceptPoint(p))
      return;
    if (points.isEmpty() || !p.equals(points.get(points.size() - 1)))
      points.add(p);
    if (isEnded(points.size(), e.getClickCount()))
      finish();
  }

  /** Whether the shape ends with the point just added. */
  protected boolean isEnded(int nPoints, int clickCount)
  {
    return nPoints >= 2 && (clickCount >= 2 || !multiple);
  }

  /** Whether the pressed point (manager coordinates) is taken; all are by default. */
  protected boolean acceptPoint(IlvPoint p)
  {
    return true;
  }

  /** Ends the shape: builds it from the points, adds it, and pops the interactor unless permanent. */
  protected void finish()
  {
    IlvPoint[] pts = getPoints(false);
    reInitialize();
    IlvGraphic g = makePolyPoint(pts);
    if (g != null)
      addPolyPoints(g);
    if (!permanent)
      getManagerView().popInteractor();
  }

  /** The points entered so far, in view coordinates if inView, else in manager coordinates. */
  public IlvPoint[] getPoints(boolean inView)
  {
    IlvPoint[] r = new IlvPoint[points.size()];
    for (int i = 0; i < r.length; i++) {
      r[i] = new IlvPoint(points.get(i));
      if (inView)
        getTransformer().apply(r[i]);
    }
    return r;
  }

  /** Forgets the points entered so far. */
  public void reInitialize()
  {
    points.clear();
  }

  /** Builds the graphic: through the object factory, else a polyline. */
  protected IlvGraphic makePolyPoint(IlvPoint[] pts)
  {
    return factory != null ? factory.createObject(pts) : new IlvPolyline(pts);
  }

  /** Adds the graphic to the manager's insertion layer (as a node in grapher mode). */
  protected void addPolyPoints(IlvGraphic g)
  {
    if (grapherMode && getManager() instanceof IlvGrapher)
      ((IlvGrapher) getManager()).addNode(g, true);
    else
      getManager().addObject(g, true);
  }

  public void setObjectFactory(IlvPolyPointsObjectFactory f) { factory = f; }
  public IlvPolyPointsObjectFactory getObjectFactory() { return factory; }
  public void setAllowingMultiplePoints(boolean b) { multiple = b; }
  public void setGrapherMode(boolean b) { grapherMode = b; }
  public boolean isGrapherMode() { return grapherMode; }
  public void setPermanent(boolean b) { permanent = b; }
  public boolean isPermanent() { return permanent; }
}
