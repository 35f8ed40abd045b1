// Stand-in for com.sun.image.codec.jpeg.JPEGCodec (removed from the JDK): hands on to javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class JPEGCodec
{
  private JPEGCodec() {}

  public static JPEGImageEncoder createJPEGEncoder(final OutputStream out)
  {
    return new JPEGImageEncoder() {
      public void encode(BufferedImage image) throws IOException
      {
        if (!ImageIO.write(image, "jpeg", out))
          throw new IOException("no JPEG writer for this image");
      }
    };
  }

  public static JPEGImageDecoder createJPEGDecoder(final InputStream in)
  {
    return new JPEGImageDecoder() {
      public BufferedImage decodeAsBufferedImage() throws IOException
      {
        // ImageIO.read accepts any format it has a reader for, PNG included, while the real
        // decoder takes JPEG only.
        BufferedImage image = ImageIO.read(in);
        if (image == null)
          throw new IOException("not a JPEG image");
        return image;
      }
    };
  }
}
