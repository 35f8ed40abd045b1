// Stand-in for ilog.views.graphic.IlvFixedSizeGraphic: a wrapper whose object keeps its size on
// screen, around an anchor point.
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * Draws its object at the size it has at zoom 1, its anchor (a copy of the point given, see
 * IlvHalfZoomingGraphic) following the view.
 */
public class IlvFixedSizeGraphic extends IlvHalfZoomingGraphic
{
  public IlvFixedSizeGraphic(IlvGraphic object, int position, IlvPoint anchor)
  {
    super(object, position, anchor);
  }

  public IlvFixedSizeGraphic(IlvFixedSizeGraphic source)
  {
    super(source);
  }

  public IlvFixedSizeGraphic(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
  }

  public IlvGraphic copy()
  {
    return new IlvFixedSizeGraphic(this);
  }

  protected double scale(double zoom)
  {
    return 1 / zoom;
  }
}
