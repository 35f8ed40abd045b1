// Stand-in for the framework's property sheet change event (ilog.views.util.psheet.IlvPropertyChangeEvent).
package ilog.views.util.psheet;

import java.beans.PropertyChangeEvent;

public class IlvPropertyChangeEvent extends PropertyChangeEvent
{
  public IlvPropertyChangeEvent(Object target, String name, Object oldValue, Object newValue)
  {
    super(target, name, oldValue, newValue);
  }
}
