// Stand-in for the graphics framework's toolkit defaults (ilog.views.IlvToolkit).
package ilog.views;

import java.awt.Font;

public final class IlvToolkit
{
  /** The font graphics use when none is given. */
  public static final Font defaultFont = new Font("Dialog", Font.PLAIN, 12);

  private IlvToolkit() {}
}
