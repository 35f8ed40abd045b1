// Stand-in for the graphics framework's layer-removed event (ilog.views.event).
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;

public class ManagerLayerRemovedEvent extends ManagerLayerEvent
{
  public ManagerLayerRemovedEvent(IlvManager manager, IlvManagerLayer layer)
  {
    super(manager, layer);
  }
}
