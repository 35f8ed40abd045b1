// Stand-in for the diagrammer's engine (ilog.views.sdm.IlvSDMEngine): holds a model and the
// selection of its objects; fires "model" property changes and one selection event per object
// whose selection changes.
package ilog.views.sdm;

import ilog.views.IlvGraphic;
import ilog.views.IlvGrapher;
import ilog.views.sdm.event.SDMEngineSelectionEvent;
import ilog.views.sdm.event.SDMEngineSelectionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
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

  public IlvSDMModel getModel()
  {
    return model;
  }

  public void setModel(IlvSDMModel model)
  {
    IlvSDMModel old = this.model;
    deselectAllObjects();
    this.model = model;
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

  /** The graphic showing a model object; none yet, as this stand-in has no renderer. */
  public IlvGraphic getGraphic(Object obj, boolean create)
  {
    return null;
  }

  /** The model object a graphic shows; none yet, as this stand-in has no renderer. */
  public Object getObject(IlvGraphic g)
  {
    return null;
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
