// Stand-in for the framework's dependency manager (ilog.views.faces.dhtml.renderkit
// .IlvDependencyManager): the JavaScript variable each dependency property of a component names,
// and whether it was already set in the page.
package ilog.views.faces.dhtml.renderkit;

import java.util.LinkedHashMap;
import java.util.Map;

public class IlvDependencyManager
{
  /** Property name to the JavaScript variable of the component it names. */
  final Map<String, String> targets = new LinkedHashMap<String, String>();
  /** Properties not yet set in the page. */
  final Map<String, String> pending = new LinkedHashMap<String, String>();
}
