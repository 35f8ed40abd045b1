// Stand-in for the framework's PNG encoder (ilog.views.util.image.PNGImageEncoder): hands on to ImageIO.
package ilog.views.util.image;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class PNGImageEncoder
{
  private final OutputStream out;

  /** Encodes into out; the encoding parameters are not used (PNG defaults). */
  public PNGImageEncoder(OutputStream out, Object param)
  {
    this.out = out;
  }

  /** Writes the image as PNG; the stream is left open. */
  public void encode(RenderedImage image) throws IOException
  {
    if (!ImageIO.write(image, "png", out))
      throw new IOException("no PNG writer");
  }
}
