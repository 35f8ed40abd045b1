// Stand-in for the diagrammer's model property listener (ilog.views.sdm.event.SDMPropertyChangeListener).
package ilog.views.sdm.event;

import java.util.EventListener;

public interface SDMPropertyChangeListener extends EventListener
{
  void propertyChanged(SDMPropertyChangeEvent event);
}
