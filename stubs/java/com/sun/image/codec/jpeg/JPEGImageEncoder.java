// Stand-in for the JPEG encoder interface of the removed com.sun.image.codec.jpeg package.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder
{
  /**
   * The real interface also encodes rasters and takes parameters.
   */
  void encode(BufferedImage image) throws IOException;
}
