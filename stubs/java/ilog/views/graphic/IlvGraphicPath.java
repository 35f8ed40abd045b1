// Stand-in for ilog.views.graphic.IlvGraphicPath: rings of points, stroked and/or filled with
// the even-odd rule (inner rings are holes), drawn with Java2D.
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.io.IOException;

/**
 * A path made of rings. The draw rule is 0 to stroke only, 1 to fill only, 2 to fill and stroke;
 * the rings are stroked with the foreground and filled with the background. The line width is in
 * manager units (it zooms), limited on screen to the maximum line width when that is positive.
 */
public class IlvGraphicPath extends IlvGraphic
{
  private IlvPointArray[] paths;
  private int drawRule;
  private Color foreground = Color.black;
  private Color background = Color.lightGray;
  private float lineWidth;
  private float maximumLineWidth;
  private float[] lineStyle;

  /** A path of the rings paths (kept); when closed, each ring ends on its first point. */
  public IlvGraphicPath(IlvPointArray[] paths, boolean closed)
  {
    if (closed) {
      paths = paths.clone();
      for (int i = 0; i < paths.length; i++)
        paths[i] = new IlvPointArray(IlvPolyline.Close(paths[i].getPoints(), true), false);
    }
    this.paths = paths;
  }

  /** A path of one ring through copies of points; when closed, the ring ends on its first point. */
  public IlvGraphicPath(IlvPoint[] points, boolean closed)
  {
    this(new IlvPointArray[] {new IlvPointArray(points, true)}, closed);
  }

  public IlvGraphicPath(IlvGraphicPath source)
  {
    super(source);
    setPaths(source.paths, true);
    drawRule = source.drawRule;
    foreground = source.foreground;
    background = source.background;
    lineWidth = source.lineWidth;
    maximumLineWidth = source.maximumLineWidth;
    lineStyle = source.lineStyle;
  }

  public IlvGraphicPath(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    paths = new IlvPointArray[stream.readInt("pathCount")];
    for (int i = 0; i < paths.length; i++)
      paths[i] = new IlvPointArray(IlvPolyline.ReadPoints(stream.readFloatArray("path")), false);
    drawRule = stream.readInt("drawRule");
    foreground = stream.readColor("foreground");
    background = stream.readColor("background");
    lineWidth = stream.readFloat("lineWidth");
    try {
      maximumLineWidth = stream.readFloat("maximumLineWidth");
    } catch (IlvFieldNotFoundException e) {
    }
    lineStyle = stream.readFloatArray("lineStyle");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("pathCount", paths.length);
    for (IlvPointArray a : paths)
      stream.write("path", IlvPolyline.WritePoints(a.getPoints()));
    stream.write("drawRule", drawRule);
    stream.write("foreground", foreground);
    stream.write("background", background);
    stream.write("lineWidth", lineWidth);
    stream.write("maximumLineWidth", maximumLineWidth);
    stream.write("lineStyle", lineStyle);
  }

  public IlvGraphic copy()
  {
    return new IlvGraphicPath(this);
  }

  /** The stored rings themselves. */
  public IlvPointArray[] getPaths()
  {
    return paths;
  }

  public void setPaths(IlvPointArray[] paths, boolean copy)
  {
    if (copy) {
      IlvPointArray[] c = new IlvPointArray[paths.length];
      for (int i = 0; i < c.length; i++)
        c[i] = new IlvPointArray(paths[i].getPoints(), true);
      paths = c;
    }
    this.paths = paths;
  }

  public int getDrawRule()
  {
    return drawRule;
  }

  public void setDrawRule(int rule)
  {
    drawRule = rule;
  }

  public Color getForeground()
  {
    return foreground;
  }

  public void setForeground(Color c)
  {
    foreground = c;
  }

  public Color getBackground()
  {
    return background;
  }

  public void setBackground(Color c)
  {
    background = c;
  }

  public float getLineWidth()
  {
    return lineWidth;
  }

  public void setLineWidth(float width)
  {
    lineWidth = width;
  }

  /** The largest width, in pixels, the rings take on screen; 0 for no limit. */
  public float getMaximumLineWidth()
  {
    return maximumLineWidth;
  }

  public void setMaximumLineWidth(float width)
  {
    maximumLineWidth = width;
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

  private Shape shape(IlvTransformer t)
  {
    Shape s = IlvPointArray.MakePath(paths);
    return t == null ? s : t.getAffineTransform().createTransformedShape(s);
  }

  private BasicStroke stroke(IlvTransformer t)
  {
    float z = t == null ? 1 : (float)t.zoomFactor();
    float[] dash = getLineStyle();
    if (dash != null) {
      dash = dash.clone();
      for (int i = 0; i < dash.length; i++)
        dash[i] *= z;
    }
    float w = getLineWidth() * z;
    if (maximumLineWidth > 0 && w > maximumLineWidth)
      w = maximumLineWidth;
    return new BasicStroke(Math.max(w, 1), BasicStroke.CAP_BUTT,
                           BasicStroke.JOIN_MITER, 10, dash, 0);
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    Shape s = shape(t);
    Graphics2D g2 = (Graphics2D)g.create();
    if (getDrawRule() != 0 && getBackground() != null) {
      g2.setColor(getBackground());
      g2.fill(s);
    }
    if (getDrawRule() != 1 && getForeground() != null) {
      g2.setColor(getForeground());
      g2.setStroke(stroke(t));
      g2.draw(s);
    }
    g2.dispose();
  }

  public IlvRect boundingBox(IlvTransformer t)
  {
    java.awt.geom.Rectangle2D b = shape(t).getBounds2D();
    float h = getDrawRule() == 1 ? 0 : stroke(t).getLineWidth() / 2;
    return new IlvRect(b.getX() - h, b.getY() - h, b.getWidth() + 2 * h, b.getHeight() + 2 * h);
  }

  /** Whether tp is inside the filled area (rule 1 or 2) or near a stroked ring (rule 0 or 2). */
  public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t)
  {
    Shape s = shape(t);
    if (getDrawRule() != 0 && s.contains(tp))
      return true;
    if (getDrawRule() == 1)
      return false;
    float w = stroke(t).getLineWidth() + 2 * IlvPolyline.PICK;
    return new BasicStroke(w).createStrokedShape(s).contains(tp);
  }

  public void applyTransform(IlvTransformer t)
  {
    for (IlvPointArray a : paths)
      for (IlvPoint q : a.getPoints())
        t.apply(q);
  }
}
