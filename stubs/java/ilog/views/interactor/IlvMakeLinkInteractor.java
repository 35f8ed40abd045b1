// Stand-in for the graphics framework's link creation interactor (ilog.views.interactor): the first press must hit an accepted origin graphic, presses on empty places add bends, and a press on an accepted destination graphic ends the link, made by the link factory (else a plain IlvLinkImage).
package ilog.views.interactor;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvLinkImage;
import ilog.views.IlvPoint;
import java.awt.Color;

public class IlvMakeLinkInteractor extends IlvMakePolyPointsInteractor
{
  private IlvLinkImageFactory linkFactory;
  private IlvGraphic origin, destination;
  private Color foreground = Color.black;

  protected boolean acceptPoint(IlvPoint p)
  {
    IlvGraphic g = graphicAt(p);
    if (origin == null) {
      if (g == null || !acceptOrigin(p, g))
        return false;
      origin = g;
      reInitialize();
      return true;
    }
    if (g != null && g != origin && acceptDestination(p, g)) {
      destination = g;
    }
    return true;
  }

  protected boolean isEnded(int nPoints, int clickCount)
  {
    return destination != null;
  }

  /** The topmost graphic, not a link, whose box on the view holds p (manager coordinates). */
  private IlvGraphic graphicAt(IlvPoint p)
  {
    IlvGraphic hit = null;
    IlvPoint v = new IlvPoint(p);
    getTransformer().apply(v);
    for (IlvGraphicEnumeration e = getManager().getObjects(); e.hasMoreElements(); ) {
      IlvGraphic g = e.nextElement();
      if (!(g instanceof IlvLinkImage) && g.boundingBox(getTransformer()).contains(v.x, v.y))
        hit = g;
    }
    return hit;
  }

  protected boolean acceptOrigin(IlvPoint p, IlvGraphic g) { return g != null; }
  protected boolean acceptDestination(IlvPoint p, IlvGraphic g) { return g != null; }

  protected IlvGraphic makePolyPoint(IlvPoint[] pts)
  {
    IlvGraphic from = origin, to = destination;
    origin = destination = null;
    if (linkFactory != null)
      return linkFactory.createObject(from, to, pts, false);
    IlvLinkImage link = new IlvLinkImage(from, to, true);
    link.setForeground(foreground);
    return link;
  }

  public void setLinkFactory(IlvLinkImageFactory f) { linkFactory = f; }
  public void setForeground(Color c) { foreground = c; }
}
