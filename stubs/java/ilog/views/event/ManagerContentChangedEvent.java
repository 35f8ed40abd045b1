// Stand-in for the graphics framework's manager-content event (ilog.views.event): an object
// was added to, removed from, or reshaped in a manager.
package ilog.views.event;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import java.util.EventObject;

public class ManagerContentChangedEvent extends EventObject
{
  public static final int OBJECT_ADDED = 1;
  public static final int OBJECT_REMOVED = 2;
  public static final int OBJECT_BBOX_CHANGED = 3;

  private final int type;
  private final IlvGraphic graphic;

  public ManagerContentChangedEvent(IlvManager manager, int type, IlvGraphic graphic)
  {
    super(manager);
    this.type = type;
    this.graphic = graphic;
  }

  public int getType()
  {
    return type;
  }

  public IlvGraphic getGraphic()
  {
    return graphic;
  }

  public IlvManager getManager()
  {
    return (IlvManager)getSource();
  }
}
