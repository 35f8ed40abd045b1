// Stand-in for ilog.views.IlvBidiGraphic: a graphic showing text with a base text direction.
package ilog.views;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.ComponentOrientation;
import java.io.IOException;

/**
 * A graphic with a base text direction: 513 inherits the direction of the manager holding it,
 * 514 follows the component orientation (516 when left to right, else 520), other values are
 * used as they are (516 left to right, 520 right to left).
 */
public abstract class IlvBidiGraphic extends IlvGraphic
{
  private int baseTextDirection = 513;

  public IlvBidiGraphic() {}

  public IlvBidiGraphic(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    baseTextDirection = stream.readInt("baseTextDirection");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("baseTextDirection", baseTextDirection);
  }

  public int getBaseTextDirection()
  {
    return baseTextDirection;
  }

  /** Sets the direction; calls baseTextDirectionChanged when the resolved direction changes. */
  public void setBaseTextDirection(int direction)
  {
    int old = getResolvedBaseTextDirection();
    baseTextDirection = direction;
    int resolved = getResolvedBaseTextDirection();
    if (old != resolved)
      baseTextDirectionChanged(old, resolved);
  }

  /** The direction in force, 513 and 514 being resolved (see the class comment). */
  public int getResolvedBaseTextDirection()
  {
    int d = getBaseTextDirection();
    if (d == 513 && getTopLevelGraphicBag() instanceof IlvManager)
      return ((IlvManager)getTopLevelGraphicBag()).getResolvedBaseTextDirection();
    if (d == 513 || d == 514)
      return getComponentOrientation().isLeftToRight() ? 516 : 520;
    return d;
  }

  /** The orientation of the manager holding this graphic, else UNKNOWN. */
  public ComponentOrientation getComponentOrientation()
  {
    IlvGraphicBag top = getTopLevelGraphicBag();
    return top instanceof IlvManager ? ((IlvManager)top).getComponentOrientation()
      : ComponentOrientation.UNKNOWN;
  }

  /** Called when the resolved direction changes; does nothing here. */
  public void baseTextDirectionChanged(int oldValue, int newValue) {}

  /** Whether the drawn text carries bidi markers. */
  public abstract boolean usesBidiMarkers();

  /** Whether the drawing depends on the base text direction. */
  public abstract boolean isBaseTextDirectionSensitive();
}
