// Stand-in for the graphics framework's event for a view given another manager (ilog.views.event).
package ilog.views.event;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import java.util.EventObject;

public class ManagerChangedEvent extends EventObject
{
  private final IlvManager oldValue, newValue;

  public ManagerChangedEvent(IlvManagerView view, IlvManager oldValue, IlvManager newValue)
  {
    super(view);
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public IlvManager getOldValue()
  {
    return oldValue;
  }

  public IlvManager getNewValue()
  {
    return newValue;
  }
}
