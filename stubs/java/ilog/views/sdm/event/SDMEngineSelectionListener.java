// Stand-in for the diagrammer's selection listener (ilog.views.sdm.event.SDMEngineSelectionListener).
package ilog.views.sdm.event;

import java.util.EventListener;

public interface SDMEngineSelectionListener extends EventListener
{
  void selectionChanged(SDMEngineSelectionEvent event);
}
