// Stand-in for the graphics framework's radial gradient (ilog.views.util.java2d): paints as a
// java.awt.RadialGradientPaint; when adapting, its geometry is in the unit square of the bounds
// of the shape it fills.
package ilog.views.util.java2d;

import java.awt.Color;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class IlvRadialGradientPaint implements Paint
{
  private final RadialGradientPaint paint;
  private final boolean adapting;

  public IlvRadialGradientPaint(Point2D center, float radius, float[] stops, Color[] colors,
                                Point2D focal, CycleMethod spreadMethod,
                                ColorSpaceType colorSpace, AffineTransform transform,
                                boolean adapting)
  {
    paint = new RadialGradientPaint(center, radius, focal, stops, colors, spreadMethod,
                                    colorSpace,
                                    transform == null ? new AffineTransform() : transform);
    this.adapting = adapting;
  }

  public Point2D getCenter() { return paint.getCenterPoint(); }
  public float getRadius() { return paint.getRadius(); }
  public Point2D getFocal() { return paint.getFocusPoint(); }
  public float[] getStops() { return paint.getFractions(); }
  public Color[] getColors() { return paint.getColors(); }
  public CycleMethod getSpreadMethod() { return paint.getCycleMethod(); }
  public ColorSpaceType getColorSpace() { return paint.getColorSpace(); }
  public AffineTransform getTransform() { return paint.getTransform(); }
  public boolean isAdapting() { return adapting; }

  /** xform, followed (when adapting) by the map of the unit square onto the user bounds. */
  static AffineTransform adapt(boolean adapting, Rectangle2D userBounds, AffineTransform xform)
  {
    if (!adapting || userBounds == null)
      return xform;
    AffineTransform a = new AffineTransform(xform);
    a.translate(userBounds.getX(), userBounds.getY());
    a.scale(userBounds.getWidth(), userBounds.getHeight());
    return a;
  }

  public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                                    Rectangle2D userBounds, AffineTransform xform,
                                    RenderingHints hints)
  {
    return paint.createContext(cm, deviceBounds, userBounds, adapt(adapting, userBounds, xform),
                               hints);
  }

  public int getTransparency()
  {
    return paint.getTransparency();
  }
}
