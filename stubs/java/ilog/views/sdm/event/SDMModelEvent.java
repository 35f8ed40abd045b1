// Stand-in for the diagrammer's model structure event (ilog.views.sdm.event.SDMModelEvent).
package ilog.views.sdm.event;

import java.util.EventObject;

public class SDMModelEvent extends EventObject
{
  private final Object object;
  private final Object parent;

  public SDMModelEvent(Object model, Object object, Object parent)
  {
    super(model);
    this.object = object;
    this.parent = parent;
  }

  /** The object added or removed. */
  public Object getObject()
  {
    return object;
  }

  /** The parent the object was added to or removed from (null for the top level). */
  public Object getParent()
  {
    return parent;
  }
}
