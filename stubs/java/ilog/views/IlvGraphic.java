// Stand-in for the graphics framework's graphic object (ilog.views.IlvGraphic): an object drawn
// through a transformer, kept in a graphic bag, with plain and named properties and flags.
package ilog.views;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class IlvGraphic implements IlvPersistentObject
{
  private IlvGraphicBag bag;
  private Map<String, Object> properties;
  private Map<String, IlvNamedProperty> namedProperties;
  private short flags;

  public IlvGraphic() {}

  /** Copies the flags and the named properties of source. */
  public IlvGraphic(IlvGraphic source)
  {
    flags = source.flags;
    if (source.namedProperties != null)
      for (IlvNamedProperty p : source.namedProperties.values())
        setNamedProperty(p.copy());
  }

  /** Reads the flags and the persistent named properties written by write. */
  public IlvGraphic(IlvInputStream stream) throws IlvReadFileException
  {
    try {
      flags = (short)stream.readInt("graphicFlags");
    } catch (IlvFieldNotFoundException e) {
    }
    int n;
    try {
      n = stream.readInt("namedPropertyCount");
    } catch (IlvFieldNotFoundException e) {
      n = 0;
    }
    for (int i = 0; i < n; i++)
      setNamedProperty((IlvNamedProperty)stream.readPersistentObject("namedProperty"));
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    if (flags != 0)
      stream.write("graphicFlags", flags);
    if (namedProperties == null)
      return;
    int n = 0;
    for (IlvNamedProperty p : namedProperties.values())
      if (p.isPersistent())
        n++;
    if (n == 0)
      return;
    stream.write("namedPropertyCount", n);
    for (IlvNamedProperty p : namedProperties.values())
      if (p.isPersistent())
        stream.write("namedProperty", p);
  }

  public abstract IlvGraphic copy();

  /** Draws the object, t mapping its coordinates to those of g (null for identity). */
  public abstract void draw(Graphics g, IlvTransformer t);

  /** The bounds of the object once drawn through t (null for identity). */
  public abstract IlvRect boundingBox(IlvTransformer t);

  /** Changes the geometry of the object by t. */
  public abstract void applyTransform(IlvTransformer t);

  public final IlvRect boundingBox()
  {
    return boundingBox(null);
  }

  /** Whether the object drawn through t covers tp, the transformed point of p. */
  public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t)
  {
    return boundingBox(t).contains(tp);
  }

  /** Whether the object grows with the zoom of the transformer. */
  public boolean zoomable()
  {
    return true;
  }

  /** Draws the object if it intersects the clip of g. */
  public void callDraw(Graphics g, IlvTransformer t)
  {
    java.awt.Rectangle clip = g.getClipBounds();
    if (clip != null) {
      IlvRect r = boundingBox(t);
      if (!r.intersects(clip.x - 1, clip.y - 1, clip.width + 2, clip.height + 2))
        return;
    }
    draw(g, t);
  }

  public IlvSelection makeSelection()
  {
    return new IlvDrawSelection(this);
  }

  public IlvGraphicBag getGraphicBag()
  {
    return bag;
  }

  /** Called by a bag when the object enters (bag) or leaves it (null). */
  public void setGraphicBag(IlvGraphicBag bag)
  {
    this.bag = bag;
  }

  /** The outermost bag holding this object. */
  public IlvGraphicBag getTopLevelGraphicBag()
  {
    IlvGraphicBag b = bag;
    while (b != null && b.getGraphicBag() != null)
      b = b.getGraphicBag();
    return b;
  }

  public void setForeground(Color c) {}

  public void setBackground(Color c) {}

  /** Whether the inside of the object is filled; kinds without an inside ignore it. */
  public void setFillOn(boolean on) {}

  /** Blinking colours are not supported by the stand-in: paints are plain. */
  protected void registerBlinkingResource(Object oldResource, Object newResource) {}

  public void setFlag(short flag, boolean set)
  {
    flags = (short)(set ? flags | flag : flags & ~flag);
  }

  public boolean isFlagSet(short flag)
  {
    return (flags & flag) != 0;
  }

  /** The tooltip of the object, null when it has none. */
  public String getToolTipText()
  {
    // Always null in this stub, unlike the framework's IlvGraphic, which returns the tooltip text
    // set on the object with setToolTipText.
    return null;
  }

  private String popupMenuName;

  /** Moves the graphic by dx, dy. */
  public void translate(float dx, float dy)
  {
    applyTransform(new IlvTransformer(1, 0, 0, 1, dx, dy));
  }

  /** Sets the popup menu this graphic opens on a view registered with IlvPopupMenuManager. */
  public void setPopupMenu(javax.swing.JPopupMenu menu)
  {
    popupMenu = menu;
  }

  public javax.swing.JPopupMenu getPopupMenu()
  {
    return popupMenu;
  }

  private javax.swing.JPopupMenu popupMenu;

  /** Names the popup menu, registered with IlvPopupMenuManager, that this graphic opens. */
  public void setPopupMenuName(String name)
  {
    popupMenuName = name;
  }

  public String getPopupMenuName()
  {
    return popupMenuName;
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

  /** Stores p under its name; returns the property it replaces. */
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
