// Stand-in for ilog.views.graphic.IlvHalfZoomingGraphic: a wrapper whose object grows on screen
// with the square root of the zoom, around an anchor point.
package ilog.views.graphic;

import ilog.views.IlvDirection;
import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.Graphics;
import java.io.IOException;

/**
 * Draws its object scaled around the anchor (manager coordinates) before the view transformer,
 * by scale(zoom of the view). Without an anchor, the anchor is the point of the object's bounding
 * box named by position (IlvDirection flags; Center for its centre).
 */
public class IlvHalfZoomingGraphic extends IlvGraphic
{
  private IlvGraphic object;
  private IlvPoint anchor;

  public IlvHalfZoomingGraphic(IlvGraphic object, int position, IlvPoint anchor)
  {
    this.object = object;
    if (anchor != null) {
      this.anchor = new IlvPoint(anchor);
    } else {
      IlvRect r = object.boundingBox(null);
      float x = (position & IlvDirection.Left) != 0 ? 0 : (position & IlvDirection.Right) != 0 ? 1 : .5f;
      float y = (position & IlvDirection.Top) != 0 ? 0 : (position & IlvDirection.Bottom) != 0 ? 1 : .5f;
      this.anchor = new IlvPoint(r.x + x * r.width, r.y + y * r.height);
    }
  }

  /** A wrapper of a copy of the object of source. */
  public IlvHalfZoomingGraphic(IlvHalfZoomingGraphic source)
  {
    super(source);
    object = source.object.copy();
    anchor = new IlvPoint(source.anchor);
  }

  public IlvHalfZoomingGraphic(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    object = (IlvGraphic)stream.readPersistentObject("object");
    anchor = stream.readPoint("anchor");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("object", object);
    stream.write("anchor", anchor);
  }

  public IlvGraphic copy()
  {
    return new IlvHalfZoomingGraphic(this);
  }

  public IlvGraphic getObject()
  {
    return object;
  }

  /** The scale applied to the object around the anchor, for a view of the given zoom. */
  protected double scale(double zoom)
  {
    return 1 / Math.sqrt(zoom);
  }

  /** The transformer through which the object is drawn in the view of t. */
  private IlvTransformer objectTransformer(IlvTransformer t)
  {
    if (t == null)
      return null;
    double s = scale(t.zoomFactor());
    IlvTransformer o = new IlvTransformer(s, s, anchor);
    o.compose(t);
    return o;
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    object.draw(g, objectTransformer(t));
  }

  public IlvRect boundingBox(IlvTransformer t)
  {
    return object.boundingBox(objectTransformer(t));
  }

  public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t)
  {
    IlvTransformer o = objectTransformer(t);
    IlvPoint q = new IlvPoint(tp);
    if (o != null)
      o.inverse(q);
    return object.contains(q, tp, o);
  }

  /** Moves the anchor by t, and the object with it. */
  public void applyTransform(IlvTransformer t)
  {
    IlvPoint a = new IlvPoint(anchor);
    t.apply(anchor);
    object.applyTransform(new IlvTransformer(1, 0, 0, 1, anchor.x - a.x, anchor.y - a.y));
  }

  public boolean zoomable()
  {
    return false;
  }
}
