// Stand-in for the graphics framework's manager layer (ilog.views.IlvManagerLayer): an ordered
// list of graphics in a manager, with a name, global and per-view visibility, alpha, plain and
// named properties.
package ilog.views;

import ilog.views.event.ManagerLayerVisibilityEvent;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class IlvManagerLayer implements IlvPersistentObject
{
  final List<IlvGraphic> objects = new ArrayList<IlvGraphic>();
  IlvManager manager;
  int index = -1;
  private String name;
  private boolean visible = true;
  private float alpha = 1;
  private final Map<IlvManagerView, Boolean> viewVisibility =
    new WeakHashMap<IlvManagerView, Boolean>();
  private Map<String, Object> properties;
  private Map<String, IlvNamedProperty> namedProperties;
  private final java.util.Vector<IlvLayerVisibilityFilter> filters =
    new java.util.Vector<IlvLayerVisibilityFilter>();

  public IlvManagerLayer() {}

  public IlvManagerLayer(IlvInputStream stream) throws IlvReadFileException
  {
    try {
      name = stream.readString("name");
      visible = stream.readBoolean("visible");
      alpha = stream.readFloat("alpha");
      for (IlvPersistentObject p : stream.readPersistentObjects("properties"))
        setNamedProperty((IlvNamedProperty)p);
    } catch (IlvFieldNotFoundException e) {
    }
  }

  /** Writes the persistent named properties and the objects too (the reading stream adds them). */
  public void write(IlvOutputStream stream) throws IOException
  {
    stream.write("name", name);
    stream.write("visible", visible);
    stream.write("alpha", alpha);
    List<IlvNamedProperty> l = new ArrayList<IlvNamedProperty>();
    if (namedProperties != null)
      for (IlvNamedProperty p : namedProperties.values())
        if (p.isPersistent())
          l.add(p);
    stream.write("properties", l.toArray(new IlvNamedProperty[0]));
    stream.write("objects", objects.toArray(new IlvGraphic[0]));
  }

  public void addVisibilityFilter(IlvLayerVisibilityFilter filter)
  {
    filters.add(filter);
  }

  public java.util.Enumeration<IlvLayerVisibilityFilter> getVisibilityFilters()
  {
    return filters.elements();
  }

  public IlvManager getManager()
  {
    return manager;
  }

  public int getIndex()
  {
    return index;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public float getAlpha()
  {
    return alpha;
  }

  public boolean isVisible()
  {
    return visible;
  }

  /** Shows or hides the layer in every view. */
  public void setVisible(boolean visible)
  {
    if (this.visible == visible)
      return;
    this.visible = visible;
    if (manager != null)
      manager.fireLayerChanged(new ManagerLayerVisibilityEvent(manager, this, null, visible));
  }

  /** Whether the layer is shown in view (apart from its global visibility). */
  public boolean isVisible(IlvManagerView view)
  {
    Boolean b = viewVisibility.get(view);
    return b == null || b.booleanValue();
  }

  void setVisible(IlvManagerView view, boolean visible)
  {
    viewVisibility.put(view, Boolean.valueOf(visible));
  }

  /** Whether the layer is hidden for a while in view; the stand-in never hides layers so. */
  public boolean isTemporarilyHidden(IlvManagerView view)
  {
    return false;
  }

  /** Adds obj on top of the layer (through the manager when there is one). */
  public void addObject(IlvGraphic obj)
  {
    objects.add(obj);
  }

  public int getCardinal()
  {
    return objects.size();
  }

  public IlvGraphic getObject(int i)
  {
    return objects.get(i);
  }

  /** The objects of the layer, bottom first. */
  public IlvGraphicEnumeration getElements()
  {
    return IlvManager.enumerate(new ArrayList<IlvGraphic>(objects));
  }

  /** The bounds of the layer's objects through t. */
  public IlvRect computeBBox(IlvTransformer t)
  {
    IlvRect r = null;
    for (IlvGraphic g : objects) {
      IlvRect b = g.boundingBox(t);
      if (r == null)
        r = new IlvRect(b);
      else
        r.add(b);
    }
    return r == null ? new IlvRect() : r;
  }

  /** Draws the layer in view if it is visible there. */
  protected void draw(Graphics g, IlvManagerView view)
  {
    if (!isVisible() || !isVisible(view) || isTemporarilyHidden(view))
      return;
    Graphics2D g2 = (Graphics2D)g;
    Composite c = g2.getComposite();
    if (alpha < 1)
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    drawImpl(g, view);
    g2.setComposite(c);
  }

  /** Draws the layer's objects through the view's transformer. */
  protected void drawImpl(Graphics g, IlvManagerView view)
  {
    IlvTransformer t = view.getTransformer();
    for (IlvGraphic obj : new ArrayList<IlvGraphic>(objects))
      obj.callDraw(g, t);
  }

  /** Prints the objects of the layer that meet rect (manager coordinates) through t. */
  public void print(Graphics g, IlvRect rect, IlvTransformer t)
  {
    if (!isVisible())
      return;
    for (IlvGraphic obj : new ArrayList<IlvGraphic>(objects))
      if (obj.boundingBox(null).intersects(rect))
        obj.draw(g, t);
  }

  public Object getProperty(String key)
  {
    return properties == null ? null : properties.get(key);
  }

  public void setProperty(String key, Object value)
  {
    if (properties == null)
      properties = new HashMap<String, Object>();
    if (value == null)
      properties.remove(key);
    else
      properties.put(key, value);
  }

  public IlvNamedProperty getNamedProperty(String name)
  {
    return namedProperties == null ? null : namedProperties.get(name);
  }

  public IlvNamedProperty setNamedProperty(IlvNamedProperty p)
  {
    if (namedProperties == null)
      namedProperties = new LinkedHashMap<String, IlvNamedProperty>();
    return namedProperties.put(p.getName(), p);
  }

  public IlvNamedProperty removeNamedProperty(String name)
  {
    return namedProperties == null ? null : namedProperties.remove(name);
  }
}
