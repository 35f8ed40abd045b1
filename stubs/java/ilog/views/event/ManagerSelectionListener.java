// Stand-in for the graphics framework's manager-selection listener (ilog.views.event).
package ilog.views.event;

import java.util.EventListener;

public interface ManagerSelectionListener extends EventListener
{
  void selectionChanged(ManagerSelectionChangedEvent event);
}
