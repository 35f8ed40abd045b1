// Stand-in for the graphics framework's view-interactor listener (ilog.views.event).
package ilog.views.event;

import java.util.EventListener;

public interface InteractorListener extends EventListener
{
  void interactorChanged(InteractorChangedEvent event);
}
