// Stand-in for the framework's view helper interface (ilog.views.faces.component.IlvViewHelper):
// a component that works on a view, given directly or by its component id.
package ilog.views.faces.component;

import javax.faces.context.FacesContext;

public interface IlvViewHelper
{
  IlvBasicView getView();

  void setView(IlvBasicView view);

  String getViewId();

  void setViewId(String viewId);

  void updateModel(FacesContext context);

  Object saveState(FacesContext context);

  void restoreState(FacesContext context, Object state);
}
