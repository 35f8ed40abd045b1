// Stand-in for the graphics framework's drawing helpers (ilog.views.IlvGraphicUtil). Line joins
// are the framework's (0 bevel, 1 miter, 2 round); end caps are java.awt.BasicStroke's. Widths and
// dash lengths are in object coordinates and grow with the transformer's zoom.
package ilog.views;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PrintGraphics;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.print.PrinterGraphics;

public final class IlvGraphicUtil
{
  private IlvGraphicUtil() {}

  /** Whether g draws to a printer. */
  public static boolean isPrinting(Graphics g)
  {
    return g instanceof PrinterGraphics || g instanceof PrintGraphics;
  }

  public static void StartAntiAliasing(Graphics g)
  {
    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON);
  }

  public static void StopAntiAliasing(Graphics g)
  {
    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_OFF);
  }

  /** The polyline through the first n points, mapped through t (null for identity). */
  private static GeneralPath path(IlvPoint[] pts, int n, IlvTransformer t)
  {
    GeneralPath p = new GeneralPath(Path2D.WIND_NON_ZERO, Math.max(n, 1));
    IlvPoint q = new IlvPoint();
    for (int i = 0; i < n; i++) {
      q.setLocation(pts[i].x, pts[i].y);
      if (t != null)
        t.apply(q);
      if (i == 0)
        p.moveTo(q.x, q.y);
      else
        p.lineTo(q.x, q.y);
    }
    return p;
  }

  private static BasicStroke stroke(float width, int join, int cap, float[] dash, IlvTransformer t)
  {
    float z = t == null ? 1 : (float)t.zoomFactor();
    int awtJoin = join == 0 ? BasicStroke.JOIN_BEVEL
      : join == 2 ? BasicStroke.JOIN_ROUND : BasicStroke.JOIN_MITER;
    float[] d = null;
    if (dash != null && dash.length > 0) {
      d = new float[dash.length];
      for (int i = 0; i < d.length; i++)
        d[i] = Math.max(dash[i] * z, 0.01f);
    }
    return new BasicStroke(width * z, cap, awtJoin, 10, d, 0);
  }

  /** Draws the polyline through the first n points of pts, mapped through t. */
  public static void DrawPolyline(Graphics g, IlvPoint[] pts, int n, float width, int join,
                                  int cap, float[] dash, IlvTransformer t)
  {
    if (n < 1)
      return;
    Graphics2D g2 = (Graphics2D)g;
    java.awt.Stroke old = g2.getStroke();
    g2.setStroke(stroke(width, join, cap, dash, t));
    g2.draw(path(pts, n, t));
    g2.setStroke(old);
  }

  /** The bounds of the polyline through the first n points drawn through t with that width. */
  public static IlvRect PolylineBBox(IlvPoint[] pts, int n, float width, int join, int cap,
                                     IlvTransformer t)
  {
    if (n < 1)
      return new IlvRect();
    GeneralPath p = path(pts, n, t);
    Shape s = width > 0 ? stroke(width, join, cap, null, t).createStrokedShape(p) : p;
    java.awt.geom.Rectangle2D r = s.getBounds2D();
    return new IlvRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /**
   * Whether p lies in the polygon of the first n points mapped through t, by the even-odd rule
   * when evenOdd is true, else by the non-zero winding rule.
   */
  public static boolean PointInPolygon(IlvPoint p, IlvPoint[] pts, int n, IlvTransformer t,
                                       boolean evenOdd)
  {
    if (n < 3)
      return false;
    GeneralPath path = path(pts, n, t);
    path.closePath();
    path.setWindingRule(evenOdd ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
    return path.contains(p.x, p.y);
  }
}
