// Stand-in for the graphics framework's poly-points factory (ilog.views.interactor): builds the graphic for points entered by a creation interactor.
package ilog.views.interactor;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;

public interface IlvPolyPointsObjectFactory
{
  /** Returns the graphic for the points (manager coordinates), or null for none. */
  IlvGraphic createObject(IlvPoint[] points);
}
