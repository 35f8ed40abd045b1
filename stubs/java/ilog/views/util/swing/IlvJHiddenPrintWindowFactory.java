// Stand-in for the framework's hidden window factory (ilog.views.util.swing
// .IlvJHiddenPrintWindowFactory): a window never shown, or a plain panel when headless.
package ilog.views.util.swing;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class IlvJHiddenPrintWindowFactory
{
  public static Container createHiddenPrintWindow()
  {
    return GraphicsEnvironment.isHeadless() ? new JPanel() : new JWindow();
  }
}
