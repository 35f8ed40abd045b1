// Stand-in for the framework's JSP tag base (ilog.views.faces.taglib.IlvBaseTag): a classic JSF
// component tag whose "#{...}" attributes become value bindings and other ones literal values.
package ilog.views.faces.taglib;

import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentTag;

public abstract class IlvBaseTag extends UIComponentTag
{
  /** Sets the attribute name of the component from a tag value; null (absent) sets nothing. */
  protected void setProperty(UIComponent component, String name, String value)
  {
    if (value == null)
      return;
    if (isValueReference(value))
      component.setValueBinding(name, getFacesContext().getApplication().createValueBinding(value));
    else
      component.getAttributes().put(name, value);
  }
}
