// Stand-in for the framework's Faces helpers (ilog.views.faces.IlvFacesUtil): a property's value
// binding wins over its local value; local values are pushed into the bindings.
package ilog.views.faces;

import java.util.logging.Level;
import java.util.logging.Logger;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

public class IlvFacesUtil
{
  /** The value of the component's binding for name when it has one, else local. */
  public static Object getPropertyValue(UIComponent component, String name, Object local)
  {
    ValueBinding vb = component.getValueBinding(name);
    return vb == null ? local : vb.getValue(FacesContext.getCurrentInstance());
  }

  /** Sets a non-null local value into the component's writable binding for name. */
  public static void updateModelFromValue(FacesContext context, UIComponent component,
                                          String name, Object value)
  {
    ValueBinding vb = component.getValueBinding(name);
    if (vb != null && value != null && !vb.isReadOnly(context))
      vb.setValue(context, value);
  }

  public static void log(Throwable t)
  {
    Logger.getLogger("ilog.views.faces").log(Level.WARNING, t.toString(), t);
  }
}
