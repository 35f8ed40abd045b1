// Stand-in for the graphics framework's geometry helpers (ilog.views.IlvUtil).
package ilog.views;

import java.awt.geom.Line2D;

public final class IlvUtil
{
  /** Distance in pixels within which a point counts as on a line. */
  private static final double LINE_TOLERANCE = 3;

  private IlvUtil() {}

  /** The screen resolution (dots per inch) assumed where there is no display. */
  public static int GetHeadlessScreenResolution()
  {
    return 96;
  }

  public static double radiansToDegrees(double radians)
  {
    return Math.toDegrees(radians);
  }

  /**
   * Whether p lies within a few pixels of the segment from a to b, or of the whole line through
   * them when infinite is true.
   */
  public static boolean PointInLine(IlvPoint p, IlvPoint a, IlvPoint b, boolean infinite)
  {
    double d = infinite ? Line2D.ptLineDist(a.x, a.y, b.x, b.y, p.x, p.y)
      : Line2D.ptSegDist(a.x, a.y, b.x, b.y, p.x, p.y);
    return d <= LINE_TOLERANCE;
  }
}
