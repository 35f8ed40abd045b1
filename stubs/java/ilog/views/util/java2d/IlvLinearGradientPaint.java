// Stand-in for the graphics framework's linear gradient (ilog.views.util.java2d): paints as a
// java.awt.LinearGradientPaint; when adapting, its points are in the unit square of the bounds
// of the shape it fills.
package ilog.views.util.java2d;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class IlvLinearGradientPaint implements Paint
{
  private final LinearGradientPaint paint;
  private final boolean adapting;

  public IlvLinearGradientPaint(Point2D start, Point2D end, float[] stops, Color[] colors,
                                CycleMethod spreadMethod, ColorSpaceType colorSpace,
                                AffineTransform transform, boolean adapting)
  {
    paint = new LinearGradientPaint(start, end, stops, colors, spreadMethod, colorSpace,
                                    transform == null ? new AffineTransform() : transform);
    this.adapting = adapting;
  }

  public Point2D getStart() { return paint.getStartPoint(); }
  public Point2D getEnd() { return paint.getEndPoint(); }
  public float[] getStops() { return paint.getFractions(); }
  public Color[] getColors() { return paint.getColors(); }
  public CycleMethod getSpreadMethod() { return paint.getCycleMethod(); }
  public ColorSpaceType getColorSpace() { return paint.getColorSpace(); }
  public AffineTransform getTransform() { return paint.getTransform(); }
  public boolean isAdapting() { return adapting; }

  public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                                    Rectangle2D userBounds, AffineTransform xform,
                                    RenderingHints hints)
  {
    return paint.createContext(cm, deviceBounds, userBounds,
                               IlvRadialGradientPaint.adapt(adapting, userBounds, xform), hints);
  }

  public int getTransparency()
  {
    return paint.getTransparency();
  }
}
