// Stand-in for the JPEG decoder interface of the removed com.sun.image.codec.jpeg package.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder
{
  /**
   * The real interface has more methods than this one.
   */
  BufferedImage decodeAsBufferedImage() throws IOException;
}
