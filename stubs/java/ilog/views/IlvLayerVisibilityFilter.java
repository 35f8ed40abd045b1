// Stand-in for the graphics framework's layer visibility filter (ilog.views.IlvLayerVisibilityFilter):
// decides whether a manager layer is shown in a view.
package ilog.views;

public abstract class IlvLayerVisibilityFilter
{
  public abstract boolean isVisible(IlvManagerLayer layer, IlvManagerView view);
}
