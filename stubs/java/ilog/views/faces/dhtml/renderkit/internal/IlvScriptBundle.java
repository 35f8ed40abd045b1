// Stand-in for the framework's script bundle interface (ilog.views.faces.dhtml.renderkit.internal
// .IlvScriptBundle): the scripts of a descriptor.
package ilog.views.faces.dhtml.renderkit.internal;

import ilog.views.faces.dhtml.renderkit.IlvScriptManager;
import java.io.Writer;

public interface IlvScriptBundle
{
  void addScriptsToLoad(IlvScriptManager scriptManager, Writer out);

  /** Identifies the bundle: loaded once per page. */
  String getBundleId();
}
