// Stand-in for the diagrammer's selection event (ilog.views.sdm.event.SDMEngineSelectionEvent).
package ilog.views.sdm.event;

import java.util.EventObject;

public class SDMEngineSelectionEvent extends EventObject
{
  private final Object dataObject;

  public SDMEngineSelectionEvent(Object engine, Object dataObject)
  {
    super(engine);
    this.dataObject = dataObject;
  }

  /** The model object whose selection changed. */
  public Object getDataObject()
  {
    return dataObject;
  }
}
