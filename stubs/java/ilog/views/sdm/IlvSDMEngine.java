// Stand-in for the diagrammer's engine (ilog.views.sdm.IlvSDMEngine): holds a model and the
// selection of its objects; fires "model" property changes and one selection event per object
// whose selection changes. Nodes added to the model get their graphic from the map renderer
// stand-in (IlvMapRenderer.createNodeGraphic); removing a node removes its graphic. Style sheets
// are only kept (they give the map renderer); loadData reads the map renderer's map file.
package ilog.views.sdm;

import ilog.views.IlvGraphic;
import ilog.views.IlvGrapher;
import ilog.views.sdm.event.SDMEngineSelectionEvent;
import ilog.views.sdm.event.SDMEngineSelectionListener;
import ilog.views.sdm.event.SDMModelEvent;
import ilog.views.sdm.event.SDMModelListener;
import ilog.views.sdm.event.SDMPropertyChangeEvent;
import ilog.views.sdm.event.SDMPropertyChangeListener;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.sdm.renderer.IlvSDMRenderer;
import ilog.views.sdm.renderer.maps.IlvMapRenderer;
import java.io.IOException;
import java.net.URL;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IlvSDMEngine
{
  private final IlvGrapher grapher = new IlvGrapher();
  private final PropertyChangeSupport support = new PropertyChangeSupport(this);
  private final List<SDMEngineSelectionListener> selectionListeners =
    new ArrayList<SDMEngineSelectionListener>();
  private final Set<Object> selection = new LinkedHashSet<Object>();
  private IlvSDMModel model;
  private String[] pseudoClasses;
  private String[] styleSheets;
  private final Map<Object, IlvGraphic> graphics = new HashMap<Object, IlvGraphic>();
  private final Map<IlvGraphic, Object> objects = new HashMap<IlvGraphic, Object>();
  private final Renderer renderer = new Renderer();

  private class Renderer implements SDMModelListener, SDMPropertyChangeListener
  {
    public void objectAdded(SDMModelEvent event)
    {
      IlvGraphic g = IlvMapRenderer.createNodeGraphic(IlvSDMEngine.this, event.getObject());
      if (g != null) {
        graphics.put(event.getObject(), g);
        objects.put(g, event.getObject());
      }
    }

    public void objectRemoved(SDMModelEvent event)
    {
      IlvGraphic g = graphics.remove(event.getObject());
      if (g != null) {
        objects.remove(g);
        if (g.getGraphicBag() == grapher)
          grapher.removeObject(g, false);
      }
    }

    public void propertyChanged(SDMPropertyChangeEvent event)
    {
      IlvGraphic g = graphics.get(event.getObject());
      if (g != null)
        IlvMapRenderer.updateNodeGraphic(IlvSDMEngine.this, event.getObject(), g);
    }
  }

  public IlvSDMModel getModel()
  {
    return model;
  }

  public void setModel(IlvSDMModel model)
  {
    IlvSDMModel old = this.model;
    deselectAllObjects();
    if (old != null) {
      old.removeSDMModelListener(renderer);
      old.removeSDMPropertyChangeListener(renderer);
    }
    for (IlvGraphic g : objects.keySet())
      if (g.getGraphicBag() == grapher)
        grapher.removeObject(g, false);
    graphics.clear();
    objects.clear();
    this.model = model;
    if (model != null) {
      model.addSDMModelListener(renderer);
      model.addSDMPropertyChangeListener(renderer);
    }
    support.firePropertyChange("model", old, model);
  }

  /** The style sheet pseudo classes; this stand-in only keeps them. */
  public String[] getPseudoClasses()
  {
    return pseudoClasses;
  }

  public void setPseudoClasses(String[] pseudoClasses)
  {
    this.pseudoClasses = pseudoClasses;
  }

  public String[] getStyleSheets()
  {
    return styleSheets;
  }

  /** Sets the style sheets (URLs or CSS text); the two flags are ignored by this stand-in. */
  public void setStyleSheets(String[] styleSheets, boolean check, boolean redraw)
  {
    this.styleSheets = styleSheets;
  }

  /** Reads the map file of the map renderer, if any, into the grapher, then places the nodes. */
  public void loadData() throws IOException, IlvReadFileException
  {
    IlvSDMRenderer r = IlvMapRenderer.getInstance(this);
    if (r != null && r.getParameter() != null)
      new IlvMapInputStream(new URL(r.getParameter())).read(grapher);
    for (Map.Entry<Object, IlvGraphic> e : graphics.entrySet())
      IlvMapRenderer.updateNodeGraphic(this, e.getKey(), e.getValue());
  }

  /** The graphic showing a model object, null when it has none. */
  public IlvGraphic getGraphic(Object obj, boolean create)
  {
    return graphics.get(obj);
  }

  /** The model object a graphic shows, null when none. */
  public Object getObject(IlvGraphic g)
  {
    return objects.get(g);
  }

  public IlvGrapher getGrapher()
  {
    return grapher;
  }

  /** Marks a sequence of changes as one; this stand-in applies every change at once anyway. */
  public void setAdjusting(boolean adjusting)
  {
  }

  public boolean isSelected(Object obj)
  {
    return selection.contains(obj);
  }

  public void setSelected(Object obj, boolean selected)
  {
    if (selected ? selection.add(obj) : selection.remove(obj))
      for (SDMEngineSelectionListener l : new ArrayList<SDMEngineSelectionListener>(selectionListeners))
        l.selectionChanged(new SDMEngineSelectionEvent(this, obj));
  }

  public void deselectAllObjects()
  {
    for (Object obj : new ArrayList<Object>(selection))
      setSelected(obj, false);
  }

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    support.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    support.removePropertyChangeListener(l);
  }

  public void addSDMEngineSelectionListener(SDMEngineSelectionListener l)
  {
    selectionListeners.add(l);
  }

  public void removeSDMEngineSelectionListener(SDMEngineSelectionListener l)
  {
    selectionListeners.remove(l);
  }
}
