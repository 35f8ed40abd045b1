// Stand-in for the framework's color helper (ilog.views.util.IlvColorUtil).
package ilog.views.util;

import java.awt.Color;

public class IlvColorUtil
{
  /** The color as #rrggbb. */
  public static String toString(Color c)
  {
    return String.format("#%06x", c.getRGB() & 0xffffff);
  }
}
