// Stand-in for the framework's script bundle registry (ilog.views.faces.dhtml.renderkit.internal
// .IlvScriptBundleRepository): the renderers load the scripts of registered bundles only.
package ilog.views.faces.dhtml.renderkit.internal;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class IlvScriptBundleRepository
{
  private static final Set<IlvScriptBundle> bundles = new CopyOnWriteArraySet<IlvScriptBundle>();

  public static void registerBundle(IlvScriptBundle bundle)
  {
    bundles.add(bundle);
  }

  public static boolean isRegistered(Object bundle)
  {
    return bundles.contains(bundle);
  }
}
