// Stand-in for ilog.views.graphic.IlvZoomableLabel: a text drawn as the outline of its glyphs,
// placed by its own transformer, so that it zooms and rotates like a shape.
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvToolkit;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * A label whose glyph outlines, laid with the baseline on the x axis from the origin, are mapped
 * to manager coordinates by its transformer; the outlines are filled and/or stroked (the stroke in
 * pixels).
 */
public class IlvZoomableLabel extends IlvGraphic
{
  private String label;
  private Font font = IlvToolkit.defaultFont;
  private IlvTransformer transformer;
  private Color fillPaint = Color.black;
  private Color strokePaint = Color.black;
  private boolean fillOn = true;
  private boolean strokeOn;

  /** A label whose baseline starts at p. */
  public IlvZoomableLabel(IlvPoint p, String label)
  {
    this.label = label;
    transformer = new IlvTransformer(1, 0, 0, 1, p.x, p.y);
  }

  public IlvZoomableLabel(IlvZoomableLabel source)
  {
    super(source);
    label = source.label;
    font = source.font;
    transformer = new IlvTransformer(source.transformer);
    fillPaint = source.fillPaint;
    strokePaint = source.strokePaint;
    fillOn = source.fillOn;
    strokeOn = source.strokeOn;
  }

  public IlvZoomableLabel(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    label = stream.readString("label");
    font = IlvText.ReadFont(stream);
    double[] m = stream.readDoubleArray("transformer");
    transformer = new IlvTransformer(m[0], m[1], m[2], m[3], m[4], m[5]);
    fillPaint = stream.readColor("fillPaint");
    strokePaint = stream.readColor("strokePaint");
    fillOn = stream.readBoolean("fillOn");
    strokeOn = stream.readBoolean("strokeOn");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("label", label);
    IlvText.WriteFont(stream, font);
    IlvTransformer t = transformer;
    stream.write("transformer",
                 new double[] {t.getx11(), t.getx12(), t.getx21(), t.getx22(), t.getx0(), t.gety0()});
    stream.write("fillPaint", fillPaint);
    stream.write("strokePaint", strokePaint);
    stream.write("fillOn", fillOn);
    stream.write("strokeOn", strokeOn);
  }

  public IlvGraphic copy()
  {
    return new IlvZoomableLabel(this);
  }

  public String getLabel()
  {
    return label;
  }

  public Font getFont()
  {
    return font;
  }

  public void setFont(Font font)
  {
    this.font = font;
  }

  /** A copy of the transformer from the label's coordinates to manager coordinates. */
  public IlvTransformer getTransformer()
  {
    return new IlvTransformer(transformer);
  }

  public boolean isFillOn()
  {
    return fillOn;
  }

  public Paint getFillPaint()
  {
    return fillPaint;
  }

  public void setFillPaint(Color paint)
  {
    fillPaint = paint;
  }

  public boolean isStrokeOn()
  {
    return strokeOn;
  }

  public Paint getStrokePaint()
  {
    return strokePaint;
  }

  /** The stroke of the outlines, one pixel wide. */
  public Stroke getStroke()
  {
    // This stub always returns a new one-pixel BasicStroke and has no way to set another, while
    // the library's label keeps a stroke that can be set.
    return new BasicStroke(1);
  }

  /** The glyph outlines through t. */
  private Shape outline(IlvTransformer t)
  {
    AffineTransform a = transformer.getAffineTransform();
    if (t != null)
      a.preConcatenate(t.getAffineTransform());
    if (label == null || label.isEmpty())
      return new GeneralPath();
    return new TextLayout(label, font, IlvText.FRC).getOutline(a);
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    Shape s = outline(t);
    Graphics2D g2 = (Graphics2D)g.create();
    if (fillOn) {
      g2.setPaint(fillPaint);
      g2.fill(s);
    }
    if (strokeOn) {
      g2.setPaint(strokePaint);
      g2.setStroke(getStroke());
      g2.draw(s);
    }
    g2.dispose();
  }

  public IlvRect boundingBox(IlvTransformer t)
  {
    java.awt.geom.Rectangle2D b = outline(t).getBounds2D();
    return new IlvRect(b.getX() - 1, b.getY() - 1, b.getWidth() + 2, b.getHeight() + 2);
  }

  public void applyTransform(IlvTransformer t)
  {
    transformer.compose(t);
  }
}
