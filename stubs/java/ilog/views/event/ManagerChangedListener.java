// Stand-in for the graphics framework's view-manager listener (ilog.views.event).
package ilog.views.event;

import java.util.EventListener;

public interface ManagerChangedListener extends EventListener
{
  void managerChanged(ManagerChangedEvent event);
}
