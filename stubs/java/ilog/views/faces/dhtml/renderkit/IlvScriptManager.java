// Stand-in for the framework's script manager (ilog.views.faces.dhtml.renderkit.IlvScriptManager):
// the scripts a bundle asks for, in order; "$res$/" is the controller's resource path.
package ilog.views.faces.dhtml.renderkit;

import ilog.views.faces.IlvFacesController;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IlvScriptManager
{
  final List<String> scripts = new ArrayList<String>();

  public void addScript(String path)
  {
    scripts.add(path);
  }

  /** Adds the most specific locale variant that exists of path (a.js: a_fr_FR.js, a_fr.js, a.js). */
  public void addLocaleScript(Locale locale, String path)
  {
    String base = path.substring(0, path.length() - 3);
    for (String v : new String[] { "_" + locale.getLanguage() + "_" + locale.getCountry(),
                                   "_" + locale.getLanguage() })
      if (Thread.currentThread().getContextClassLoader().getResource(
            IlvFacesController.RES_ROOT + base.substring(6) + v + ".js") != null) {
        scripts.add(base + v + ".js");
        return;
      }
    scripts.add(path);
  }
}
