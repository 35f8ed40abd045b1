// Stand-in for ilog.views.graphic.IlvPolyline: an open line through points, drawn with Java2D.
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsInterface;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.io.IOException;

/**
 * A polyline. Points are in manager coordinates; the line width is in manager units (it zooms),
 * limited on screen to the maximum line width when that is positive.
 */
public class IlvPolyline extends IlvGraphic implements IlvPolyPointsInterface
{
  /** Pick distance added around the line, in pixels. */
  static final float PICK = 2;

  private IlvPoint[] points;
  private Color foreground = Color.black;
  private float lineWidth;
  private float maximumLineWidth;
  private int lineJoin = BasicStroke.JOIN_MITER;
  private int endCap = BasicStroke.CAP_BUTT;
  private float[] lineStyle;

  public IlvPolyline(IlvPoint[] points)
  {
    this(points, false);
  }

  /** A polyline through copies of points; when close is true the last point repeats the first. */
  public IlvPolyline(IlvPoint[] points, boolean close)
  {
    // Here the boolean closes the line by repeating the first point, and the array is always
    // copied. In the JViews IlvPolyline, the boolean of this constructor instead says whether the
    // points array is copied.
    this.points = Close(IlvPointArray.Copy(points), close);
  }

  public IlvPolyline(IlvPolyline source)
  {
    super(source);
    points = IlvPointArray.Copy(source.points);
    foreground = source.foreground;
    lineWidth = source.lineWidth;
    maximumLineWidth = source.maximumLineWidth;
    lineJoin = source.lineJoin;
    endCap = source.endCap;
    lineStyle = source.lineStyle;
  }

  public IlvPolyline(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    points = ReadPoints(stream.readFloatArray("points"));
    foreground = stream.readColor("foreground");
    lineWidth = stream.readFloat("lineWidth");
    maximumLineWidth = stream.readFloat("maximumLineWidth");
    lineJoin = stream.readInt("lineJoin");
    endCap = stream.readInt("endCap");
    lineStyle = stream.readFloatArray("lineStyle");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("points", WritePoints(points));
    stream.write("foreground", foreground);
    stream.write("lineWidth", lineWidth);
    stream.write("maximumLineWidth", maximumLineWidth);
    stream.write("lineJoin", lineJoin);
    stream.write("endCap", endCap);
    stream.write("lineStyle", lineStyle);
  }

  static IlvPoint[] Close(IlvPoint[] p, boolean close)
  {
    if (!close || p.length < 2 || p[0].equals(p[p.length - 1]))
      return p;
    IlvPoint[] c = new IlvPoint[p.length + 1];
    System.arraycopy(p, 0, c, 0, p.length);
    c[p.length] = new IlvPoint(p[0]);
    return c;
  }

  static float[] WritePoints(IlvPoint[] p)
  {
    float[] a = new float[2 * p.length];
    for (int i = 0; i < p.length; i++) {
      a[2 * i] = p[i].x;
      a[2 * i + 1] = p[i].y;
    }
    return a;
  }

  static IlvPoint[] ReadPoints(float[] a)
  {
    IlvPoint[] p = new IlvPoint[a.length / 2];
    for (int i = 0; i < p.length; i++)
      p[i] = new IlvPoint(a[2 * i], a[2 * i + 1]);
    return p;
  }

  public IlvGraphic copy()
  {
    return new IlvPolyline(this);
  }

  /** Copies of the points, in manager coordinates. */
  public IlvPoint[] getPoints()
  {
    return IlvPointArray.Copy(points);
  }

  public Color getForeground()
  {
    return foreground;
  }

  public void setForeground(Color c)
  {
    foreground = c;
  }

  public float getLineWidth()
  {
    return lineWidth;
  }

  public void setLineWidth(float width)
  {
    lineWidth = width;
  }

  /** The largest width, in pixels, the line takes on screen; 0 for no limit. */
  public float getMaximumLineWidth()
  {
    return maximumLineWidth;
  }

  public void setMaximumLineWidth(float width)
  {
    maximumLineWidth = width;
  }

  /** A BasicStroke join constant. */
  public int getLineJoin()
  {
    return lineJoin;
  }

  public void setLineJoin(int join)
  {
    lineJoin = join;
  }

  /** A BasicStroke cap constant. */
  public int getEndCap()
  {
    return endCap;
  }

  public void setEndCap(int cap)
  {
    endCap = cap;
  }

  /** The dash pattern in manager units, or null for a solid line. */
  public float[] getLineStyle()
  {
    return lineStyle;
  }

  public void setLineStyle(float[] dashes)
  {
    lineStyle = dashes;
  }

  /** The width of the line on screen through t, at least 1. */
  float screenWidth(IlvTransformer t)
  {
    float w = (float)(getLineWidth() * (t == null ? 1 : t.zoomFactor()));
    if (getMaximumLineWidth() > 0 && w > getMaximumLineWidth())
      w = getMaximumLineWidth();
    return Math.max(w, 1);
  }

  private IlvPoint[] transformed(IlvTransformer t)
  {
    IlvPoint[] p = IlvPointArray.Copy(points);
    if (t != null)
      for (IlvPoint q : p)
        t.apply(q);
    return p;
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    IlvPoint[] p = transformed(t);
    GeneralPath path = new GeneralPath();
    for (int i = 0; i < p.length; i++) {
      if (i == 0)
        path.moveTo(p[i].x, p[i].y);
      else
        path.lineTo(p[i].x, p[i].y);
    }
    float[] dash = getLineStyle();
    if (dash != null && t != null) {
      dash = dash.clone();
      for (int i = 0; i < dash.length; i++)
        dash[i] *= (float)t.zoomFactor();
    }
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setColor(getForeground());
    g2.setStroke(new BasicStroke(screenWidth(t), getEndCap(), getLineJoin(), 10, dash, 0));
    g2.draw(path);
    g2.dispose();
  }

  public IlvRect boundingBox(IlvTransformer t)
  {
    IlvPoint[] p = transformed(t);
    IlvRect r = new IlvRect(p.length == 0 ? 0 : p[0].x, p.length == 0 ? 0 : p[0].y, 0, 0);
    for (IlvPoint q : p)
      r.add(q.x, q.y);
    float h = screenWidth(t) / 2;
    r.reshape(r.x - h, r.y - h, r.width + 2 * h, r.height + 2 * h);
    return r;
  }

  /** Whether tp lies within half the line width (plus a pick margin) of the drawn line. */
  public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t)
  {
    IlvPoint[] q = transformed(t);
    double d = screenWidth(t) / 2 + PICK;
    for (int i = 0; i < q.length; i++) {
      IlvPoint a = q[i], b = q[i + 1 < q.length ? i + 1 : i];
      if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, tp.x, tp.y) <= d)
        return true;
    }
    return false;
  }

  public void applyTransform(IlvTransformer t)
  {
    for (IlvPoint q : points)
      t.apply(q);
  }

  public int getPointsCardinal()
  {
    return points.length;
  }

  public IlvPoint getPointAt(int index, IlvTransformer t)
  {
    IlvPoint p = new IlvPoint(points[index]);
    if (t != null)
      t.apply(p);
    return p;
  }

  public void movePoint(int index, float x, float y, IlvTransformer t)
  {
    points[index] = Untransformed(x, y, t);
  }

  public void insertPoint(int index, float x, float y, IlvTransformer t)
  {
    IlvPoint[] p = new IlvPoint[points.length + 1];
    System.arraycopy(points, 0, p, 0, index);
    p[index] = Untransformed(x, y, t);
    System.arraycopy(points, index, p, index + 1, points.length - index);
    points = p;
  }

  public void removePoint(int index, IlvTransformer t)
  {
    IlvPoint[] p = new IlvPoint[points.length - 1];
    System.arraycopy(points, 0, p, 0, index);
    System.arraycopy(points, index + 1, p, index, p.length - index);
    points = p;
  }

  static IlvPoint Untransformed(float x, float y, IlvTransformer t)
  {
    IlvPoint p = new IlvPoint(x, y);
    if (t != null)
      t.inverse(p);
    return p;
  }

  public boolean allowsPointInsertion()
  {
    return true;
  }

  /** A polyline keeps at least two points. */
  public boolean allowsPointRemoval()
  {
    return points.length > 2;
  }

  public boolean allowsPointMove(int index)
  {
    return true;
  }

  public boolean pointsInBBox()
  {
    return true;
  }
}
