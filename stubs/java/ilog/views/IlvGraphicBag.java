// Stand-in for the graphics framework's container interface (ilog.views.IlvGraphicBag): an
// object that holds graphics (a manager, a graphic set).
package ilog.views;

public interface IlvGraphicBag
{
  void addObject(IlvGraphic obj, boolean redraw);

  void removeObject(IlvGraphic obj, boolean redraw);

  IlvGraphicEnumeration getObjects();

  /** Applies f to obj with arg, then updates the bag (bounds, redraw when redraw is true). */
  void applyToObject(IlvGraphic obj, IlvApplyObject f, Object arg, boolean redraw);

  /** The bag that holds this one, or null at top level. */
  IlvGraphicBag getGraphicBag();
}
