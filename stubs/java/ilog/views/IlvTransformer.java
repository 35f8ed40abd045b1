// Stand-in for the graphics framework's 2D affine transformer (ilog.views.IlvTransformer):
// x' = x11 * x + x12 * y + x0, y' = x21 * x + x22 * y + y0.
package ilog.views;

import java.awt.geom.AffineTransform;

public class IlvTransformer
{
  private double x11 = 1, x12, x21, x22 = 1, x0, y0;

  public IlvTransformer() {}

  public IlvTransformer(double x11, double x12, double x21, double x22, double x0, double y0)
  {
    setValues(x11, x12, x21, x22, x0, y0);
  }

  public IlvTransformer(IlvTransformer t)
  {
    this(t.x11, t.x12, t.x21, t.x22, t.x0, t.y0);
  }

  public IlvTransformer(AffineTransform a)
  {
    this(a.getScaleX(), a.getShearX(), a.getShearY(), a.getScaleY(),
         a.getTranslateX(), a.getTranslateY());
  }

  /** A rotation of angle degrees around center. */
  public IlvTransformer(IlvPoint center, double angle)
  {
    rotate(center.x, center.y, angle);
  }

  /** A scale by sx, sy around center. */
  public IlvTransformer(double sx, double sy, IlvPoint center)
  {
    this(sx, 0, 0, sy, center.x - sx * center.x, center.y - sy * center.y);
  }

  public void setValues(double x11, double x12, double x21, double x22, double x0, double y0)
  {
    this.x11 = x11; this.x12 = x12; this.x21 = x21; this.x22 = x22; this.x0 = x0; this.y0 = y0;
  }

  /** Sets the linear part, keeping the translation. */
  public void setValues(double x11, double x12, double x21, double x22)
  {
    setValues(x11, x12, x21, x22, x0, y0);
  }

  public void setValues(IlvTransformer t)
  {
    setValues(t.x11, t.x12, t.x21, t.x22, t.x0, t.y0);
  }

  public double getx11() { return x11; }
  public double getx12() { return x12; }
  public double getx21() { return x21; }
  public double getx22() { return x22; }
  public double getx0() { return x0; }
  public double gety0() { return y0; }

  public double getDeterminant()
  {
    return x11 * x22 - x12 * x21;
  }

  public boolean isIdentity()
  {
    return x11 == 1 && x12 == 0 && x21 == 0 && x22 == 1 && x0 == 0 && y0 == 0;
  }

  public boolean isTranslation()
  {
    return x11 == 1 && x12 == 0 && x21 == 0 && x22 == 1;
  }

  public boolean isScale()
  {
    return x12 == 0 && x21 == 0;
  }

  public AffineTransform getAffineTransform()
  {
    return new AffineTransform(x11, x21, x12, x22, x0, y0);
  }

  /** Applies this transformer to p, in place. */
  public void apply(IlvPoint p)
  {
    double x = p.x, y = p.y;
    p.x = (float)(x11 * x + x12 * y + x0);
    p.y = (float)(x21 * x + x22 * y + y0);
  }

  /** Applies the inverse of this transformer to p, in place. */
  public void inverse(IlvPoint p)
  {
    double d = getDeterminant();
    double x = p.x - x0, y = p.y - y0;
    p.x = (float)((x22 * x - x12 * y) / d);
    p.y = (float)((x11 * y - x21 * x) / d);
  }

  /** Applies this transformer to r, in place: r becomes the bounds of the transformed corners. */
  public void apply(IlvRect r)
  {
    transformRect(r, false);
  }

  /** Applies the inverse of this transformer to r, in place. */
  public void inverse(IlvRect r)
  {
    transformRect(r, true);
  }

  private void transformRect(IlvRect r, boolean inverse)
  {
    IlvPoint[] c = {new IlvPoint(r.x, r.y), new IlvPoint(r.x + r.width, r.y),
                    new IlvPoint(r.x, r.y + r.height),
                    new IlvPoint(r.x + r.width, r.y + r.height)};
    float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE;
    float maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
    for (IlvPoint p : c) {
      if (inverse) inverse(p); else apply(p);
      minx = Math.min(minx, p.x); miny = Math.min(miny, p.y);
      maxx = Math.max(maxx, p.x); maxy = Math.max(maxy, p.y);
    }
    r.setRect(minx, miny, maxx - minx, maxy - miny);
  }

  /** Applies this transformer to p, in place, rounding the result down to whole numbers. */
  public void applyFloor(IlvPoint p)
  {
    apply(p);
    p.x = (float)Math.floor(p.x);
    p.y = (float)Math.floor(p.y);
  }

  /** Applies this transformer to r, in place, rounding the result down to whole numbers. */
  public void applyFloor(IlvRect r)
  {
    apply(r);
    float x = (float)Math.floor(r.x), y = (float)Math.floor(r.y);
    r.setRect(x, y, (float)Math.floor(r.x + r.width) - x, (float)Math.floor(r.y + r.height) - y);
  }

  /** Replaces r by the bounds of its image through this transformer, or its inverse. */
  public void boundingBox(IlvRect r, boolean inverse)
  {
    transformRect(r, inverse);
  }

  /** The mean scale factor (square root of the determinant's size). */
  public double zoomFactor()
  {
    return Math.sqrt(Math.abs(getDeterminant()));
  }

  /**
   * The transformer that maps from onto to (scaling each axis); it is stored in t and returned,
   * or returned as a new transformer when t is null.
   */
  public static IlvTransformer computeTransformer(IlvRect from, IlvRect to, IlvTransformer t)
  {
    if (t == null)
      t = new IlvTransformer();
    double sx = from.width == 0 ? 1 : to.width / (double)from.width;
    double sy = from.height == 0 ? 1 : to.height / (double)from.height;
    t.setValues(sx, 0, 0, sy, to.x - sx * from.x, to.y - sy * from.y);
    return t;
  }

  /** Sets this transformer to this followed by t. */
  public void compose(IlvTransformer t)
  {
    setValues(t.x11 * x11 + t.x12 * x21, t.x11 * x12 + t.x12 * x22,
              t.x21 * x11 + t.x22 * x21, t.x21 * x12 + t.x22 * x22,
              t.x11 * x0 + t.x12 * y0 + t.x0, t.x21 * x0 + t.x22 * y0 + t.y0);
  }

  /** Composes this transformer with a translation. */
  public void translate(double dx, double dy)
  {
    x0 += dx;
    y0 += dy;
  }

  /** Composes this transformer with a rotation of angle degrees around (x, y). */
  public void rotate(double x, double y, double angle)
  {
    double a = Math.toRadians(angle), c = Math.cos(a), s = Math.sin(a);
    compose(new IlvTransformer(c, -s, s, c, x - c * x + s * y, y - s * x - c * y));
  }

  /** The inverse transformer, or null when this one cannot be inverted. */
  public IlvTransformer getInverse()
  {
    double d = getDeterminant();
    if (d == 0)
      return null;
    return new IlvTransformer(x22 / d, -x12 / d, -x21 / d, x11 / d,
                              (x12 * y0 - x22 * x0) / d, (x21 * x0 - x11 * y0) / d);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof IlvTransformer))
      return false;
    IlvTransformer t = (IlvTransformer)o;
    return t.x11 == x11 && t.x12 == x12 && t.x21 == x21 && t.x22 == x22 && t.x0 == x0
      && t.y0 == y0;
  }

  public int hashCode()
  {
    return getAffineTransform().hashCode();
  }

  public String toString()
  {
    return "IlvTransformer[" + x11 + ", " + x12 + ", " + x21 + ", " + x22 + ", " + x0 + ", "
      + y0 + "]";
  }
}
