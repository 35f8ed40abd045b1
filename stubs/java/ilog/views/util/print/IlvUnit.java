// Stand-in for the framework's printing unit (ilog.views.util.print.IlvUnit): a length unit given by its size in points (1/72 inch), and rectangles expressed in a unit.
package ilog.views.util.print;

public class IlvUnit
{
  /** The point, 1/72 inch, the unit of java.awt.print. */
  public static final IlvUnit POINTS = new IlvUnit(1);

  private final double points;

  private IlvUnit(double points)
  {
    this.points = points;
  }

  /** A rectangle in a unit. */
  public static class Rectangle
  {
    private final double x, y, w, h;
    private final IlvUnit unit;

    public Rectangle(double x, double y, double w, double h, IlvUnit unit)
    {
      this.x = x; this.y = y; this.w = w; this.h = h; this.unit = unit;
    }

    /** The rectangle in points. */
    public java.awt.geom.Rectangle2D getRectangle()
    {
      double f = unit.points;
      return new java.awt.geom.Rectangle2D.Double(x * f, y * f, w * f, h * f);
    }
  }
}
