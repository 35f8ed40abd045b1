// Stand-in for the graphics framework's manager-content listener (ilog.views.event).
package ilog.views.event;

import java.util.EventListener;

public interface ManagerContentChangedListener extends EventListener
{
  void contentsChanged(ManagerContentChangedEvent event);
}
