// Stand-in for the diagrammer's data model (ilog.views.sdm.IlvSDMModel): a tree of IlvSDMNode
// objects (no links) with property and structure events. Adding an object moves it with its
// children; removing an object removes its subtree.
package ilog.views.sdm;

import ilog.views.sdm.event.SDMModelEvent;
import ilog.views.sdm.event.SDMModelListener;
import ilog.views.sdm.event.SDMPropertyChangeEvent;
import ilog.views.sdm.event.SDMPropertyChangeListener;
import ilog.views.sdm.model.IlvSDMNode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IlvSDMModel
{
  private final List<Object> top = new ArrayList<Object>();
  private final Map<Object, Object> parents = new HashMap<Object, Object>();
  private final Map<Object, List<Object>> children = new HashMap<Object, List<Object>>();
  private final List<SDMPropertyChangeListener> propertyListeners =
    new ArrayList<SDMPropertyChangeListener>();
  private final List<SDMModelListener> modelListeners = new ArrayList<SDMModelListener>();

  /** Creates a node with the given tag; it is not in the model until added. */
  public Object createNode(String tag)
  {
    return new IlvSDMNode(tag);
  }

  public String getTag(Object obj)
  {
    return ((IlvSDMNode) obj).getTag();
  }

  public boolean isEditable()
  {
    return true;
  }

  public boolean isLink(Object obj)
  {
    return false;
  }

  /** The top-level objects. */
  public Enumeration getObjects()
  {
    return Collections.enumeration(new ArrayList<Object>(top));
  }

  public Enumeration getChildren(Object obj)
  {
    List<Object> l = children.get(obj);
    return Collections.enumeration(l == null ? new ArrayList<Object>() : new ArrayList<Object>(l));
  }

  /** The parent of obj, null for a top-level object. */
  public Object getParent(Object obj)
  {
    return parents.get(obj);
  }

  /** Adds obj under parent (top level when null), before the sibling before (last when null). */
  public void addObject(Object obj, Object parent, Object before)
  {
    List<Object> l = siblings(parent, true);
    int i = before == null ? -1 : l.indexOf(before);
    l.add(i < 0 ? l.size() : i, obj);
    if (parent != null)
      parents.put(obj, parent);
    for (SDMModelListener ml : new ArrayList<SDMModelListener>(modelListeners))
      ml.objectAdded(new SDMModelEvent(this, obj, parent));
  }

  /** Removes obj and its subtree; an object not in the model is ignored. */
  public void removeObject(Object obj)
  {
    Object parent = parents.get(obj);
    List<Object> l = siblings(parent, false);
    if (l == null || !l.remove(obj))
      return;
    parents.remove(obj);
    for (SDMModelListener ml : new ArrayList<SDMModelListener>(modelListeners))
      ml.objectRemoved(new SDMModelEvent(this, obj, parent));
  }

  private List<Object> siblings(Object parent, boolean create)
  {
    if (parent == null)
      return top;
    List<Object> l = children.get(parent);
    if (l == null && create)
      children.put(parent, l = new ArrayList<Object>());
    return l;
  }

  /** The ID of an object: its "id" property. */
  public String getID(Object obj)
  {
    Object id = getObjectProperty(obj, "id");
    return id == null ? null : id.toString();
  }

  /** The object of the model with this ID, null when none. */
  public Object getObject(String id)
  {
    return find(getObjects(), id);
  }

  private Object find(Enumeration objects, String id)
  {
    while (objects.hasMoreElements()) {
      Object obj = objects.nextElement();
      Object found = id.equals(getID(obj)) ? obj : find(getChildren(obj), id);
      if (found != null)
        return found;
    }
    return null;
  }

  public String[] getObjectPropertyNames(Object obj)
  {
    return ((IlvSDMNode) obj).getPropertyNames();
  }

  /** Marks a sequence of changes as one; this stand-in applies every change at once anyway. */
  public void setAdjusting(boolean adjusting)
  {
  }

  public Object getObjectProperty(Object obj, String name)
  {
    return ((IlvSDMNode) obj).getProperty(name);
  }

  public void setObjectProperty(Object obj, String name, Object value)
  {
    ((IlvSDMNode) obj).setProperty(name, value);
    SDMPropertyChangeEvent e = new SDMPropertyChangeEvent(this, obj, new String[] { name });
    for (SDMPropertyChangeListener l : new ArrayList<SDMPropertyChangeListener>(propertyListeners))
      l.propertyChanged(e);
  }

  public void addSDMPropertyChangeListener(SDMPropertyChangeListener l)
  {
    propertyListeners.add(l);
  }

  public void removeSDMPropertyChangeListener(SDMPropertyChangeListener l)
  {
    propertyListeners.remove(l);
  }

  public void addSDMModelListener(SDMModelListener l)
  {
    modelListeners.add(l);
  }

  public void removeSDMModelListener(SDMModelListener l)
  {
    modelListeners.remove(l);
  }
}
