// Stand-in for the graphics framework's saved linear gradient (ilog.views.java2d): the
// util.java2d gradient, written to and read from framework streams.
package ilog.views.java2d;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import java.awt.Color;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;

public class IlvLinearGradientPaint extends ilog.views.util.java2d.IlvLinearGradientPaint
  implements IlvPersistentObject
{
  public IlvLinearGradientPaint(Point2D start, Point2D end, float[] stops, Color[] colors,
                                CycleMethod spreadMethod, ColorSpaceType colorSpace,
                                AffineTransform transform, boolean adapting)
  {
    super(start, end, stops, colors, spreadMethod, colorSpace, transform, adapting);
  }

  public IlvLinearGradientPaint(IlvInputStream in) throws IlvReadFileException
  {
    this(IlvRadialGradientPaint.point(in, "start"), IlvRadialGradientPaint.point(in, "end"),
         in.readFloatArray("stops"), in.readColorArray("colors"),
         CycleMethod.valueOf(in.readString("spread")),
         ColorSpaceType.valueOf(in.readString("colorSpace")),
         new AffineTransform(in.readDoubleArray("transform")), in.readBoolean("adapting"));
  }

  public void write(IlvOutputStream out) throws IOException
  {
    out.write("start", new double[] {getStart().getX(), getStart().getY()});
    out.write("end", new double[] {getEnd().getX(), getEnd().getY()});
    IlvRadialGradientPaint.writeCommon(out, getStops(), getColors(), getSpreadMethod(),
                                       getColorSpace(), getTransform(), isAdapting());
  }
}
