// Stand-in for the framework's Faces resource helper (ilog.views.faces.internalutil
// .IlvResourceUtil): a web path ("/maps/a.ivl") resolved in the web application.
package ilog.views.faces.internalutil;

import java.net.MalformedURLException;
import java.net.URL;
import javax.faces.context.FacesContext;

public class IlvResourceUtil
{
  /** The absolute URL of a web path, null when the application has no such resource. */
  public static String getAbsoluteURL(String webPath)
  {
    try {
      URL url = FacesContext.getCurrentInstance().getExternalContext().getResource(webPath);
      return url == null ? null : url.toExternalForm();
    } catch (MalformedURLException e) {
      return null;
    }
  }
}
