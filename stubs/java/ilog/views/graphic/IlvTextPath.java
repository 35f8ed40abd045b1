// Stand-in for ilog.views.graphic.IlvTextPath: a text whose glyphs follow a shape.
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;
import ilog.views.IlvToolkit;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * A text laid along a shape in manager coordinates, from its start, each glyph turned along the
 * path; the glyphs beyond the end of the path are not drawn. The font size is in manager units.
 */
public class IlvTextPath extends IlvGraphic
{
  private Shape shape;
  private String label;
  private Font font = IlvToolkit.defaultFont;
  private Color foreground = Color.black;

  public IlvTextPath(Shape shape, String label)
  {
    this.shape = shape;
    this.label = label;
  }

  public IlvTextPath(IlvTextPath source)
  {
    super(source);
    shape = source.shape;
    label = source.label;
    font = source.font;
    foreground = source.foreground;
  }

  public IlvTextPath(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    shape = IlvGeneralPath.ReadShape(stream, "shape");
    label = stream.readString("label");
    font = IlvText.ReadFont(stream);
    foreground = stream.readColor("foreground");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    IlvGeneralPath.WriteShape(stream, "shape", shape);
    stream.write("label", label);
    IlvText.WriteFont(stream, font);
    stream.write("foreground", foreground);
  }

  public IlvGraphic copy()
  {
    return new IlvTextPath(this);
  }

  public void setForeground(Color c)
  {
    foreground = c;
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    if (label == null || label.isEmpty())
      return;
    double z = t == null ? 1 : t.zoomFactor();
    Shape s = t == null ? shape : t.getAffineTransform().createTransformedShape(shape);
    GlyphVector gv = font.deriveFont((float)(font.getSize2D() * z)).createGlyphVector(IlvText.FRC, label);
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setColor(foreground);
    for (int i = 0; i < gv.getNumGlyphs(); i++) {
      double x = gv.getGlyphPosition(i).getX(), half = gv.getGlyphMetrics(i).getAdvance() / 2;
      double[] at = pointAt(s, x + half);
      if (at == null)
        break;
      AffineTransform a = AffineTransform.getTranslateInstance(at[0], at[1]);
      a.rotate(at[2]);
      a.translate(-x - half, 0);
      g2.fill(a.createTransformedShape(gv.getGlyphOutline(i)));
    }
    g2.dispose();
  }

  /** The point at distance d along the flattened s, with the direction there, or null. */
  private static double[] pointAt(Shape s, double d)
  {
    double[] c = new double[6];
    double x0 = 0, y0 = 0, mx = 0, my = 0;
    for (PathIterator i = s.getPathIterator(null, 0.5); !i.isDone(); i.next()) {
      int type = i.currentSegment(c);
      if (type == PathIterator.SEG_MOVETO) {
        x0 = mx = c[0];
        y0 = my = c[1];
        continue;
      }
      double x1 = type == PathIterator.SEG_CLOSE ? mx : c[0];
      double y1 = type == PathIterator.SEG_CLOSE ? my : c[1];
      double len = Math.hypot(x1 - x0, y1 - y0);
      if (len > 0 && d <= len) {
        double f = d / len;
        return new double[] {x0 + f * (x1 - x0), y0 + f * (y1 - y0), Math.atan2(y1 - y0, x1 - x0)};
      }
      d -= len;
      x0 = x1;
      y0 = y1;
    }
    return null;
  }

  /** The bounds of the path grown by the height of the font, through t. */
  public IlvRect boundingBox(IlvTransformer t)
  {
    Shape s = t == null ? shape : t.getAffineTransform().createTransformedShape(shape);
    Rectangle2D b = s.getBounds2D();
    double h = font.getSize2D() * (t == null ? 1 : t.zoomFactor());
    return new IlvRect(b.getX() - h, b.getY() - h, b.getWidth() + 2 * h, b.getHeight() + 2 * h);
  }

  /** Transforms the path by t and scales the font by its zoom factor. */
  public void applyTransform(IlvTransformer t)
  {
    shape = t.getAffineTransform().createTransformedShape(shape);
    font = font.deriveFont((float)(font.getSize2D() * t.zoomFactor()));
  }
}
