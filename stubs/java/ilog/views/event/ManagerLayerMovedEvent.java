// Stand-in for the graphics framework's layer-moved event (ilog.views.event).
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;

public class ManagerLayerMovedEvent extends ManagerLayerEvent
{
  public ManagerLayerMovedEvent(IlvManager manager, IlvManagerLayer layer)
  {
    super(manager, layer);
  }
}
