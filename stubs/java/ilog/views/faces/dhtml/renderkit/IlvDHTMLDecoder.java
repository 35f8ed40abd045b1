// Stand-in for the framework's DHTML decoder (ilog.views.faces.dhtml.renderkit.IlvDHTMLDecoder): a
// posted parameter "<JS variable>.<property>" sets the component attribute of that property.
package ilog.views.faces.dhtml.renderkit;

import java.util.Map;
import javax.faces.component.UIComponent;

public class IlvDHTMLDecoder
{
  private final Map parameters;
  private final UIComponent component;

  public IlvDHTMLDecoder(Map parameters, UIComponent component)
  {
    this.parameters = parameters;
    this.component = component;
  }

  public void decodeStringProperty(String property)
  {
    Object v = parameters.get(IlvDHTMLUtil.getJSRef(component) + "." + property);
    if (v != null)
      component.getAttributes().put(property, v);
  }

  /** The posted value is the id of the component the property refers to. */
  public void decodeDependencyProperty(String property)
  {
    decodeStringProperty(property);
  }
}
