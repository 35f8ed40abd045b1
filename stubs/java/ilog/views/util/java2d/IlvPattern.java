// Stand-in for the graphics framework's pattern paint (ilog.views.util.java2d.IlvPattern): an
// 8x8 tile of foreground bits on a background (transparent when null). The stand-in's pattern
// types: type % 6 gives the hatch (0 horizontal, 1 vertical, 2 rising and 3 falling diagonal,
// 4 grid, 5 diagonal grid), (type / 6) % 3 its spacing (2, 4 or 8 pixels).
package ilog.views.util.java2d;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public class IlvPattern implements Paint
{
  private final int type;
  private final Color foreground, background;
  private final TexturePaint paint;

  public IlvPattern(int type, Color foreground, Color background)
  {
    this.type = type;
    this.foreground = foreground;
    this.background = background;
    int step = new int[] {2, 4, 8}[(type / 6) % 3];
    BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < 8; x++)
      for (int y = 0; y < 8; y++) {
        boolean h = y % step == 0, v = x % step == 0;
        boolean r = (x + y) % step == 0, f = (x - y + 8) % step == 0;
        boolean on = new boolean[] {h, v, r, f, h || v, r || f}[type % 6];
        Color c = on ? foreground : background;
        tile.setRGB(x, y, c == null ? 0 : c.getRGB());
      }
    paint = new TexturePaint(tile, new Rectangle(0, 0, 8, 8));
  }

  public int getType() { return type; }
  public Color getForeground() { return foreground; }
  public Color getBackground() { return background; }

  public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                                    Rectangle2D userBounds, AffineTransform xform,
                                    RenderingHints hints)
  {
    return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
  }

  public int getTransparency()
  {
    return paint.getTransparency();
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof IlvPattern))
      return false;
    IlvPattern p = (IlvPattern)o;
    return p.type == type && p.foreground.equals(foreground)
      && (p.background == null ? background == null : p.background.equals(background));
  }

  public int hashCode()
  {
    return type * 31 + foreground.hashCode();
  }
}
