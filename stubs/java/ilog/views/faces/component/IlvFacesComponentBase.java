// Stand-in for the framework's component base (ilog.views.faces.component.IlvFacesComponentBase):
// updateModel runs in the update model values phase.
package ilog.views.faces.component;

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;

public abstract class IlvFacesComponentBase extends UIComponentBase
{
  public void processUpdates(FacesContext context)
  {
    super.processUpdates(context);
    if (isRendered())
      updateModel(context);
  }

  /** Pushes local values into their value bindings; nothing to push here. */
  public void updateModel(FacesContext context)
  {
  }
}
