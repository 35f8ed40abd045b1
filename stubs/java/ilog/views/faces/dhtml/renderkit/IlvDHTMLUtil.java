// Stand-in for the framework's DHTML helpers (ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil): the
// JavaScript variable of a component and the URL of the controller servlet (IlvFacesController).
package ilog.views.faces.dhtml.renderkit;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class IlvDHTMLUtil
{
  /** Where the web application maps ilog.views.faces.IlvFacesController (with "/*"). */
  public static final String CONTROLLER_PATH = "/_contr";

  /** The component's client id made a JavaScript identifier. */
  public static String getJSRef(UIComponent component)
  {
    return component.getClientId(FacesContext.getCurrentInstance()).replaceAll("[^A-Za-z0-9_$]", "_");
  }

  public static String getControllerURL()
  {
    return FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath()
      + CONTROLLER_PATH;
  }
}
