// Stand-in for the diagrammer's renderer helpers (ilog.views.sdm.renderer.IlvRendererUtil): a
// graphic property of a node is here its model property; renderer aliases name renderer classes
// ("StyleSheet" names IlvStyleSheetRenderer at first).
package ilog.views.sdm.renderer;

import ilog.views.sdm.IlvSDMEngine;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IlvRendererUtil
{
  private static final Map<String, String> aliases = new ConcurrentHashMap<String, String>();

  static
  {
    aliases.put("StyleSheet", IlvStyleSheetRenderer.class.getName());
  }

  /** An alias of the renderer class, null when it has none. */
  public static String getRendererAlias(String className)
  {
    for (Map.Entry<String, String> e : aliases.entrySet())
      if (e.getValue().equals(className))
        return e.getKey();
    return null;
  }

  public static void addRendererAlias(String alias, String className)
  {
    aliases.put(alias, className);
  }

  public static Object getGraphicProperty(IlvSDMEngine engine, Object node, String property,
                                          Object graphic, Object defaultValue)
  {
    Object v = engine.getModel().getObjectProperty(node, property);
    return v == null ? defaultValue : v;
  }
}
