// Stand-in for the graphics framework's rectangle-dragged event (ilog.views.interactor): the
// rectangle a drag interactor got, in manager coordinates, and the mouse event that ended it.
package ilog.views.interactor;

import ilog.views.IlvRect;
import java.awt.event.MouseEvent;
import java.util.EventObject;

public class RectangleDraggedEvent extends EventObject
{
  private final IlvRect rect;
  private final MouseEvent originalEvent;

  public RectangleDraggedEvent(IlvDragRectangleInteractor source, IlvRect rect,
                               MouseEvent originalEvent)
  {
    super(source);
    this.rect = rect;
    this.originalEvent = originalEvent;
  }

  /** The dragged rectangle in manager coordinates. */
  public IlvRect getRectangle()
  {
    return rect;
  }

  public MouseEvent getOriginalEvent()
  {
    return originalEvent;
  }
}
