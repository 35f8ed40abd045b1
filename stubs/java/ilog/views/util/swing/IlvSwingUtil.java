// Stand-in for the graphics framework's Swing helper (ilog.views.util.swing.IlvSwingUtil).
package ilog.views.util.swing;

import java.util.Locale;
import javax.swing.JComponent;

public final class IlvSwingUtil
{
  private IlvSwingUtil() {}

  /** Converts p from c's coordinates to the screen's, in place. */
  public static void convertPointToScreen(java.awt.Point p, java.awt.Component c)
  {
    javax.swing.SwingUtilities.convertPointToScreen(p, c);
  }

  /** The locale Swing components take by default. */
  public static Locale getDefaultLocale()
  {
    return JComponent.getDefaultLocale();
  }
}
