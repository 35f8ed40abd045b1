// Stand-in for the graphics framework's named-property listener (ilog.views.event).
package ilog.views.event;

import java.util.EventListener;

public interface NamedPropertyListener extends EventListener
{
  void propertyChanged(NamedPropertyEvent event);
}
