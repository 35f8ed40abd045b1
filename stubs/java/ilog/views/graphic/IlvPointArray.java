// Stand-in for ilog.views.graphic.IlvPointArray: one ring of points of an IlvGraphicPath.
package ilog.views.graphic;

import ilog.views.IlvPoint;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class IlvPointArray
{
  private IlvPoint[] points;

  /** Holds points, or a copy of them when copy is true. */
  public IlvPointArray(IlvPoint[] points, boolean copy)
  {
    setPoints(points, copy);
  }

  /** The stored points themselves. */
  public IlvPoint[] getPoints()
  {
    return points;
  }

  public int getNumberOfPoints()
  {
    return points.length;
  }

  /** The stored point at index. */
  public IlvPoint getPoint(int index)
  {
    return points[index];
  }

  public void setPoints(IlvPoint[] points, boolean copy)
  {
    this.points = copy ? Copy(points) : points;
  }

  public void movePoint(int index, float x, float y)
  {
    points[index].move(x, y);
  }

  static IlvPoint[] Copy(IlvPoint[] points)
  {
    IlvPoint[] c = new IlvPoint[points.length];
    for (int i = 0; i < c.length; i++)
      c[i] = new IlvPoint(points[i]);
    return c;
  }

  /** The rings as one path (each ring closed), with the even-odd rule. */
  static GeneralPath MakePath(IlvPointArray[] paths)
  {
    GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
    for (IlvPointArray a : paths) {
      for (int i = 0; i < a.points.length; i++) {
        if (i == 0)
          p.moveTo(a.points[i].x, a.points[i].y);
        else
          p.lineTo(a.points[i].x, a.points[i].y);
      }
      if (a.points.length > 0)
        p.closePath();
    }
    return p;
  }

  /**
   * Fills the rings, already in the coordinates of g, as one even-odd area (so inner rings are
   * holes), with color c, or with the current paint of g when c is null.
   */
  public static void FillPaths(Graphics g, Color c, IlvPointArray[] paths)
  {
    if (paths == null)
      return;
    if (c != null)
      g.setColor(c);
    ((Graphics2D)g).fill(MakePath(paths));
  }
}
