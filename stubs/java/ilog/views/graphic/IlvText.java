// Stand-in for ilog.views.graphic.IlvText: a one-line text that zooms, drawn with Java2D.
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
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
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/** A text whose baseline starts at its anchor point; the font size is in manager units. */
public class IlvText extends IlvGraphic
{
  static final FontRenderContext FRC = new FontRenderContext(null, true, true);

  private IlvPoint anchor;
  private String label;
  private Font font = IlvToolkit.defaultFont;
  private Color foreground = Color.black;

  public IlvText(IlvPoint anchor, String label)
  {
    this.anchor = new IlvPoint(anchor);
    this.label = label;
  }

  public IlvText(IlvText source)
  {
    super(source);
    anchor = new IlvPoint(source.anchor);
    label = source.label;
    font = source.font;
    foreground = source.foreground;
  }

  public IlvText(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    anchor = stream.readPoint("anchor");
    label = stream.readString("label");
    font = ReadFont(stream);
    foreground = stream.readColor("foreground");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("anchor", anchor);
    stream.write("label", label);
    WriteFont(stream, font);
    stream.write("foreground", foreground);
  }

  static void WriteFont(IlvOutputStream stream, Font f) throws IOException
  {
    stream.write("fontName", f.getName());
    stream.write("fontStyle", f.getStyle());
    stream.write("fontSize", f.getSize2D());
  }

  static Font ReadFont(IlvInputStream stream) throws IlvReadFileException
  {
    return new Font(stream.readString("fontName"), stream.readInt("fontStyle"), 1)
      .deriveFont(stream.readFloat("fontSize"));
  }

  public IlvGraphic copy()
  {
    return new IlvText(this);
  }

  public void setFont(Font font)
  {
    this.font = font;
  }

  public void setForeground(Color c)
  {
    foreground = c;
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    Graphics2D g2 = (Graphics2D)g.create();
    if (t != null)
      g2.transform(t.getAffineTransform());
    g2.setFont(font);
    g2.setColor(foreground);
    g2.drawString(label, anchor.x, anchor.y);
    g2.dispose();
  }

  /** The logical bounds of the text (advance by ascent plus descent), through t. */
  public IlvRect boundingBox(IlvTransformer t)
  {
    Rectangle2D b = font.getStringBounds(label, FRC);
    IlvRect r = new IlvRect(anchor.x + b.getX(), anchor.y + b.getY(), b.getWidth(), b.getHeight());
    if (t != null)
      t.apply(r);
    return r;
  }

  /** Moves the anchor by t and scales the font by its zoom factor. */
  public void applyTransform(IlvTransformer t)
  {
    t.apply(anchor);
    font = font.deriveFont((float)(font.getSize2D() * t.zoomFactor()));
  }
}
