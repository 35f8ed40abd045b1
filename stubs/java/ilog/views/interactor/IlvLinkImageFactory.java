// Stand-in for the graphics framework's link factory (ilog.views.interactor): builds the link drawn by IlvMakeLinkInteractor.
package ilog.views.interactor;

import ilog.views.IlvGraphic;
import ilog.views.IlvLinkImage;
import ilog.views.IlvPoint;

public interface IlvLinkImageFactory
{
  /** Returns the link from g1 to g2 through points (ends included), or null for none. */
  IlvLinkImage createObject(IlvGraphic g1, IlvGraphic g2, IlvPoint[] points, boolean linkByReference);

  Class getLinkImageClass();
}
