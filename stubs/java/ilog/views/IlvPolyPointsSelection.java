// Stand-in for the graphics framework's selection of a poly-points object
// (ilog.views.IlvPolyPointsSelection): drawn as the plain selection box.
package ilog.views;

public class IlvPolyPointsSelection extends IlvDrawSelection
{
  public IlvPolyPointsSelection(IlvGraphic object)
  {
    super(object);
  }
}
