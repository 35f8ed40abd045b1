// Stand-in for the graphics framework's manager-layer event (ilog.views.event).
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import java.util.EventObject;

public class ManagerLayerEvent extends EventObject
{
  private final IlvManagerLayer layer;

  public ManagerLayerEvent(IlvManager manager, IlvManagerLayer layer)
  {
    super(manager);
    this.layer = layer;
  }

  public IlvManagerLayer getLayer()
  {
    return layer;
  }

  public IlvManager getManager()
  {
    return (IlvManager)getSource();
  }
}
