// Stand-in for the graphics framework's tool bar interactor button
// (ilog.views.internal.IlvJToolbarInteractorCommander): a toggle button of a control bar that
// makes its interactor the interactor of the bar's view.
package ilog.views.internal;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.swing.IlvJManagerViewControlBar;
import java.net.URL;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class IlvJToolbarInteractorCommander extends JToggleButton
{
  private final IlvJManagerViewControlBar bar;
  private IlvManagerViewInteractor interactor;
  private URL iconURL;

  /** A button of bar for interactor, its icon the resource iconName beside the bar's class. */
  public IlvJToolbarInteractorCommander(IlvJManagerViewControlBar bar, String iconName,
                                        IlvManagerViewInteractor interactor)
  {
    this.bar = bar;
    this.interactor = interactor;
    setIconURL(iconName == null ? null : IlvJManagerViewControlBar.class.getResource(iconName));
    bar.addCommander(this);
    addActionListener(e -> {
      IlvManagerView view = this.bar.getView();
      if (view != null && this.interactor != null && isSelected())
        view.setInteractor(this.interactor);
    });
  }

  public IlvManagerViewInteractor getInteractor()
  {
    return interactor;
  }

  public void setInteractor(IlvManagerViewInteractor interactor)
  {
    this.interactor = interactor;
  }

  public URL getIconURL()
  {
    return iconURL;
  }

  public void setIconURL(URL url)
  {
    iconURL = url;
    if (url != null)
      setIcon(new ImageIcon(url));
  }
}
