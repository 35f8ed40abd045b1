// Stand-in for the graphics framework's view panel (ilog.views.swing.IlvJManagerViewPanel):
// a panel showing one manager view over its whole area.
package ilog.views.swing;

import ilog.views.IlvManagerView;
import java.awt.BorderLayout;
import javax.swing.JPanel;

public class IlvJManagerViewPanel extends JPanel
{
  public IlvJManagerViewPanel(IlvManagerView view)
  {
    super(new BorderLayout());
    add(view, BorderLayout.CENTER);
  }
}
