// Stand-in for the graphics framework's rectangle class (ilog.views.IlvRect): a float rectangle.
package ilog.views;

import java.awt.geom.Rectangle2D;

public class IlvRect extends Rectangle2D.Float
{
  public IlvRect() {}

  public IlvRect(float x, float y, float width, float height)
  {
    super(x, y, width, height);
  }

  public IlvRect(double x, double y, double width, double height)
  {
    super((float)x, (float)y, (float)width, (float)height);
  }

  public IlvRect(IlvRect r)
  {
    super(r.x, r.y, r.width, r.height);
  }

  /** Grows the rectangle so that it holds the point (x, y). */
  public void add(float px, float py)
  {
    if (width < 0 || height < 0) {
      reshape(px, py, 0, 0);
      return;
    }
    float x1 = Math.min(x, px), y1 = Math.min(y, py);
    float x2 = Math.max(x + width, px), y2 = Math.max(y + height, py);
    reshape(x1, y1, x2 - x1, y2 - y1);
  }

  /** Grows the rectangle so that it holds r. */
  public void add(IlvRect r)
  {
    add(r.x, r.y);
    add(r.x + r.width, r.y + r.height);
  }

  public void reshape(float x, float y, float width, float height)
  {
    setRect(x, y, width, height);
  }

  public void move(float x, float y)
  {
    this.x = x;
    this.y = y;
  }

  public void translate(float dx, float dy)
  {
    x += dx;
    y += dy;
  }

  public boolean contains(IlvPoint p)
  {
    return p.x >= x && p.y >= y && p.x <= x + width && p.y <= y + height;
  }

  /** Whether (px, py) lies in the rectangle, edges included. */
  public boolean inside(float px, float py)
  {
    return px >= x && py >= y && px <= x + width && py <= y + height;
  }

  public int widthFloor()
  {
    return (int)Math.floor(width);
  }

  public int heightFloor()
  {
    return (int)Math.floor(height);
  }

  public boolean intersects(IlvRect r)
  {
    return r.x <= x + width && x <= r.x + r.width && r.y <= y + height && y <= r.y + r.height;
  }

  public boolean equals(IlvRect r)
  {
    return r != null && r.x == x && r.y == y && r.width == width && r.height == height;
  }
}
