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

  /** Asks a yes/no/cancel question; returns the JOptionPane option chosen. */
  public static int showYesNoCancelDialog(java.awt.Component parent, Object message, String title,
                                          javax.swing.Icon icon)
  {
    return javax.swing.JOptionPane.showConfirmDialog(parent, message, title,
      javax.swing.JOptionPane.YES_NO_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE, icon);
  }

  /** The locale Swing components take by default. */
  public static Locale getDefaultLocale()
  {
    return JComponent.getDefaultLocale();
  }

  /** An HTML tool tip text that wraps at the given pixel width (the last argument is ignored). */
  public static String createMultiLineToolTipText(String text, int maxWidth, int minLines)
  {
    return "<html><div style='width:" + maxWidth + "px'>" + text + "</div></html>";
  }
}
