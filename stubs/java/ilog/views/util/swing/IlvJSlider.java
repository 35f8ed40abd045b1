// Stand-in for the framework's Swing slider (ilog.views.util.swing.IlvJSlider): a plain JSlider.
package ilog.views.util.swing;

import javax.swing.JSlider;

public class IlvJSlider extends JSlider
{
  public IlvJSlider() {}

  public IlvJSlider(int min, int max)
  {
    super(min, max);
  }

  public IlvJSlider(int min, int max, int value)
  {
    super(min, max, value);
  }
}
