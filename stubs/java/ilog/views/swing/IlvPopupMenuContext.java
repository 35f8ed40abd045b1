// Stand-in for the framework's popup menu context (ilog.views.swing.IlvPopupMenuContext): the
// graphic and the view a popup menu was opened on.
package ilog.views.swing;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerView;

public class IlvPopupMenuContext
{
  private final IlvGraphic graphic;
  private final IlvManagerView view;

  public IlvPopupMenuContext(IlvGraphic graphic, IlvManagerView view)
  {
    this.graphic = graphic;
    this.view = view;
  }

  public IlvGraphic getGraphic()
  {
    return graphic;
  }

  public IlvManagerView getManagerView()
  {
    return view;
  }
}
