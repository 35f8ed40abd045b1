// Stand-in for the graphics framework's named-property event (ilog.views.event): a named
// property was set on (ADDED, with the replaced one as old value) or removed from its holder.
package ilog.views.event;

import ilog.views.IlvNamedProperty;
import java.util.EventObject;

public class NamedPropertyEvent extends EventObject
{
  public static final int PROPERTY_ADDED = 1;
  public static final int PROPERTY_REMOVED = 2;

  private final String name;
  private final IlvNamedProperty oldValue, newValue;

  public NamedPropertyEvent(Object holder, String name, IlvNamedProperty oldValue,
                            IlvNamedProperty newValue)
  {
    super(holder);
    this.name = name;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public int getType()
  {
    return newValue == null ? PROPERTY_REMOVED : PROPERTY_ADDED;
  }

  public String getPropertyName()
  {
    return name;
  }

  public IlvNamedProperty getOldValue()
  {
    return oldValue;
  }

  public IlvNamedProperty getNewValue()
  {
    return newValue;
  }

  /** The manager, layer or graphic holding the property. */
  public Object getGraphicObject()
  {
    return getSource();
  }
}
