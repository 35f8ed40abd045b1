// Stand-in for ilog.views.graphic.IlvGeneralPath: a Java2D shape placed by its own transformer,
// filled and stroked with paints and a stroke.
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A shape, given in its own coordinates, that its transformer maps to manager coordinates.
 * When paint zoomed is on, the stroke is in manager units and zooms; otherwise it is in pixels.
 * When paint absolute is on, the paints are in device space; otherwise they follow the view.
 * Drawing reads every attribute through its getter.
 */
public class IlvGeneralPath extends IlvGraphic
{
  private Shape shape = new GeneralPath();
  private IlvTransformer transformer = new IlvTransformer();
  private Paint fillPaint = Color.lightGray;
  private Paint strokePaint = Color.black;
  private Stroke stroke = new BasicStroke(1);
  private boolean fillOn;
  private boolean strokeOn = true;
  private boolean paintAbsolute;
  private boolean paintZoomed;
  private float maximumStrokeWidth;

  public IlvGeneralPath() {}

  public IlvGeneralPath(Shape shape)
  {
    setShape(shape);
  }

  public IlvGeneralPath(IlvGeneralPath source)
  {
    super(source);
    shape = new GeneralPath(source.shape);
    transformer = new IlvTransformer(source.transformer);
    fillPaint = source.fillPaint;
    strokePaint = source.strokePaint;
    stroke = source.stroke;
    fillOn = source.fillOn;
    strokeOn = source.strokeOn;
    paintAbsolute = source.paintAbsolute;
    paintZoomed = source.paintZoomed;
    maximumStrokeWidth = source.maximumStrokeWidth;
  }

  /** Paints other than colours and strokes other than BasicStroke are not saved. */
  public IlvGeneralPath(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    shape = ReadShape(stream, "shape");
    double[] m = stream.readDoubleArray("transformer");
    transformer = new IlvTransformer(m[0], m[1], m[2], m[3], m[4], m[5]);
    fillPaint = stream.readColor("fillPaint");
    strokePaint = stream.readColor("strokePaint");
    float[] s = stream.readFloatArray("stroke");
    if (s != null)
      stroke = new BasicStroke(s[0], (int)s[1], (int)s[2], s[3], stream.readFloatArray("dash"), s[4]);
    fillOn = stream.readBoolean("fillOn");
    strokeOn = stream.readBoolean("strokeOn");
    paintAbsolute = stream.readBoolean("paintAbsolute");
    paintZoomed = stream.readBoolean("paintZoomed");
    maximumStrokeWidth = stream.readFloat("maximumStrokeWidth");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    WriteShape(stream, "shape", shape);
    IlvTransformer t = transformer;
    stream.write("transformer",
                 new double[] {t.getx11(), t.getx12(), t.getx21(), t.getx22(), t.getx0(), t.gety0()});
    stream.write("fillPaint", fillPaint instanceof Color ? (Color)fillPaint : null);
    stream.write("strokePaint", strokePaint instanceof Color ? (Color)strokePaint : null);
    if (stroke instanceof BasicStroke) {
      BasicStroke b = (BasicStroke)stroke;
      stream.write("stroke", new float[] {b.getLineWidth(), b.getEndCap(), b.getLineJoin(),
                                          b.getMiterLimit(), b.getDashPhase()});
      stream.write("dash", b.getDashArray());
    } else {
      stream.write("stroke", (float[])null);
    }
    stream.write("fillOn", fillOn);
    stream.write("strokeOn", strokeOn);
    stream.write("paintAbsolute", paintAbsolute);
    stream.write("paintZoomed", paintZoomed);
    stream.write("maximumStrokeWidth", maximumStrokeWidth);
  }

  /** Writes a shape as its winding rule, segment types and coordinates. */
  static void WriteShape(IlvOutputStream stream, String key, Shape s) throws IOException
  {
    List<Integer> types = new ArrayList<Integer>();
    List<Float> coords = new ArrayList<Float>();
    float[] c = new float[6];
    PathIterator i = s.getPathIterator(null);
    int rule = i.getWindingRule();
    for (; !i.isDone(); i.next()) {
      int type = i.currentSegment(c);
      types.add(type);
      for (int k = 0; k < 2 * Count(type); k++)
        coords.add(c[k]);
    }
    int[] t = new int[types.size() + 1];
    t[0] = rule;
    for (int k = 1; k < t.length; k++)
      t[k] = types.get(k - 1);
    float[] f = new float[coords.size()];
    for (int k = 0; k < f.length; k++)
      f[k] = coords.get(k);
    stream.write(key + "Segments", t);
    stream.write(key + "Coords", f);
  }

  static GeneralPath ReadShape(IlvInputStream stream, String key) throws IlvReadFileException
  {
    int[] t = stream.readIntArray(key + "Segments");
    float[] c = stream.readFloatArray(key + "Coords");
    GeneralPath p = new GeneralPath(t[0]);
    int k = 0;
    for (int i = 1; i < t.length; i++) {
      switch (t[i]) {
      case PathIterator.SEG_MOVETO: p.moveTo(c[k], c[k + 1]); break;
      case PathIterator.SEG_LINETO: p.lineTo(c[k], c[k + 1]); break;
      case PathIterator.SEG_QUADTO: p.quadTo(c[k], c[k + 1], c[k + 2], c[k + 3]); break;
      case PathIterator.SEG_CUBICTO:
        p.curveTo(c[k], c[k + 1], c[k + 2], c[k + 3], c[k + 4], c[k + 5]);
        break;
      default: p.closePath();
      }
      k += 2 * Count(t[i]);
    }
    return p;
  }

  /** The number of points of a segment type. */
  static int Count(int type)
  {
    switch (type) {
    case PathIterator.SEG_MOVETO: case PathIterator.SEG_LINETO: return 1;
    case PathIterator.SEG_QUADTO: return 2;
    case PathIterator.SEG_CUBICTO: return 3;
    default: return 0;
    }
  }

  public IlvGraphic copy()
  {
    return new IlvGeneralPath(this);
  }

  /** The shape, in its own coordinates. */
  public Shape getShape()
  {
    return shape;
  }

  /** Sets the shape, given in manager coordinates: the transformer becomes the identity. */
  public void setShape(Shape shape)
  {
    this.shape = shape;
    transformer = new IlvTransformer();
  }

  /** Sets the shape in its own coordinates, keeping the transformer. */
  public void setInternalShape(Shape shape)
  {
    this.shape = shape;
  }

  /** A copy of the transformer from the shape's coordinates to manager coordinates; never null. */
  public IlvTransformer getTransformer()
  {
    return new IlvTransformer(transformer);
  }

  public Paint getFillPaint()
  {
    return fillPaint;
  }

  public void setFillPaint(Paint paint)
  {
    fillPaint = paint;
  }

  public Paint getStrokePaint()
  {
    return strokePaint;
  }

  public void setStrokePaint(Paint paint)
  {
    strokePaint = paint;
  }

  public Stroke getStroke()
  {
    return stroke;
  }

  public void setStroke(Stroke stroke)
  {
    this.stroke = stroke;
  }

  public boolean isFillOn()
  {
    return fillOn;
  }

  public void setFillOn(boolean on)
  {
    fillOn = on;
  }

  public boolean isStrokeOn()
  {
    return strokeOn;
  }

  public void setStrokeOn(boolean on)
  {
    strokeOn = on;
  }

  public boolean isPaintAbsolute()
  {
    return paintAbsolute;
  }

  public void setPaintAbsolute(boolean absolute)
  {
    paintAbsolute = absolute;
  }

  public boolean isPaintZoomed()
  {
    return paintZoomed;
  }

  public void setPaintZoomed(boolean zoomed)
  {
    paintZoomed = zoomed;
  }

  /**
   * Sets the widest the stroke can be, in stroke units; the bounding box leaves room for it so
   * that it does not change with the stroke used at a given zoom.
   */
  public void setMaximumStrokeWidth(float width)
  {
    maximumStrokeWidth = width;
  }

  /** Whether contains counts the inside of the shape when it is not filled: always false here. */
  public boolean isContainsWhenNotFilled()
  {
    return false;
  }

  /** The transformer from the shape's coordinates to those of the view of t. */
  private AffineTransform full(IlvTransformer t)
  {
    AffineTransform a = transformer.getAffineTransform();
    if (t != null)
      a.preConcatenate(t.getAffineTransform());
    return a;
  }

  /** The outline as drawn through a (device coordinates), or null when not stroked. */
  private Shape strokedOutline(AffineTransform a)
  {
    Stroke s = getStroke();
    if (!isStrokeOn() || s == null)
      return null;
    if (isPaintZoomed())
      return a.createTransformedShape(s.createStrokedShape(getShape()));
    return s.createStrokedShape(a.createTransformedShape(getShape()));
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    AffineTransform a = full(t);
    Graphics2D g2 = (Graphics2D)g.create();
    if (isFillOn() && getFillPaint() != null)
      fill(g2, a.createTransformedShape(getShape()), getFillPaint(), a);
    Shape outline = strokedOutline(a);
    if (outline != null && getStrokePaint() != null)
      fill(g2, outline, getStrokePaint(), a);
    g2.dispose();
  }

  /** Fills s (device coordinates) with p, which follows a unless paint absolute is on. */
  private void fill(Graphics2D g2, Shape s, Paint p, AffineTransform a)
  {
    if (!isPaintAbsolute() && !(p instanceof Color)) {
      try {
        Graphics2D g3 = (Graphics2D)g2.create();
        g3.transform(a);
        g3.setPaint(p);
        g3.fill(a.createInverse().createTransformedShape(s));
        g3.dispose();
        return;
      } catch (NoninvertibleTransformException e) {
        // falls back on device space
      }
    }
    g2.setPaint(p);
    g2.fill(s);
  }

  public IlvRect boundingBox(IlvTransformer t)
  {
    AffineTransform a = full(t);
    java.awt.geom.Rectangle2D b = a.createTransformedShape(getShape()).getBounds2D();
    double h = 0;
    if (isStrokeOn()) {
      Stroke s = getStroke();
      h = Math.max(maximumStrokeWidth, s instanceof BasicStroke ? ((BasicStroke)s).getLineWidth() : 1);
      if (isPaintZoomed())
        h *= Math.sqrt(Math.abs(a.getDeterminant()));
      h = h / 2 + 1;
    }
    return new IlvRect(b.getX() - h, b.getY() - h, b.getWidth() + 2 * h, b.getHeight() + 2 * h);
  }

  /** Whether tp is inside the shape when it is filled, or on its stroked outline. */
  public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t)
  {
    AffineTransform a = full(t);
    if ((isFillOn() || isContainsWhenNotFilled())
        && a.createTransformedShape(getShape()).contains(tp))
      return true;
    Shape outline = strokedOutline(a);
    if (outline == null)
      return false;
    return outline.contains(tp)
      || new BasicStroke(2 * IlvPolyline.PICK).createStrokedShape(outline).contains(tp);
  }

  /** Composes the transformer with t; the shape is kept. */
  public void applyTransform(IlvTransformer t)
  {
    transformer.compose(t);
  }

  /** The points of the shape's segments (end and control points), in manager coordinates. */
  private List<IlvPoint> points()
  {
    List<IlvPoint> l = new ArrayList<IlvPoint>();
    float[] c = new float[6];
    for (PathIterator i = getShape().getPathIterator(transformer.getAffineTransform());
         !i.isDone(); i.next()) {
      int n = Count(i.currentSegment(c));
      for (int k = 0; k < n; k++)
        l.add(new IlvPoint(c[2 * k], c[2 * k + 1]));
    }
    return l;
  }

  public int getPointsCardinal()
  {
    return points().size();
  }

  public IlvPoint getPointAt(int index, IlvTransformer t)
  {
    IlvPoint p = points().get(index);
    if (t != null)
      t.apply(p);
    return p;
  }

  /** Moves the point at index (see getPointAt) to (x, y), given in the view of t. */
  public void movePoint(int index, float x, float y, IlvTransformer t)
  {
    IlvPoint p = IlvPolyline.Untransformed(x, y, t);
    transformer.inverse(p);
    PathIterator i = getShape().getPathIterator(null);
    GeneralPath path = new GeneralPath(i.getWindingRule());
    float[] c = new float[6];
    for (int k = 0; !i.isDone(); i.next()) {
      int type = i.currentSegment(c);
      int n = Count(type);
      if (index >= k && index < k + n) {
        c[2 * (index - k)] = p.x;
        c[2 * (index - k) + 1] = p.y;
      }
      k += n;
      switch (type) {
      case PathIterator.SEG_MOVETO: path.moveTo(c[0], c[1]); break;
      case PathIterator.SEG_LINETO: path.lineTo(c[0], c[1]); break;
      case PathIterator.SEG_QUADTO: path.quadTo(c[0], c[1], c[2], c[3]); break;
      case PathIterator.SEG_CUBICTO: path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]); break;
      default: path.closePath();
      }
    }
    setInternalShape(path);
  }
}
