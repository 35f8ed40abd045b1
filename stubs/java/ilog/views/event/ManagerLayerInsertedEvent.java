// Stand-in for the graphics framework's layer-inserted event (ilog.views.event).
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;

public class ManagerLayerInsertedEvent extends ManagerLayerEvent
{
  public ManagerLayerInsertedEvent(IlvManager manager, IlvManagerLayer layer)
  {
    super(manager, layer);
  }
}
