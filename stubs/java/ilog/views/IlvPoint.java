// Stand-in for the graphics framework's point class (ilog.views.IlvPoint): a float point.
package ilog.views;

import java.awt.geom.Point2D;

public class IlvPoint extends Point2D.Float
{
  public IlvPoint() {}

  public IlvPoint(float x, float y)
  {
    super(x, y);
  }

  public IlvPoint(double x, double y)
  {
    super((float)x, (float)y);
  }

  public IlvPoint(IlvPoint p)
  {
    super(p.x, p.y);
  }

  public void move(float x, float y)
  {
    this.x = x;
    this.y = y;
  }

  /** Rounds the coordinates down to whole numbers. */
  public void floor()
  {
    x = (float)Math.floor(x);
    y = (float)Math.floor(y);
  }

  public int xFloor()
  {
    return (int)Math.floor(x);
  }

  public int yFloor()
  {
    return (int)Math.floor(y);
  }

  public boolean equals(IlvPoint p)
  {
    return p != null && p.x == x && p.y == y;
  }
}
