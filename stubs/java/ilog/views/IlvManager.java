// Stand-in for the graphics framework's manager (ilog.views.IlvManager): graphics in ordered
// layers, selection, named properties, and the views that show them, with content, selection,
// layer and named-property events.
package ilog.views;

import ilog.views.event.ManagerContentChangedEvent;
import ilog.views.event.ManagerContentChangedListener;
import ilog.views.event.ManagerLayerEvent;
import ilog.views.event.ManagerLayerInsertedEvent;
import ilog.views.event.ManagerLayerListener;
import ilog.views.event.ManagerLayerMovedEvent;
import ilog.views.event.ManagerLayerRemovedEvent;
import ilog.views.event.ManagerLayerVisibilityEvent;
import ilog.views.event.ManagerSelectionChangedEvent;
import ilog.views.event.ManagerSelectionListener;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import java.awt.ComponentOrientation;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class IlvManager implements IlvGraphicBag
{
  private final List<IlvManagerLayer> layers = new ArrayList<IlvManagerLayer>();
  private final Map<IlvGraphic, IlvSelection> selections =
    new IdentityHashMap<IlvGraphic, IlvSelection>();
  private final Map<String, IlvNamedProperty> namedProperties =
    new LinkedHashMap<String, IlvNamedProperty>();
  private final List<IlvManagerView> views = new ArrayList<IlvManagerView>();
  private final List<NamedPropertyListener> propertyListeners =
    new ArrayList<NamedPropertyListener>();
  private final List<ManagerLayerListener> layerListeners = new ArrayList<ManagerLayerListener>();
  private final List<ManagerContentChangedListener> contentListeners =
    new ArrayList<ManagerContentChangedListener>();
  private final List<ManagerSelectionListener> selectionListeners =
    new ArrayList<ManagerSelectionListener>();
  private int insertionLayer;
  private boolean contentsAdjusting;
  private final Object treeLock = new Object();

  /** A manager with one layer. */
  public IlvManager()
  {
    addLayer(new IlvManagerLayer(), -1);
  }

  static IlvGraphicEnumeration enumerate(final List<IlvGraphic> list)
  {
    final Iterator<IlvGraphic> i = list.iterator();
    return new IlvGraphicEnumeration() {
      public boolean hasMoreElements() { return i.hasNext(); }
      public IlvGraphic nextElement() { return i.next(); }
    };
  }

  /** The lock that painting and changes of the contents hold. */
  public Object getTreeLock()
  {
    return treeLock;
  }

  // ---- layers

  public int getLayersCount()
  {
    return layers.size();
  }

  public IlvManagerLayer getManagerLayer(int index)
  {
    return layers.get(index);
  }

  /** The layer holding obj, or null. */
  public IlvManagerLayer getManagerLayer(IlvGraphic obj)
  {
    for (IlvManagerLayer l : layers)
      for (IlvGraphic g : l.objects)
        if (g == obj)
          return l;
    return null;
  }

  /** Inserts a new layer at index (-1: on top). */
  public void addLayer(int index)
  {
    addLayer(new IlvManagerLayer(), index);
  }

  /** Inserts layer at index (-1: on top). */
  public void addLayer(IlvManagerLayer layer, int index)
  {
    if (index < 0 || index > layers.size())
      index = layers.size();
    layer.manager = this;
    layers.add(index, layer);
    renumber();
    ManagerLayerInsertedEvent e = new ManagerLayerInsertedEvent(this, layer);
    for (ManagerLayerListener l : new ArrayList<ManagerLayerListener>(layerListeners))
      l.layerInserted(e);
  }

  /** Removes the layer at index and its objects. */
  public void removeLayer(int index, boolean redraw)
  {
    IlvManagerLayer layer = layers.get(index);
    for (IlvGraphic g : new ArrayList<IlvGraphic>(layer.objects))
      removeObject(g, false);
    layers.remove(index);
    layer.manager = null;
    layer.index = -1;
    renumber();
    if (insertionLayer >= layers.size())
      insertionLayer = Math.max(0, layers.size() - 1);
    ManagerLayerRemovedEvent e = new ManagerLayerRemovedEvent(this, layer);
    for (ManagerLayerListener l : new ArrayList<ManagerLayerListener>(layerListeners))
      l.layerRemoved(e);
    if (redraw)
      reDraw();
  }

  /** Exchanges the layers at i and j. */
  public void swapLayers(int i, int j, boolean redraw)
  {
    Collections.swap(layers, i, j);
    renumber();
    for (IlvManagerLayer layer : new IlvManagerLayer[] {layers.get(i), layers.get(j)}) {
      ManagerLayerMovedEvent e = new ManagerLayerMovedEvent(this, layer);
      for (ManagerLayerListener l : new ArrayList<ManagerLayerListener>(layerListeners))
        l.layerMoved(e);
    }
    if (redraw)
      reDraw();
  }

  private void renumber()
  {
    for (int i = 0; i < layers.size(); i++)
      layers.get(i).index = i;
  }

  /** The index of the layer named name, -1 when none. */
  public int getLayer(String name)
  {
    for (int i = 0; i < layers.size(); i++)
      if (name.equals(layers.get(i).getName()))
        return i;
    return -1;
  }

  /** Whether obj may be selected; every object may be in this stand-in. */
  public boolean isSelectable(IlvGraphic obj)
  {
    return true;
  }

  public void setInsertionLayer(int layer)
  {
    insertionLayer = layer;
  }

  public void setLayerName(int layer, String name)
  {
    layers.get(layer).setName(name);
  }

  /** Whether layer is shown in view (apart from its global visibility). */
  public boolean isVisible(IlvManagerView view, int layer)
  {
    return layers.get(layer).isVisible(view);
  }

  public boolean isVisible(int layer)
  {
    return layers.get(layer).isVisible();
  }

  public void setVisible(int layer, boolean visible, boolean redraw)
  {
    layers.get(layer).setVisible(visible);
    if (redraw)
      reDraw();
  }

  /** Shows or hides a layer in one view. */
  public void setVisible(IlvManagerView view, int layer, boolean visible, boolean redraw)
  {
    IlvManagerLayer l = layers.get(layer);
    l.setVisible(view, visible);
    fireLayerChanged(new ManagerLayerVisibilityEvent(this, l, view, visible));
    if (redraw)
      view.repaint();
  }

  void fireLayerChanged(ManagerLayerEvent e)
  {
    for (ManagerLayerListener l : new ArrayList<ManagerLayerListener>(layerListeners))
      l.layerChanged(e);
  }

  public void addManagerLayerListener(ManagerLayerListener l)
  {
    layerListeners.add(l);
  }

  public void removeManagerLayerListener(ManagerLayerListener l)
  {
    layerListeners.remove(l);
  }

  // ---- objects

  public void addObject(IlvGraphic obj, boolean redraw)
  {
    addObject(obj, insertionLayer, redraw);
  }

  /** Adds obj on top of layer (which is created when missing); a layer may refuse it. */
  public void addObject(IlvGraphic obj, int layer, boolean redraw)
  {
    while (layer >= layers.size())
      addLayer(new IlvManagerLayer(), -1);
    IlvManagerLayer l = layers.get(layer);
    int n = l.objects.size();
    l.addObject(obj);
    if (l.objects.size() == n)
      return;
    obj.setGraphicBag(this);
    fireContent(ManagerContentChangedEvent.OBJECT_ADDED, obj);
    if (redraw && !contentsAdjusting)
      reDraw(obj.boundingBox(null));
  }

  public void removeObject(IlvGraphic obj, boolean redraw)
  {
    IlvManagerLayer l = getManagerLayer(obj);
    if (l == null)
      return;
    IlvRect r = obj.boundingBox(null);
    setSelected(obj, false, false);
    for (Iterator<IlvGraphic> i = l.objects.iterator(); i.hasNext(); )
      if (i.next() == obj)
        i.remove();
    obj.setGraphicBag(null);
    fireContent(ManagerContentChangedEvent.OBJECT_REMOVED, obj);
    if (redraw)
      reDraw(r);
  }

  /** Removes every object. */
  public void deleteAll(boolean redraw)
  {
    for (IlvManagerLayer l : layers)
      for (IlvGraphic g : new ArrayList<IlvGraphic>(l.objects))
        removeObject(g, false);
    if (redraw)
      reDraw();
  }

  /** The objects of every layer, bottom layer first. */
  public IlvGraphicEnumeration getObjects()
  {
    List<IlvGraphic> all = new ArrayList<IlvGraphic>();
    for (IlvManagerLayer l : layers)
      all.addAll(l.objects);
    return enumerate(all);
  }

  /** Changes obj through f, then tells the listeners and redraws the old and new area. */
  public void applyToObject(IlvGraphic obj, IlvApplyObject f, Object arg, boolean redraw)
  {
    IlvRect before = obj.boundingBox(null);
    synchronized (treeLock) {
      f.apply(obj, arg);
    }
    fireContent(ManagerContentChangedEvent.OBJECT_BBOX_CHANGED, obj);
    if (redraw) {
      before.add(obj.boundingBox(null));
      reDraw(before);
    }
  }

  /** A manager is a top-level bag. */
  public IlvGraphicBag getGraphicBag()
  {
    return null;
  }

  /** While contents are adjusting, added objects wait for the end to be redrawn all at once. */
  public void setContentsAdjusting(boolean adjusting)
  {
    boolean end = contentsAdjusting && !adjusting;
    contentsAdjusting = adjusting;
    if (end)
      reDraw();
  }

  public void addManagerContentChangedListener(ManagerContentChangedListener l)
  {
    contentListeners.add(l);
  }

  public void removeManagerContentChangedListener(ManagerContentChangedListener l)
  {
    contentListeners.remove(l);
  }

  private void fireContent(int type, IlvGraphic obj)
  {
    ManagerContentChangedEvent e = new ManagerContentChangedEvent(this, type, obj);
    for (ManagerContentChangedListener l :
           new ArrayList<ManagerContentChangedListener>(contentListeners))
      l.contentsChanged(e);
  }

  // ---- selection

  private boolean isSelected(IlvGraphic obj)
  {
    return selections.containsKey(obj);
  }

  public void setSelected(IlvGraphic obj, boolean select, boolean redraw)
  {
    if (select == isSelected(obj) || (select && getManagerLayer(obj) == null))
      return;
    IlvSelection s = select ? obj.makeSelection() : selections.remove(obj);
    if (select)
      selections.put(obj, s);
    ManagerSelectionChangedEvent e = new ManagerSelectionChangedEvent(this, obj,
      select ? ManagerSelectionChangedEvent.SELECTED : ManagerSelectionChangedEvent.DESELECTED);
    for (ManagerSelectionListener l : new ArrayList<ManagerSelectionListener>(selectionListeners))
      l.selectionChanged(e);
    if (redraw && s != null)
      reDraw(s.boundingBox(null));
  }

  private final Set<IlvGraphic> unmovable = Collections.newSetFromMap(new WeakHashMap<IlvGraphic, Boolean>());

  /** Whether the user may move obj; true until setMovable(obj, false). */
  public boolean isMovable(IlvGraphic obj)
  {
    return !unmovable.contains(obj);
  }

  public void setMovable(IlvGraphic obj, boolean movable)
  {
    if (movable)
      unmovable.remove(obj);
    else
      unmovable.add(obj);
  }

  public void deSelectAll(boolean redraw)
  {
    for (IlvGraphic g : new ArrayList<IlvGraphic>(selections.keySet()))
      setSelected(g, false, false);
    if (redraw)
      reDraw();
  }

  public void addManagerSelectionListener(ManagerSelectionListener l)
  {
    selectionListeners.add(l);
  }

  public void removeManagerSelectionListener(ManagerSelectionListener l)
  {
    selectionListeners.remove(l);
  }

  // ---- named properties

  public IlvNamedProperty getNamedProperty(String name)
  {
    return namedProperties.get(name);
  }

  /** Stores p under its name and tells the listeners; returns the replaced property. */
  public IlvNamedProperty setNamedProperty(IlvNamedProperty p)
  {
    IlvNamedProperty old = namedProperties.put(p.getName(), p);
    fireProperty(p.getName(), old, p);
    return old;
  }

  /** The named properties, in the order they were first set. */
  public IlvNamedProperty[] getNamedProperties()
  {
    return namedProperties.values().toArray(new IlvNamedProperty[0]);
  }

  public IlvNamedProperty removeNamedProperty(String name)
  {
    IlvNamedProperty old = namedProperties.remove(name);
    if (old != null)
      fireProperty(name, old, null);
    return old;
  }

  public void addNamedPropertyListener(NamedPropertyListener l)
  {
    propertyListeners.add(l);
  }

  public void removeNamedPropertyListener(NamedPropertyListener l)
  {
    propertyListeners.remove(l);
  }

  private void fireProperty(String name, IlvNamedProperty old, IlvNamedProperty p)
  {
    NamedPropertyEvent e = new NamedPropertyEvent(this, name, old, p);
    for (NamedPropertyListener l : new ArrayList<NamedPropertyListener>(propertyListeners))
      l.propertyChanged(e);
  }

  /** The orientation of text in the manager, that of the default locale. */
  public ComponentOrientation getComponentOrientation()
  {
    return ComponentOrientation.getOrientation(Locale.getDefault());
  }

  /** The base text direction of the manager: 516 left to right, 520 right to left. */
  public int getResolvedBaseTextDirection()
  {
    return getComponentOrientation().isLeftToRight() ? 516 : 520;
  }

  // ---- views and drawing

  /** The views showing this manager. */
  public Enumeration<IlvManagerView> getViews()
  {
    return Collections.enumeration(new ArrayList<IlvManagerView>(views));
  }

  void addView(IlvManagerView view)
  {
    views.add(view);
  }

  void removeView(IlvManagerView view)
  {
    views.remove(view);
  }

  /** The bounds of every object through t. */
  public IlvRect computeBBox(IlvTransformer t)
  {
    IlvRect r = null;
    for (IlvManagerLayer l : layers)
      if (l.getCardinal() > 0) {
        IlvRect b = l.computeBBox(t);
        if (r == null)
          r = b;
        else
          r.add(b);
      }
    return r == null ? new IlvRect() : r;
  }

  /** Draws the layers shown in view, then the selections, through the view's transformer. */
  public void draw(Graphics g, IlvManagerView view)
  {
    for (IlvManagerLayer l : new ArrayList<IlvManagerLayer>(layers))
      l.draw(g, view);
    IlvTransformer t = view.getTransformer();
    for (IlvSelection s : new ArrayList<IlvSelection>(selections.values()))
      s.draw(g, t);
  }

  /**
   * Prints the objects meeting rect (manager coordinates) through t: the layers visible in view,
   * or all layers when allLayers is true.
   */
  public void print(Graphics g, IlvRect rect, IlvManagerView view, IlvTransformer t,
                    boolean allLayers)
  {
    for (IlvManagerLayer l : new ArrayList<IlvManagerLayer>(layers))
      if (allLayers || view == null || l.isVisible(view))
        l.print(g, rect, t);
  }

  /** Starts a group of invalidateRegion calls that reDrawViews ends. */
  public void initReDraws() {}

  /** Marks rect (manager coordinates) for repainting in every view. */
  public void invalidateRegion(IlvRect rect)
  {
    for (IlvManagerView v : views) {
      IlvRect r = new IlvRect(rect);
      v.getTransformer().apply(r);
      v.invalidateRect(r);
    }
  }

  /** Repaints the regions marked since initReDraws. */
  public void reDrawViews()
  {
    for (IlvManagerView v : views)
      v.reDrawViews();
  }

  /** Repaints every view. */
  public void reDraw()
  {
    for (IlvManagerView v : views)
      v.repaint();
  }

  private void reDraw(IlvRect rect)
  {
    invalidateRegion(rect);
    reDrawViews();
  }
}
