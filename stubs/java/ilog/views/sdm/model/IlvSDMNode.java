// Stand-in for the diagrammer's data node (ilog.views.sdm.model.IlvSDMNode): a tag and named
// properties; the model keeps the tree structure.
package ilog.views.sdm.model;

import java.util.HashMap;
import java.util.Map;

public class IlvSDMNode
{
  private final String tag;
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public IlvSDMNode(String tag)
  {
    this.tag = tag;
  }

  public String getTag()
  {
    return tag;
  }

  public Object getProperty(String name)
  {
    return properties.get(name);
  }

  public void setProperty(String name, Object value)
  {
    properties.put(name, value);
  }

  public String[] getPropertyNames()
  {
    return properties.keySet().toArray(new String[properties.size()]);
  }

  public String toString()
  {
    Object name = properties.get("name");
    return name != null ? name.toString() : tag;
  }
}
