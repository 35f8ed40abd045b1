// Stand-in for the framework's per-page session attributes (ilog.views.faces.IlvFacesPageIdUtil):
// this stand-in has one page per session, so the attribute is stored under its own name (where the
// servlets find it).
package ilog.views.faces;

import javax.faces.context.FacesContext;

public class IlvFacesPageIdUtil
{
  public static Object getSessionAttributeWithPageId(String name)
  {
    return FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get(name);
  }

  /** Stores value in the session; null removes it. */
  public static void setSessionAttributeWithPageId(String name, Object value)
  {
    if (value == null)
      FacesContext.getCurrentInstance().getExternalContext().getSessionMap().remove(name);
    else
      FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put(name, value);
  }
}
