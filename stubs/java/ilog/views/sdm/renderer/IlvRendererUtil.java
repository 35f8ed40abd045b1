// Stand-in for the diagrammer's renderer helpers (ilog.views.sdm.renderer.IlvRendererUtil): a
// graphic property of a node is here its model property.
package ilog.views.sdm.renderer;

import ilog.views.sdm.IlvSDMEngine;

public class IlvRendererUtil
{
  public static Object getGraphicProperty(IlvSDMEngine engine, Object node, String property,
                                          Object graphic, Object defaultValue)
  {
    Object v = engine.getModel().getObjectProperty(node, property);
    return v == null ? defaultValue : v;
  }
}
