// Stand-in for the graphics framework's combo box (ilog.views.util.swing.IlvJComboBox):
// a plain JComboBox.
package ilog.views.util.swing;

import java.util.Vector;
import javax.swing.JComboBox;

public class IlvJComboBox extends JComboBox
{
  public IlvJComboBox()
  {
  }

  public IlvJComboBox(Vector items)
  {
    super(items);
  }
}
