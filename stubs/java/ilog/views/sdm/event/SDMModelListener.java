// Stand-in for the diagrammer's model structure listener (ilog.views.sdm.event.SDMModelListener).
package ilog.views.sdm.event;

import java.util.EventListener;

public interface SDMModelListener extends EventListener
{
  void objectAdded(SDMModelEvent event);

  void objectRemoved(SDMModelEvent event);
}
