// Stand-in for the graphics framework's texture paint (ilog.views.util.java2d.IlvTexture): an
// image repeated over an anchor rectangle.
package ilog.views.util.java2d;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class IlvTexture extends TexturePaint
{
  public IlvTexture(BufferedImage image, Rectangle2D anchor)
  {
    super(image, anchor);
  }
}
