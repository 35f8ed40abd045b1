// Stand-in for the graphics framework's layer-visibility event (ilog.views.event): the layer was
// shown or hidden, everywhere (view null) or in one view.
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;

public class ManagerLayerVisibilityEvent extends ManagerLayerEvent
{
  private final IlvManagerView view;
  private final boolean visible;

  public ManagerLayerVisibilityEvent(IlvManager manager, IlvManagerLayer layer,
                                     IlvManagerView view, boolean visible)
  {
    super(manager, layer);
    this.view = view;
    this.visible = visible;
  }

  public IlvManagerView getManagerView()
  {
    return view;
  }

  public Object getNewValue()
  {
    return Boolean.valueOf(visible);
  }
}
