// Stand-in for the graphics framework's zoom-box interactor
// (ilog.views.interactor.IlvZoomViewInteractor): the dragged rectangle is zoomed to fill the view.
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import java.awt.event.MouseEvent;

public class IlvZoomViewInteractor extends IlvDragRectangleInteractor
  implements IlvPermanentInteractorInterface
{
  private boolean permanent;

  public boolean isPermanent()
  {
    return permanent;
  }

  public void setPermanent(boolean permanent)
  {
    this.permanent = permanent;
  }

  protected void fireRectangleDraggedEvent(IlvRect rect, MouseEvent originalEvent)
  {
    IlvManagerView view = getManagerView();
    IlvRect r = new IlvRect(getDraggedRectangle());
    if (view != null && r.width > 0 && r.height > 0)
      view.addTransformer(zoomTransformer(r, view));
    super.fireRectangleDraggedEvent(rect, originalEvent);
    if (!permanent && view != null && view.getInteractor() == this)
      view.popInteractor();
  }

  /** The transformer (in view coordinates) that makes r fill the view. */
  IlvTransformer zoomTransformer(IlvRect r, IlvManagerView view)
  {
    double s = Math.min(view.getWidth() / r.width, view.getHeight() / r.height);
    double sx = view.isKeepingAspectRatio() ? s : view.getWidth() / r.width;
    double sy = view.isKeepingAspectRatio() ? s : view.getHeight() / r.height;
    return new IlvTransformer(sx, 0, 0, sy, -sx * r.x, -sy * r.y);
  }
}
