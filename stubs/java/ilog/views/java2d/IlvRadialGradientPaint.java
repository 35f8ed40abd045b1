// Stand-in for the graphics framework's saved radial gradient (ilog.views.java2d): the
// util.java2d gradient, written to and read from framework streams.
package ilog.views.java2d;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;

public class IlvRadialGradientPaint extends ilog.views.util.java2d.IlvRadialGradientPaint
  implements IlvPersistentObject
{
  public IlvRadialGradientPaint(Point2D center, float radius, float[] stops, Color[] colors,
                                Point2D focal, CycleMethod spreadMethod,
                                ColorSpaceType colorSpace, AffineTransform transform,
                                boolean adapting)
  {
    super(center, radius, stops, colors, focal, spreadMethod, colorSpace, transform, adapting);
  }

  public IlvRadialGradientPaint(IlvInputStream in) throws IlvReadFileException
  {
    this(point(in, "center"), in.readFloat("radius"), in.readFloatArray("stops"),
         in.readColorArray("colors"), point(in, "focal"),
         CycleMethod.valueOf(in.readString("spread")),
         ColorSpaceType.valueOf(in.readString("colorSpace")),
         new AffineTransform(in.readDoubleArray("transform")), in.readBoolean("adapting"));
  }

  public void write(IlvOutputStream out) throws IOException
  {
    out.write("center", new double[] {getCenter().getX(), getCenter().getY()});
    out.write("radius", getRadius());
    out.write("focal", new double[] {getFocal().getX(), getFocal().getY()});
    writeCommon(out, getStops(), getColors(), getSpreadMethod(), getColorSpace(), getTransform(),
                isAdapting());
  }

  static Point2D point(IlvInputStream in, String key) throws IlvReadFileException
  {
    double[] d = in.readDoubleArray(key);
    return new Point2D.Double(d[0], d[1]);
  }

  static void writeCommon(IlvOutputStream out, float[] stops, Color[] colors,
                          MultipleGradientPaint.CycleMethod spread,
                          MultipleGradientPaint.ColorSpaceType colorSpace,
                          AffineTransform transform, boolean adapting) throws IOException
  {
    out.write("stops", stops);
    out.write("colors", colors);
    out.write("spread", spread.name());
    out.write("colorSpace", colorSpace.name());
    double[] m = new double[6];
    transform.getMatrix(m);
    out.write("transform", m);
    out.write("adapting", adapting);
  }
}
