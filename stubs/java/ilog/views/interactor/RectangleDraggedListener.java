// Stand-in for the graphics framework's rectangle-dragged listener (ilog.views.interactor).
package ilog.views.interactor;

import java.util.EventListener;

public interface RectangleDraggedListener extends EventListener
{
  void rectangleDragged(RectangleDraggedEvent event);
}
