// Stand-in for the graphics framework's view tool bar (ilog.views.swing.IlvJManagerViewControlBar):
// select, pan, zoom in, zoom out, zoom box and fit-to-contents buttons acting on one view.
package ilog.views.swing;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.interactor.IlvPanInteractor;
import ilog.views.interactor.IlvSelectInteractor;
import ilog.views.interactor.IlvZoomViewInteractor;
import ilog.views.internal.IlvJToolbarInteractorCommander;
import java.net.URL;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class IlvJManagerViewControlBar extends JToolBar
{
  private IlvManagerView view;
  private final ButtonGroup group = new ButtonGroup();
  private final IlvJToolbarInteractorCommander select, pan, zoomView;
  private final JButton zoomIn, zoomOut, fit;

  public IlvJManagerViewControlBar()
  {
    select = new IlvJToolbarInteractorCommander(this, "select.png", new IlvSelectInteractor());
    pan = new IlvJToolbarInteractorCommander(this, "pan.png", new IlvPanInteractor());
    zoomIn = button("zoom.png", "Zoom in");
    zoomIn.addActionListener(e -> zoom(2));
    zoomOut = button("unzoom.png", "Zoom out");
    zoomOut.addActionListener(e -> zoom(.5));
    zoomView = new IlvJToolbarInteractorCommander(this, "zoombox.png", new IlvZoomViewInteractor());
    fit = button("showall.png", "Fit to contents");
    fit.addActionListener(e -> fitToContents());
    add(select);
    add(pan);
    add(zoomIn);
    add(zoomOut);
    add(zoomView);
    add(fit);
  }

  private static JButton button(String icon, String tip)
  {
    JButton b = new JButton();
    setIconURL(b, IlvJManagerViewControlBar.class.getResource(icon));
    b.setToolTipText(tip);
    return b;
  }

  private static void setIconURL(javax.swing.AbstractButton b, URL url)
  {
    if (url != null)
      b.setIcon(new ImageIcon(url));
  }

  /** Called by each interactor button of this bar: only one is selected at a time. */
  public void addCommander(IlvJToolbarInteractorCommander c)
  {
    group.add(c);
  }

  public IlvManagerView getView()
  {
    return view;
  }

  public void setView(IlvManagerView view)
  {
    this.view = view;
  }

  private void zoom(double f)
  {
    if (view != null)
      view.zoom(new IlvPoint(view.getWidth() / 2f, view.getHeight() / 2f), f, f, true);
  }

  /** Shows the whole manager in the view, keeping the aspect ratio. */
  private void fitToContents()
  {
    if (view == null || view.getManager() == null)
      return;
    IlvRect bbox = view.getManager().computeBBox(null);
    if (bbox == null || bbox.isEmpty())
      return;
    double s = Math.min(view.getWidth() / bbox.width, view.getHeight() / bbox.height);
    view.setTransformer(new IlvTransformer(s, 0, 0, s,
      (view.getWidth() - s * bbox.width) / 2 - s * bbox.x,
      (view.getHeight() - s * bbox.height) / 2 - s * bbox.y));
  }

  public IlvManagerViewInteractor getSelectInteractor()
  {
    return select.getInteractor();
  }

  public void setZoomViewInteractor(IlvManagerViewInteractor i)
  {
    zoomView.setInteractor(i);
  }

  public void setSelectIconURL(URL url) { select.setIconURL(url); }
  public void setPanIconURL(URL url) { pan.setIconURL(url); }
  public void setZoomViewIconURL(URL url) { zoomView.setIconURL(url); }
  public void setZoomInIconURL(URL url) { setIconURL(zoomIn, url); }
  public void setZoomOutIconURL(URL url) { setIconURL(zoomOut, url); }
  public void setFitToContentsIconURL(URL url) { setIconURL(fit, url); }
}
