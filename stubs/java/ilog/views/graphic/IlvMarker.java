// Stand-in for ilog.views.graphic.IlvMarker: a symbol of fixed pixel size at a point.
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;

/**
 * A marker: the type is a combination of the shape bits below, drawn over each other, centred on
 * the point; the size is the half-width in pixels. The constructors and the stream constructor go
 * through the setters, so that subclasses see the values.
 */
public class IlvMarker extends IlvGraphic
{
  public static final int IlvMarkerSquare = 1;
  public static final int IlvMarkerDiamond = 2;
  public static final int IlvMarkerCircle = 4;
  public static final int IlvMarkerCross = 8;
  public static final int IlvMarkerPlus = 16;
  public static final int IlvMarkerFilledSquare = 32;
  public static final int IlvMarkerFilledCircle = 64;
  public static final int IlvMarkerFilledDiamond = 128;
  public static final int IlvMarkerTriangle = 256;
  public static final int IlvMarkerFilledTriangle = 512;

  private IlvPoint point = new IlvPoint();
  private int type = IlvMarkerSquare;
  private int size = 4;
  private Color foreground = Color.black;

  public IlvMarker() {}

  public IlvMarker(IlvPoint p, int type)
  {
    setPoint(p);
    setType(type);
  }

  public IlvMarker(IlvPoint p, int type, int size)
  {
    this(p, type);
    setSize(size);
  }

  public IlvMarker(IlvMarker source)
  {
    super(source);
    setPoint(source.getPoint());
    setType(source.getType());
    setSize(source.getSize());
    setForeground(source.getForeground());
  }

  public IlvMarker(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    setPoint(stream.readPoint("point"));
    setType(stream.readInt("type"));
    setSize(stream.readInt("size"));
    setForeground(stream.readColor("foreground"));
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("point", point);
    stream.write("type", getType());
    stream.write("size", getSize());
    stream.write("foreground", getForeground());
  }

  public IlvGraphic copy()
  {
    return new IlvMarker(this);
  }

  /** A copy of the point, in manager coordinates. */
  public IlvPoint getPoint()
  {
    return new IlvPoint(point);
  }

  /** Moves the marker to a copy of p. */
  public void setPoint(IlvPoint p)
  {
    point = new IlvPoint(p);
  }

  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public int getSize()
  {
    return size;
  }

  public void setSize(int size)
  {
    this.size = size;
  }

  public Color getForeground()
  {
    return foreground;
  }

  public void setForeground(Color c)
  {
    foreground = c;
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    IlvPoint p = getPoint();
    if (t != null)
      t.apply(p);
    g.setColor(getForeground());
    DrawMarker(g, p, getType(), getSize());
  }

  /** Draws the marker shapes of type, of half-width size, centred on p (coordinates of g). */
  public static void DrawMarker(Graphics g, IlvPoint p, int type, int size)
  {
    int x = Math.round(p.x), y = Math.round(p.y), s = size, d = 2 * size;
    int[] dx = {x, x + s, x, x - s}, dy = {y - s, y, y + s, y};
    int[] tx = {x, x + s, x - s}, ty = {y - s, y + s, y + s};
    if ((type & IlvMarkerSquare) != 0) g.drawRect(x - s, y - s, d, d);
    if ((type & IlvMarkerDiamond) != 0) g.drawPolygon(dx, dy, 4);
    if ((type & IlvMarkerCircle) != 0) g.drawOval(x - s, y - s, d, d);
    if ((type & IlvMarkerCross) != 0) {
      g.drawLine(x - s, y - s, x + s, y + s);
      g.drawLine(x - s, y + s, x + s, y - s);
    }
    if ((type & IlvMarkerPlus) != 0) {
      g.drawLine(x - s, y, x + s, y);
      g.drawLine(x, y - s, x, y + s);
    }
    if ((type & IlvMarkerFilledSquare) != 0) g.fillRect(x - s, y - s, d + 1, d + 1);
    if ((type & IlvMarkerFilledCircle) != 0) g.fillOval(x - s, y - s, d + 1, d + 1);
    if ((type & IlvMarkerFilledDiamond) != 0) g.fillPolygon(dx, dy, 4);
    if ((type & IlvMarkerTriangle) != 0) g.drawPolygon(tx, ty, 3);
    if ((type & IlvMarkerFilledTriangle) != 0) g.fillPolygon(tx, ty, 3);
  }

  public IlvRect boundingBox(IlvTransformer t)
  {
    IlvPoint p = getPoint();
    if (t != null)
      t.apply(p);
    int s = getSize();
    return new IlvRect(Math.round(p.x) - s, Math.round(p.y) - s, 2 * s + 1, 2 * s + 1);
  }

  public void applyTransform(IlvTransformer t)
  {
    t.apply(point);
  }

  /** The marker keeps its size in pixels. */
  public boolean zoomable()
  {
    return false;
  }
}
