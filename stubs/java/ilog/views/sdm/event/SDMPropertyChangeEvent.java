// Stand-in for the diagrammer's model property event (ilog.views.sdm.event.SDMPropertyChangeEvent).
package ilog.views.sdm.event;

import java.util.EventObject;

public class SDMPropertyChangeEvent extends EventObject
{
  private final Object object;
  private final String[] propertyNames;

  public SDMPropertyChangeEvent(Object model, Object object, String[] propertyNames)
  {
    super(model);
    this.object = object;
    this.propertyNames = propertyNames;
  }

  /** The model object whose properties changed. */
  public Object getObject()
  {
    return object;
  }

  /** The names of the changed properties, or null when unknown. */
  public String[] getPropertyNames()
  {
    return propertyNames;
  }
}
