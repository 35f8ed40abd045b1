// Stand-in for ilog.views.graphic.IlvPolylineLinkImage: a link through intermediate points.
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvLinkImage;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.io.IOException;

/**
 * A link whose line goes through editable intermediate points (manager coordinates) between the
 * centres of its nodes; point 0 and the last point are the ends.
 */
public class IlvPolylineLinkImage extends IlvLinkImage
{
  private IlvPoint[] points;

  /** A link through copies of points (null for none). */
  public IlvPolylineLinkImage(IlvGraphic from, IlvGraphic to, boolean oriented, IlvPoint[] points)
  {
    super(from, to, oriented);
    this.points = points == null ? new IlvPoint[0] : IlvPointArray.Copy(points);
  }

  public IlvPolylineLinkImage(IlvPolylineLinkImage source)
  {
    super(source);
    points = IlvPointArray.Copy(source.points);
  }

  public IlvPolylineLinkImage(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    points = IlvPolyline.ReadPoints(stream.readFloatArray("points"));
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("points", IlvPolyline.WritePoints(points));
  }

  public IlvGraphic copy()
  {
    return new IlvPolylineLinkImage(this);
  }

  public int getPointsCardinal()
  {
    return points.length + 2;
  }

  public IlvPoint getPointAt(int index, IlvTransformer t)
  {
    if (index == 0 || index > points.length)
      return super.getPointAt(index == 0 ? 0 : 1, t);
    IlvPoint p = new IlvPoint(points[index - 1]);
    if (t != null)
      t.apply(p);
    return p;
  }

  public void movePoint(int index, float x, float y, IlvTransformer t)
  {
    if (allowsPointMove(index))
      points[index - 1] = IlvPolyline.Untransformed(x, y, t);
  }

  /** Inserts a point before the point at index (1 to the last index). */
  public void insertPoint(int index, float x, float y, IlvTransformer t)
  {
    IlvPoint[] p = new IlvPoint[points.length + 1];
    System.arraycopy(points, 0, p, 0, index - 1);
    p[index - 1] = IlvPolyline.Untransformed(x, y, t);
    System.arraycopy(points, index - 1, p, index, points.length - index + 1);
    points = p;
  }

  public void removePoint(int index, IlvTransformer t)
  {
    if (!allowsPointMove(index))
      return;
    IlvPoint[] p = new IlvPoint[points.length - 1];
    System.arraycopy(points, 0, p, 0, index - 1);
    System.arraycopy(points, index, p, index - 1, p.length - index + 1);
    points = p;
  }

  public boolean allowsPointInsertion()
  {
    return true;
  }

  public boolean allowsPointRemoval()
  {
    return points.length > 0;
  }

  /** Only the intermediate points move. */
  public boolean allowsPointMove(int index)
  {
    return index > 0 && index <= points.length;
  }

  public void applyTransform(IlvTransformer t)
  {
    for (IlvPoint p : points)
      t.apply(p);
  }
}
