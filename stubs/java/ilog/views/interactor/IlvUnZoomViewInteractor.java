// Stand-in for the graphics framework's unzoom-box interactor
// (ilog.views.interactor.IlvUnZoomViewInteractor): the whole view shrinks into the dragged
// rectangle.
package ilog.views.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

public class IlvUnZoomViewInteractor extends IlvZoomViewInteractor
{
  IlvTransformer zoomTransformer(IlvRect r, IlvManagerView view)
  {
    return super.zoomTransformer(r, view).getInverse();
  }
}
