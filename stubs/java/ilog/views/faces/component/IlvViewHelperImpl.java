// Stand-in for the framework's view helper (ilog.views.faces.component.IlvViewHelperImpl): the
// view is the one set, else the component its owner finds by the (maybe value-bound) view id.
package ilog.views.faces.component;

import ilog.views.faces.IlvFacesUtil;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class IlvViewHelperImpl implements IlvViewHelper
{
  private final UIComponent owner;
  private IlvBasicView view;
  private String viewId;

  public IlvViewHelperImpl(UIComponent owner)
  {
    this.owner = owner;
  }

  public IlvBasicView getView()
  {
    String id = getViewId();
    return view != null || id == null ? view : (IlvBasicView)owner.findComponent(id);
  }

  public void setView(IlvBasicView view)
  {
    this.view = view;
  }

  public String getViewId()
  {
    return (String)IlvFacesUtil.getPropertyValue(owner, "viewId", viewId);
  }

  public void setViewId(String viewId)
  {
    this.viewId = viewId;
  }

  public void updateModel(FacesContext context)
  {
    IlvFacesUtil.updateModelFromValue(context, owner, "viewId", viewId);
  }

  public Object saveState(FacesContext context)
  {
    return viewId;
  }

  public void restoreState(FacesContext context, Object state)
  {
    viewId = (String)state;
  }
}
