package ilog.views.maps.label;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvLinkImage;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.ManagerLayerEvent;
import ilog.views.event.ManagerLayerInsertedEvent;
import ilog.views.event.ManagerLayerListener;
import ilog.views.event.ManagerLayerMovedEvent;
import ilog.views.event.ManagerLayerRemovedEvent;
import ilog.views.event.ManagerLayerVisibilityEvent;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvMarker;
import ilog.views.graphic.IlvPointArray;
import ilog.views.graphic.IlvPolyline;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.beans.IlvMapLayerTreeNode;
import ilog.views.maps.beans.editor.IlvLabelAttributePropertyEditor;
import ilog.views.maps.graphic.style.IlvMapCompositeStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Default implementation of {@link IlvMapLabeler} that creates a label layer
 * for each labeled map layer.
 * @see ilog.views.maps.label.IlvMapLabeler
 */
public class IlvMapDefaultLabeler
    implements IlvMapLabeler
{

  /**
   * These keys must stay identical between write and the stream constructor, or saved mappings
   * will not be read back.
   */
  private static final String labelsRootKey = "labelsRoot";
  private static final String valueKey = "val";
  private static final String keyKey = "key";
  private static final String labelLayerKey = "labelLayer";

  private IlvManagerView view;
  private IlvMapLabelManager labelManager;
  private NamedPropertyListener namedPropertyListener;
  private ManagerLayerListener managerLayerListener;
  
  private LabelLayerStore layerStore = new LabelLayerStore();
  private boolean generatingImage;

  private IlvMapLabelStyle labelStyle;
  private IlvMapLayer rootLayer;
  
  // The rootLayer is the root labels layer, being the parent of all label layers.
  // This variable receives the previous root label layer, when it is 
  // temporarily removed from the layer tree.
  private IlvMapLayer removedRootLayer;
  
  private TreeModelListener treeModelListener;

  NamedPropertyListener getNamedPropertyListener() {
    if (namedPropertyListener == null) {
      namedPropertyListener = new NamedPropertyListener() {
          public void propertyChanged(NamedPropertyEvent event) {
            IlvNamedProperty newValue = event.getNewValue();
            IlvNamedProperty oldValue = event.getOldValue();
            // This only reacts to removal of the labeler property. The label manager of the
            // removed labeler is disposed whichever labeler it was, but internals are reset only
            // when it was this one.
            if ((newValue == null) && oldValue != null &&
                "__IlvMapLabelerProperty".equals(oldValue.getName()) &&
                oldValue instanceof IlvMapLabelerProperty){

              IlvMapLabeler mapLabeler =
                          ((IlvMapLabelerProperty)oldValue).getMapLabeler();
              // Dispose the label manager of the removed labeler
              if (mapLabeler.getLabelManager() != null) {
                mapLabeler.getLabelManager().dispose();
              }

              if (mapLabeler == IlvMapDefaultLabeler.this) {
                //If the labeler is the current labeler reset internals
                reset((IlvManager) event.getSource());
              }
            }
          }
        };
    }
    return namedPropertyListener;
  }

  TreeModelListener getTreeModelListener() {
    if (treeModelListener == null) {
      treeModelListener = new TreeModelListener() {
          public void treeNodesChanged(TreeModelEvent e) {
          }

          public void treeNodesInserted(TreeModelEvent e) {
            Object[] children = e.getChildren();
            for (int i = 0; i < children.length; i++) {
              Object userObject =
                ((IlvMapLayerTreeNode) children[i]).getUserObject();
              // When the root label layer that was removed from the tree is inserted again, it
              // becomes the root again. Until then, getOrCreateRootLayer would build a fresh root.
              if (removedRootLayer != null && userObject == removedRootLayer) {
                removedRootLayer = null;
                rootLayer = (IlvMapLayer) userObject;
              }
            }
          }

          public void treeNodesRemoved(TreeModelEvent e) {
            Object[] children = e.getChildren();
            for (int i = 0; i < children.length; i++) {
              // Removing the root label layer from the tree clears rootLayer and keeps the old one
              // in removedRootLayer, so a later reinsertion can be recognized.
              if (((IlvMapLayerTreeNode) children[i]).getUserObject() == rootLayer) {
                removedRootLayer = rootLayer;
                rootLayer        = null;
              }
            }
          }

          public void treeStructureChanged(TreeModelEvent e) {
          }
        };
    }
    return treeModelListener;
  }
  
  ManagerLayerListener getManagerLayerListener() {
    if (managerLayerListener == null) {
      managerLayerListener = new ManagerLayerListener() {
	  public void layerInserted(ManagerLayerInsertedEvent e) {
          
	  }
	  
      public void layerRemoved(ManagerLayerRemovedEvent e) {
        // The removed layer can be on either side of a mapping. If it is a label layer, its
        // labeled layer stops labeling. If it is a labeled layer, its label layer is taken out of
        // the tree.
        IlvMapLayer layer = IlvMapLayer.get(e.getLayer());
        if (layer != null) {
          IlvMapLayer labeledLayer = layerStore.getLabeledLayer(layer);
          IlvMapLayer labelLayer   = getLabelLayer(layer);
          if (labeledLayer != null) {
            IlvMapStyle mapStyle = labeledLayer.getStyle();
            if (mapStyle != null) {
              // Switching the style to NO_LABELING keeps addLabelLayers from creating a new label
              // layer for this layer later.
              mapStyle.setLabelAttribute(IlvLabelAttributePropertyEditor.NO_LABELING);
            }
            layerStore.removeByLayer(labeledLayer);
            if (IlvMapDefaultLabeler.this.getLabelManager() != null) {
              IlvMapDefaultLabeler.this.getLabelManager().setDisplayLabelsForLayer(labeledLayer, false);
            }
          }

	      if (labelLayer != null) {
            // Get model
            DefaultTreeModel model = (DefaultTreeModel) IlvMapLayerTreeProperty.GetMapLayerTreeModel(getViewManager());	

            // Remove layer from model
	        if (labelLayer.getNode() != null) {
              model.removeNodeFromParent(labelLayer.getNode());
	        }

            layerStore.removeByLabelLayer(labelLayer);

            if (IlvMapDefaultLabeler.this.getLabelManager() != null) {
              IlvMapDefaultLabeler.this.getLabelManager().setDisplayLabelsForLayer(layer, false);
            }
          }
          IlvMapDefaultLabeler.this.performLabeling();
        }
      }
      
      public void layerMoved(ManagerLayerMovedEvent e) {
        IlvMapLayer layer = IlvMapLayer.get(e.getLayer());
        // This only reacts when the moved layer is a label layer. Display is then re-enabled for
        // every labeled layer found in the tree, so all labels are recomputed in the new order.
        if (layer != null && layerStore.getLabeledLayer(layer) != null) {
            IlvManager m = e.getManager();
            IlvMapLayerTreeProperty prop 
                = (IlvMapLayerTreeProperty) m.getNamedProperty("__IlvMapLayerTreeProperty");
            if (prop != null) {
                Enumeration enumeration = prop.getMapLayerTreeModel().getEnumeration();
                while (enumeration.hasMoreElements()) {
                    IlvMapLayerTreeNode node = (IlvMapLayerTreeNode) enumeration.nextElement();
                    Object uo = node.getUserObject();
                    if (uo instanceof IlvMapLayer) {
                        IlvMapLayer l = (IlvMapLayer) uo;
                        IlvMapLayer labeledLayer = layerStore.getLabeledLayer(l);
                        if (labeledLayer != null) {
                            // the layers must be re-labelized
                            IlvMapDefaultLabeler.this.getLabelManager()
                                    .setDisplayLabelsForLayer(labeledLayer, true);
                        }
                    }
                }
                IlvMapDefaultLabeler.this.performLabeling();
            }
        }
      }
      
      public void layerChanged(ManagerLayerEvent e) {
        if (e instanceof ManagerLayerVisibilityEvent) {
          // Visibility changes made while generating an image are ignored so that the label state
          // is not altered mid-render.
          if (isGeneratingImage()) {
            return;
          }
          
          boolean redraw = false;
          ManagerLayerVisibilityEvent pe = (ManagerLayerVisibilityEvent) e;
          // Only the one view given to setView is tracked. Events from other views are dropped.
          if (pe.getManagerView() != getView()) {
            return;
          }
          boolean visible = ((Boolean) pe.getNewValue()).booleanValue();
          /*
           * We do not allow here that a label is visible on a view
           * if at least one parent of the associated layer is invisible.
           */
          IlvMapLayer mapLayer = IlvMapLayer.get(e.getLayer());
          if (mapLayer != null) {
            IlvMapLayer labeledLayer = layerStore.getLabeledLayer(mapLayer);
            IlvMapLayer labelLayer   = getLabelLayer(mapLayer);
            if (labeledLayer != null) {
              redraw = true;
            }
            if (labelLayer != null) {
              // Hiding is always applied. Showing is applied only when no ancestor layer is
              // hidden, so a label never appears under a hidden parent.
              if (!visible || IlvMapDefaultLabeler.isVisibleInAncestors(labelLayer)) {
                labelLayer.setVisibleInView(pe.getManagerView(), visible);
                redraw = true;
              }
              // The tree check box follows the requested visibility even when showing was refused
              // because of a hidden ancestor.
              if (labelLayer.getNode() != null) {
                labelLayer.getNode().setChecked(visible);
              }
            }
          }
          if (redraw) {
            IlvMapDefaultLabeler.this.performLabeling();
          }
        }
      }
     };
    }
    return managerLayerListener;
  }
  
  
  static boolean isVisibleInAncestors(IlvMapLayer lbl) {
    IlvMapLayer parent = lbl.getParent();
    while (parent != null) {
      IlvMapStyle parentStyle = parent.getStyle();
      if (parentStyle != null && !parentStyle.isVisibleInView()) {
        return false;
      }
      parent = parent.getParent();
    }
    return true;
  }

  /**
   * Creates a default labeler.
   */
  public IlvMapDefaultLabeler() {
  }

  /**
   * Returns the IlvManagerView with which the labels must be drawn.
   * The management of the labels is limited to one view only.
   * @see #setView
   * @see ilog.views.IlvManager
   * @see ilog.views.IlvManagerView
   */
  public IlvManagerView getView() {
    return view;
  }
  
  /**
   * If another labeler is installed on the manager, it is reset and its label manager stopped. The
   * property is removed in every case.
   */
  void detachFromManager(IlvManager manager) {
    IlvMapLabelerProperty prop =
	(IlvMapLabelerProperty) manager.
	getNamedProperty("__IlvMapLabelerProperty");

    if (prop != null) {
      IlvMapLabeler labeler = prop.getMapLabeler();
      if (labeler != this) {
        if (labeler instanceof IlvMapDefaultLabeler) {
          ((IlvMapDefaultLabeler) labeler).reset(manager);
        }

        if (labeler.getLabelManager() != null) {
          labeler.getLabelManager().stop();
        }
      }
    }
    manager.removeNamedProperty("__IlvMapLabelerProperty");
  }

  /**
   * Removes the named property listener and forgets every mapping and both root references. The
   * manager layer and tree listeners stay registered.
   */
  void reset(IlvManager manager) {
    manager.removeNamedPropertyListener(getNamedPropertyListener());
    layerStore.clear();
    rootLayer       = null;
    removedRootLayer = null;
  }
  
  /**
   * Sets the <CODE>IlvManagerView</CODE> with which the labels must be drawn.
   * The management of the labels is limited to one view only.
   * @see #getView
   * @see ilog.views.IlvManager
   * @see ilog.views.IlvManagerView
   */
  public void setView(IlvManagerView view) {
    if (this.view == view)
      return;
    IlvManager curManager
      = (this.view == null) ? null : this.view.getManager();
    IlvManager nextManager
      = (view == null) ? null : view.getManager();
    
    // cleanup
    if (curManager != null && nextManager != curManager) {
      curManager.removeNamedPropertyListener(namedPropertyListener);
    }
    this.view = view;

    // The label manager must exist before addLabelLayers runs, because addLayer uses it to turn
    // label display on.
    initLabelManager(view);

    if (nextManager == null) {
      if (curManager != null) {
        detachFromManager(curManager);
      }
    }
    else {
      // Listeners and label layers are installed only when switching to a different manager. A new
      // view on the same manager reuses what is already there.
      if (nextManager != curManager) {
        nextManager.addNamedPropertyListener
          (getNamedPropertyListener());
        addLabelLayers(getViewManager());
        nextManager.addManagerLayerListener(getManagerLayerListener());
        ((DefaultTreeModel)IlvMapLayerTreeProperty.GetMapLayerTreeModel(nextManager))
          .addTreeModelListener(getTreeModelListener());
        labelize();
      }
    }
  }

  IlvManager getViewManager() {
    if (view != null) {
      return (IlvManager) view.getManager();
    }
    else {
      return null;
    }
  }

  void addLabelLayers(IlvManager manager) {
    if (manager == null)
      return;

     // Layers that already have a label layer are attached first, then label
     // layers are created for the labeled layers in reverse tree order.
     ArrayList layersForPostLabels = new ArrayList();
     ArrayList layersToPostpone    = new ArrayList();
     Enumeration enumeration 
       = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).getEnumeration();
     while (enumeration.hasMoreElements()) {
       Object object = enumeration.nextElement();
       if (object instanceof IlvMapLayerTreeNode) {
       IlvMapLayerTreeNode node = (IlvMapLayerTreeNode)object;
       if (node.getUserObject() instanceof IlvMapLayer) {
         IlvMapLayer layer = (IlvMapLayer) node.getUserObject();
         if (layer == null) {
            continue;
          }
          IlvMapStyle style = layer.getStyle();

          // A layer with a label style is itself a label layer. Its labeled layer is what gets
          // re-attached, or the label layer itself when no mapping is known for it.
          if (style instanceof IlvMapLabelStyle) {
            IlvMapLayer underlyingLayer = getLabeledLayer(layer);
            if (underlyingLayer != null) {
              layersToPostpone.add(underlyingLayer);
            } else {
              layersToPostpone.add(layer);
            }
          }
          else {
            if (style == null) {
                continue;
            }
            String labelingAttribute = style.getLabelAttribute();
            // Layers whose label attribute is null, NO_LABELING or NO_LABEL_AVAILABLE get no label
            // layer.
            if (!(labelingAttribute != null &&
                  !IlvLabelAttributePropertyEditor.NO_LABELING.equals(labelingAttribute) &&
                  !IlvLabelAttributePropertyEditor.NO_LABEL_AVAILABLE.equals(labelingAttribute))) {
                continue;
            }
            if (this.getLabelLayer(layer) == null) {
              layersForPostLabels.add(layer);
            }
          }
        }
       }
     }

     for (int i = 0; i < layersToPostpone.size(); i++) {
       addLayer((IlvMapLayer)layersToPostpone.get(i));
     }

     // Label layers for newly labeled layers are created in reverse tree order. Postponed layers,
     // whose label layer is already known, are attached first in the loop above.
     for (int i = (layersForPostLabels.size() - 1); i >= 0; i--) {
       addLayer((IlvMapLayer)layersForPostLabels.get(i));
     }
  }
  

  /**
   * Initialize the labeler using the data read from the specified input stream.
   * @see #write
   */
  public IlvMapDefaultLabeler(IlvInputStream stream)
    throws IlvReadFileException
  {
    try {
      // The optional labelLayer field supplies only a default label style. The layer itself is
      // detached from its tree parent and not kept.
      IlvMapLayer labelLayer = (IlvMapLayer) stream.readPersistentObject(labelLayerKey);
      IlvMapStyle style = labelLayer.getStyle();
      
      if (style instanceof IlvMapLabelStyle) {
        labelStyle = (IlvMapLabelStyle) style;
      }
      if (labelLayer.getNode() != null){
        ((DefaultMutableTreeNode)labelLayer.getNode()).removeFromParent();
      }
    } catch (IlvFieldNotFoundException e) {
    }

    try {
      // Key and value pairs are read until the next key is missing, so pairs must be written back
      // to back before labelsRoot, as write does.
      while(true) {
        IlvMapLayer layer           = (IlvMapLayer) stream.
          readPersistentObject(keyKey);
        IlvMapLayer labelRootLayer = (IlvMapLayer) stream.
          readPersistentObject(valueKey);
        layerStore.addMapping(layer, labelRootLayer);
      }
    } catch(IlvFieldNotFoundException e) {
      // The root layer and the image generation flag are read only after the pair loop has ended
      // on a missing field.
      try {
        rootLayer = (IlvMapLayer) stream.readPersistentObject(labelsRootKey);
      } catch(IlvFieldNotFoundException ex) {
      }

      if (stream instanceof IlvMapInputStream) {
        Boolean status = ((IlvMapInputStream)stream).isGeneratingImage();
        // A null status from the stream is treated as not generating an image.
        generatingImage = (status == null ? false : status.booleanValue());
      }
    }
  }

  /**
   * Writes the labeler object and its fields to the specified output stream. The following fields are stored:
   * <UL>
   * <LI>The mapping between the labeled-layers and the layers containing labels.</LI>
   * <LI>A reference to the root layer containing the label layers.</LI>
   * </UL>
   * @see #IlvMapDefaultLabeler
   */
  public void write(IlvOutputStream stream)
    throws IOException
  {
    // A null map means no mapping exists, so nothing but the root is written.
    if (layerStore.layerToLabel != null) {
      Set mappings = layerStore.layerToLabel.keySet();
      Iterator iterator = mappings.iterator();
      while(iterator.hasNext()) {
        IlvMapLayer  l = (IlvMapLayer)iterator.next();
        IlvMapLayer ll = (IlvMapLayer) layerStore.layerToLabel.get(l);
        stream.write(keyKey, l);
        stream.write(valueKey, ll);
      }
    }

    if (rootLayer != null) {
      stream.write(labelsRootKey, rootLayer);
    }
  }

  IlvMapLabelStyle getLabelStyle(IlvGraphic obj) {
    IlvManagerLayer managerLayer = findManagerLayer(obj);
    if (managerLayer == null) {
      return null;
    }
    
    IlvMapLayer mapLayer = IlvMapLayer.get(managerLayer);
    if (mapLayer == null) {
      return null;
    }
    
    IlvMapLayer labelLayer = getLabelLayer(mapLayer);
    if (labelLayer == null) {
      return null;
    }
    // A label layer's style is assumed to be an IlvMapLabelStyle. A null style falls back to the
    // style read from the stream, which may itself be null.
    IlvMapLabelStyle labelStyle =
      (IlvMapLabelStyle) labelLayer.getStyle();
    if (labelStyle == null) {
	labelStyle = this.labelStyle;
    }
    return labelStyle;
  }
  
  IlvManagerLayer findManagerLayer(IlvGraphic obj) {
    IlvGraphicBag objContainer;
    IlvGraphic curObj;
    
    objContainer = obj.getGraphicBag();
    curObj = obj;
    // Climbs from nested graphics up to the top-level graphic, whose bag is the manager, because
    // only that object belongs to a manager layer.
    while(objContainer != null
          && objContainer.getGraphicBag() != null) {
      curObj = (IlvGraphic)objContainer;
      objContainer = objContainer.getGraphicBag();
    }
    if (objContainer instanceof IlvManager) {
      try {
        return ((IlvManager) objContainer).
          getManagerLayer(curObj);
      } catch (IllegalArgumentException ex) {
      }
    }
    return null;
  }

  ArrayList addLabel(ArrayList labels, IlvMapLabelingLabel newLabel, IlvGraphic obj) {
    if (labels == null) {
      labels = new ArrayList();
    }
    labels.add(newLabel);
    
    // The object's layer must already have a label layer, otherwise getLabelLayer returns null
    // here. The label is drawn in that label layer.
    newLabel.setLayer(getLabelLayer(IlvMapLayer.get(findManagerLayer(obj))).getManagerLayer());
    
    return labels;
  }
  
  ArrayList collectLabels(IlvGraphic obj, String name, ArrayList labels) {
    if (obj instanceof IlvMarker) {
      IlvMarker marker = (IlvMarker)obj;
      IlvPoint [] locations = new IlvPoint[] {marker.getPoint() };
      IlvMapPointLabel.ParameterRecord rec =
        new IlvMapPointLabel.ParameterRecord();
      rec.size = marker.getSize();
      IlvMapPointLabel label = new IlvMapPointLabel(name, null, getLabelStyle(obj),
                                                    locations, rec);

      labels = addLabel(labels, label, obj);
    }
    else if (obj instanceof IlvPolyline) {
      IlvPolyline poly = (IlvPolyline) obj;
      IlvMapLineLabel label = new IlvMapLineLabel(name, null, getLabelStyle(obj), poly, null);
      labels = addLabel(labels, label, obj);
    }
    else if (obj instanceof IlvLinkImage) {
      IlvLinkImage poly = (IlvLinkImage) obj;
      IlvPoint [] locations = new IlvPoint[poly.getPointsCardinal()];
      for (int j = 0; j < locations.length; j++) {
        locations[j]  = poly.getPointAt(j, null);
      }

      IlvPolyline polyline = new IlvPolyline(locations, false);
      IlvMapLineLabel label = new IlvMapLineLabel(name, null, getLabelStyle(obj), polyline, null);

      labels = addLabel(labels, label, obj);
    }
    // General paths are flattened into points because their exact shape
    // is needed for line labels.
    else if (obj instanceof IlvGeneralPath) {
      IlvGeneralPath path = (IlvGeneralPath)obj;
      IlvTransformer trans = path.getTransformer();
      // AffineTransform takes the matrix column by column, so x21 comes before x12. The path's own
      // transformer is applied, so the points are in manager coordinates.
      AffineTransform transform = new AffineTransform(trans.getx11(),trans.getx21(),trans.getx12(),trans.getx22(),trans.getx0(),trans.gety0());
      PathIterator itt =  path.getShape().getPathIterator(transform);
      Vector ptVector = new Vector();
      float[] ptarray = new float[6];
      for(;itt.isDone()==false;itt.next()){
        // Control points of curves are kept as vertices, and coordinates come in x,y pairs in
        // ptarray. For example, a MOVETO followed by a CUBICTO yields 1 + 3 = 4 points, and
        // SEG_CLOSE adds none.
        int ptCardinal = getSegmentPointCount(itt.currentSegment(ptarray));
        for (int j=0; j < ptCardinal; j++)
          ptVector.add(new IlvPoint(ptarray[2*j], ptarray[2*j+1]));
      }
      IlvPoint[] locations = (IlvPoint[]) ptVector.toArray(new IlvPoint[0]);
      IlvPolyline polygon = new IlvPolyline(locations, false);

      IlvMapLabelingLabel label;
      // A filled path, or a style asking for centered drawing, gets an area label. Otherwise the
      // path is labeled along its line.
      if (path.isFillOn() || getLabelStyle(obj).isDrawCentered()) {
          label = new IlvMapAreaLabel(name, null, getLabelStyle(obj), polygon, null);
      }
      else{
        label = new IlvMapLineLabel(name, null, getLabelStyle(obj), polygon, null);
      }
      labels = addLabel(labels, label, obj);
    }
    else if (obj instanceof IlvGraphicPath) {
      IlvGraphicPath path = (IlvGraphicPath) obj;
      IlvPointArray[] ppp =  path.getPaths();

      for (int i = 0; i < ppp.length; i++) {
        IlvPolyline polygon = new IlvPolyline(ppp[i].getPoints(), false);

        IlvMapLabelingLabel label;
        // Each sub-path gets its own label. With draw rule 0 and no centered drawing a sub-path
        // gets a line label, otherwise an area label.
        if (path.getDrawRule() == 0 
          && getLabelStyle(obj).isDrawCentered() == false) {
          label = new IlvMapLineLabel(name, null, getLabelStyle(obj), polygon, null);
        }
        else{
          label = new IlvMapAreaLabel(name, null, getLabelStyle(obj), polygon, null);
        }
        labels = addLabel(labels, label, obj);        
      }
    }
    else if (obj instanceof IlvGraphicSet) {
      IlvGraphicSet set = (IlvGraphicSet)obj;
      for (int i = 0; i < set.getCardinal(); i++) {
        // Labels from every member of the set are added to one shared list. An empty set returns
        // the incoming list unchanged, which may be null.
        labels = collectLabels(set.getObject(i), name, labels);
      }
    }
    else{
      IlvRect rect = obj.boundingBox();
      IlvMapLabelingLabel label;
      // A zoomable object is labeled as an area covering its bounding box. Any other object gets a
      // point label at the box center.
      if (obj.zoomable()) {
        IlvPoint[] locations = new IlvPoint[] { new IlvPoint(rect.x, rect.y),
                                 new IlvPoint(rect.x + rect.width, rect.y),
                                 new IlvPoint(rect.x + rect.width,rect.y + rect.height),
                                 new IlvPoint(rect.x, rect.y + rect.height)
        };
  
        IlvPolyline polygon = new IlvPolyline(locations, false);
        label = new IlvMapAreaLabel(name, null, getLabelStyle(obj), polygon, null);
      }
      else{
        IlvPoint[]  locations = new IlvPoint[]{new IlvPoint
          (rect.x + rect.width / 2.0f, rect.y + rect.height / 2.0f)};
  
        IlvMapPointLabel.ParameterRecord rec = new IlvMapPointLabel.ParameterRecord();
        // The point label size is half the mean side of the box. For example, a 20 by 12 box gives
        // (20 + 12) / 4 = 8.
        rec.size = (int)((rect.width + rect.height)/4.0f);
        label = new IlvMapPointLabel(name, null, getLabelStyle(obj), locations, rec);
      }
      labels = addLabel(labels, label, obj);
    }
    return labels;
  }
  /**
   * Returns how many coordinate pairs a PathIterator segment type fills. SEG_CLOSE and unknown
   * types give 0.
   */
  private static int getSegmentPointCount(int type){
    int ptCardinal=0;
    switch(type){
      case PathIterator.SEG_MOVETO:
      case PathIterator.SEG_LINETO:
        ptCardinal=1;
        break;
      case PathIterator.SEG_QUADTO:
        ptCardinal=2;
        break;
      case PathIterator.SEG_CUBICTO:
        ptCardinal=3;
        break;
      default:
        break;
    }
    return ptCardinal;
  }
  /**
   * Creates a set of {@link ilog.views.maps.label.IlvMapLabelingLabel IlvMapLabelingLabel} from the specified
   * {@link ilog.views.IlvGraphic IlvGraphic} object and the label passed as a parameter.
   * This method is called by {@link LabelFactory LabelFactory} in order to create labeling labels.
   * @param obj The object for which you want to create a label.
   * @param name The label of the labeling label.
   * @see ilog.views.maps.label.IlvMapLabelFactory
   * @see ilog.views.maps.label.IlvMapDefaultLabeler.LabelFactory
   */
  public IlvMapLabelingLabel[] createLabels(IlvGraphic obj, String name) {
    ArrayList labels = collectLabels(obj, name, null);
    // The list stays null only when no label was collected, for instance for an empty graphic set.
    if (labels != null) {
      return (IlvMapLabelingLabel[]) labels.toArray
        ((IlvMapLabelingLabel[]) new IlvMapLabelingLabel[labels.size()]);
    }
    else {
      return null;
    }
  }
  
  
  /**
   * Sets the {@link ilog.views.maps.label.IlvMapLabelFactory IlvMapLabelFactory} that the labeler must use.
   * The {@link ilog.views.maps.label.IlvMapDefaultLabeler.LabelFactory LabelFactory} is a nested class of 
   * <code>IlvMapDefaultLabeler</code>,
   * and the labeler uses it for its normal operation.
   * If you want to use a different way to calculate the labels, simply create your own
   * class implementing the interface 
   * {@link ilog.views.maps.label.IlvMapLabelFactory IlvMapLabelFactory} and
   * set an instance of this class as a parameter of <code>setLabelFactory</code>.
   * This method can be used directly by an application developer. This way you can
   * customize the behavior of the labeler.
   * @see ilog.views.maps.label.IlvMapDefaultLabeler.LabelFactory
   * @see ilog.views.maps.label.IlvMapLabelFactory
   */
  public void setLabelFactory(IlvMapLabelFactory labelFactory) {
    if (getLabelManager() != null) {
      getLabelManager().setLabelFactory(labelFactory);
    }
  }
  
  /**
   * Returns the {@link ilog.views.maps.label.IlvMapLabelFactory IlvMapLabelFactory} currently
   * used by the labeler. This factory must provide the necessary
   * {@link ilog.views.maps.label.IlvMapLabelingLabel IlvMapLabelingLabel} instances
   * that correspond to the <code>IlvManagerLayers</code> of the current manager.
   * @see ilog.views.maps.label.IlvMapDefaultLabeler.LabelFactory
   * @see ilog.views.maps.label.IlvMapLabelFactory 
   */
  public IlvMapLabelFactory getLabelFactory() {
    // This requires a label manager, which exists only after a non-null view has been set.
    return getLabelManager().getLabelFactory();
  }
  
  /**
   * Sets the layer that contains the labels for a single default GIS Labeler.
   * @param rootLayer The root label layer
   */
  public void setLabelLayer(IlvMapLayer rootLayer) {
    // The null key stands for the single label layer that getLabelLayer() looks up.
    layerStore.addMapping(null, rootLayer);
    initLabelManager(getView());
  }
  
  /**
   * Returns the layer that contains the labels for a single default GIS Labeler.
   */
  public IlvMapLayer getLabelLayer() {
    return getLabelLayer((IlvMapLayer) null);
  }
  
  private void initLabelManager(IlvManagerView view) {
    if (view == null) {
      return;
    }
    
    // The label manager is created once. Later calls only restart it when stopped, keeping its
    // current factory. It runs synchronously when an image is being generated.
    if (getLabelManager() == null) {
      labelManager = new IlvMapLabelManager(); 
      labelManager.setLabeler(this);
      labelManager.setName(IlvMapUtil.getString(IlvMapDefaultLabeler.class,
                                                "IlvMapDefaultLabeler.LayerName")); //$NON-NLS-1$
      labelManager.setSynchronous(generatingImage);
      labelManager.start(view, new LabelFactory(), 500);
    } else if (!getLabelManager().isStarted()) {
      getLabelManager().setSynchronous(generatingImage);
      getLabelManager().start(view, getLabelManager().getLabelFactory(), 500);
    }
  }
  
  /**
   * Stands in for the screen view while printing. Bounds, graphics and triple buffer calls go to
   * the wrapped view, so only the transformer differs.
   */
  static class PrintView extends IlvManagerView {
    IlvManagerView view;
    
    PrintView(IlvManagerView view) {
      this.view = view;
      setManager(view.getManager());
    }
    
    public Rectangle getBounds() {
      return view.getBounds();
    }
    
    public java.awt.Graphics getGraphics() {
      return view.getGraphics();
    }
    
    public void invalidateTripleBuffer(boolean invalidated) {
      view.invalidateTripleBuffer(invalidated);
    }
  }
  
  /**
   * The new layer shares the labeled layer's manager. Its name is a localized prefix followed by
   * the labeled layer's name.
   */
  IlvMapLayer createLabelLayer(IlvMapLayer mapLayer) {
    IlvMapLayer newLayer = new IlvMapLayer();
    newLayer.setStyle(new IlvMapLabelStyle());
    String u = IlvMapUtil.getString(IlvMapDefaultLabeler.class, 
                                    "IlvMapDefaultLabeler.LabelForName"); //$NON-NLS-1$
    String name = u + mapLayer.getName();
    newLayer.setManager(mapLayer.getManager());
    newLayer.insert(new LabelLayer(getLabelManager()));
    newLayer.setName(name);

    return newLayer;
  }
  
  /**
   * Returns the layer that contains the label of a specific layer, or
   * <code>null</code> if there is none.
   * This layer must have a style of type IlvMapLabelStyle. By default, it is set to an IlvMapLabelStyle.
   * You may change this style in order to tailor the rendering of all labels of this layer to your
   * needs.
   * @param mapLayer The layer for which you need to get the
   *                 label layer.
   */
  public IlvMapLayer getLabelLayer(IlvMapLayer mapLayer) {
    return layerStore.getLabelLayer(mapLayer);
  }
  
  /**
   * Returns the layer for which the label layer provided is responsible. The returned layer is also
   * labeled by this label layer.
   * @param labelLayer The layer that contains the labels
   */
  public IlvMapLayer getLabeledLayer(IlvMapLayer labelLayer) {
    return layerStore.getLabeledLayer(labelLayer);
  }
  
  /**
   * Adds a new layer to be labeled. A label layer is created and inserted
   * under the root label layer. The labels will be created for features of
   * the layer, using the value of the label attribute of the style of this layer.
   * <P>If the layer already has a label layer associated with it,
   * that label layer is attached to the current label manager.
   * @param mapLayer  Layer to be labeled
   */
  public void addLayer(IlvMapLayer mapLayer) {
    if (getLabelManager() != null) {
      getLabelManager().setDisplayLabelsForLayer(mapLayer, true);
    }
    
    // An existing label layer, for instance one read from a file, is reused and bound to the
    // current label manager instead of being created again.
    IlvMapLayer labelLayer = getLabelLayer(mapLayer);
    if (labelLayer != null) {
      IlvManagerLayer managerLayer = labelLayer.getManagerLayer();
      if (managerLayer == null) {
        labelLayer.insert(new LabelLayer(getLabelManager()));
      } else if (managerLayer instanceof LabelLayer) {
        ((LabelLayer)managerLayer).setLabelManager(getLabelManager());
      }
      return;
    }
    
    labelLayer = createLabelLayer(mapLayer);
    layerStore.addMapping(mapLayer, labelLayer);
    
    if (labelLayer.getNode() == null) {
      IlvMapLayerTreeModel model =
          IlvMapLayerTreeProperty.GetMapLayerTreeModel(mapLayer.getManager());
      if (model != null) {
        model.addChild(getOrCreateRootLayer(model), labelLayer);
        // The label layer's style inherits from the root's composite style. getOrCreateRootLayer
        // returns the same root on both calls.
        labelLayer.getStyle().setParent(getOrCreateRootLayer(model).getStyle());
      }
    }
  }
  
  /**
   * The root label layer is created lazily and added at the top level of the tree model when a
   * model is given.
   */
  IlvMapLayer  getOrCreateRootLayer(IlvMapLayerTreeModel model) {
    if (rootLayer == null) {
      rootLayer = new IlvMapLayer();
      rootLayer.setName(IlvMapUtil.getString(IlvMapDefaultLabeler.class,
                                "IlvMapDefaultLabeler.LayerName")); //$NON-NLS-1$
      rootLayer.setStyle(new IlvMapCompositeStyle());
      if (model != null) {
        model.addChild(null, rootLayer);
      }
    }
    return rootLayer;
  }
  
  /**
   * Removes a layer from the managed layers. The labels of this layer will no
   * longer be displayed.
   * @param mapLayer  Layer to be stopped labeled
   */
  public void removeLayer(IlvMapLayer mapLayer) {
    if (getLabelManager() != null) {
      getLabelManager().setDisplayLabelsForLayer(mapLayer, false);
    }
    // Both sides of the mapping are dropped. The label layer's node is then removed from the view
    // manager's tree model.
    IlvMapLayer lbl = layerStore.removeByLayer(mapLayer);
    if (lbl != null) {
      DefaultTreeModel model = (DefaultTreeModel) IlvMapLayerTreeProperty.GetMapLayerTreeModel(getViewManager());		
      model.removeNodeFromParent(lbl.getNode());
    }
  }
  
  /**
   * Called to launch the labeling of the map.
   */
  public void labelize() {
    performLabeling();
  }

  /**
   * Called to modify the displayed labels.
   */
  public void performLabeling() {
    // Labels are recomputed first and then the manager is redrawn, so the redraw shows the
    // refreshed labels.
    if (getLabelManager() != null) {
      getLabelManager().forceLabelRefresh();
    }
    if (getViewManager() != null ) {
      getViewManager().reDraw();
    }
  }
  

  
  public boolean equals(Object o) {
    if (o instanceof IlvMapDefaultLabeler) {
      IlvMapDefaultLabeler l = (IlvMapDefaultLabeler)o;
      // Two labelers are equal when they use the same view and hold equal layer mappings.
      return l.view == this.view && l.layerStore.equals(this.layerStore);
    }
    return false;
  }
  
  /**
   * Returns an iterator over the label layers.
   */
  public Iterator getLabelLayers() {
    if (layerStore != null && layerStore.labelToLayer != null) {
      // The keys of labelToLayer are the label layers. When no mapping exists an empty iterator is
      // returned instead of null.
      return layerStore.labelToLayer.keySet().iterator();
    }
    else{
      return new Iterator(){
        public boolean hasNext(){
          return false;
        }
        public Object next(){
          return null;
        }
        public void remove(){
          throw (new UnsupportedOperationException("Remove from the empty label layer iterator"));
        }
      };
    }
  }
   
  /**
   * Returns whether the labeler is used to generate an image. In that case
   * the labels are computed synchronously.
   */
  public boolean isGeneratingImage() {
    return generatingImage;
  }
  
  /**
   * Sets whether the labeler is used to generate an image.
   */
  public void setGeneratingImage(boolean value) {
    generatingImage = value;
  }

  /**
   * Returns the object which processes the label generation (this object
   * extends {@link ilog.views.IlvManagerLayer IlvManagerLayer}).
   */
  public final IlvMapLabelManager getLabelManager(){
    return labelManager;
  }
  
  class LabelFactory implements IlvMapLabelFactory {
    public IlvMapLabelingLabel[] getGisLabel(IlvGraphic obj) {
      IlvManager manager = getViewManager();
      if (manager == null) {
        return null;
      }
      // The label text is the value of the object's attribute named by its layer style's label
      // attribute.
      IlvAttributeProperty prop = (IlvAttributeProperty)
        obj.getNamedProperty("__IlvAttributeProperty");
      String result = null;
      IlvMapStyle mapLayerStyle = null;
      try {
        IlvMapLayer mapLayer =
          IlvMapLayer.get(manager.getManagerLayer(obj));
        if (mapLayer != null)
        {
          mapLayerStyle = mapLayer.getStyle();
        }
      } catch (IllegalArgumentException e) {}

      String labelAttr = null;
      if (mapLayerStyle != null) {
        labelAttr = mapLayerStyle.getLabelAttribute();
      }
      if (prop != null && labelAttr != null) {
        Object value = null;
        try {
          value = prop.getValue(labelAttr);
        } catch (IllegalArgumentException ex) {
        }
        if (value != null) {
          result = value.toString();
        }
      }
      // Returns null when there is no manager, attribute property, label attribute or value, or
      // when the text is empty.
      if (result != null && result.length() != 0) {
        return createLabels(obj, result);
      }
      return null;
    }
  }

  public static class LabelLayer extends IlvManagerLayer {
    IlvMapLabelManager labelManager;
    
    public LabelLayer(IlvInputStream is)
      throws IlvReadFileException {
      super(is);
    }

    /**
     * Label layers are rebuilt by the labeler, so nothing of this layer is written.
     */
    public void write(IlvOutputStream os) {
      // Writing label layers is implemented by the IlvMapDefaultLabeler class.
    }
      
    void setLabelManager(IlvMapLabelManager labelManager) {
      this.labelManager = labelManager;
    }

    public  LabelLayer(IlvMapLabelManager labelManager) {
      this.labelManager = labelManager;
    }
    
    
    protected void draw(java.awt.Graphics g, IlvManagerView view)
    {
      if (isTemporarilyHidden(view)) return;
      // Nothing is drawn until a label manager is attached.
      if (isVisible() && isVisible(view) && labelManager != null) {
        labelManager.drawLabels(view, g, this);
      }
    }
    
    
    public void print(java.awt.Graphics g, IlvRect rect, IlvTransformer t) {
      IlvMapLabelManager labelHelper = labelManager;
      if (labelHelper == null) {
        return;
      }
      IlvManagerView backView = labelHelper.getLabelView();
      if (isVisible() && isVisible(backView)) {
        // The helper is forced into synchronous mode so that labels are computed before drawLabels
        // returns. The previous mode is restored afterwards, so printing never changes how the
        // screen view labels.
        synchronized (backView.getTreeLock()) {
          boolean synchronousHelper = labelHelper.isSynchronous();
          labelHelper.setSynchronous(true);
          IlvManagerView view = new PrintView(backView);
          // The clip starts as the printed rectangle in manager coordinates and is mapped to
          // device space by the transformer. A null transformer leaves it unchanged.
          IlvRect clip = new IlvRect(rect);
          if (t != null) {
            t.boundingBox(clip, false);
          }
          Shape oldClip = g.getClip();
          ((Graphics2D) g).clip(
            new Rectangle2D.Float(clip.x, clip.y,
                                  clip.width + 1.f, clip.height + 1.f)
          );
          view.setTransformer(t);
          labelHelper.drawLabels(view, g, this);
          view.setManager(null);
          labelHelper.setSynchronous(synchronousHelper);
          if (oldClip != null) {
            g.setClip(oldClip);
          }
          // Printing ran the label manager against the print transformer, so labels are drawn
          // again on the on-screen view to recompute them for its own transformer.
          labelHelper.drawLabels(backView, backView.getGraphics(), this);
        }
      }
    }

    /*
     * A label layer is visible only if the layer it labels is visible.
     */
    public boolean isVisible(IlvManagerView view) {
      boolean lbVisible = super.isVisible(view);
      if (!lbVisible) {
        return false;
      }
      // A layer with no map layer, no labeled layer or no style counts as visible when its own
      // visibility allows it.
      IlvMapLayer lbLayer = IlvMapLayer.get(this);
      if (lbLayer == null) {
        return true;
      }
      IlvMapLabeler ml     = IlvMapLabelerProperty.GetMapLabeler(getManager());
      IlvMapLayer   mapLayer = ml.getLabeledLayer(lbLayer);
      if (mapLayer == null) {
        return true;
      }
      IlvMapStyle mapStyle = mapLayer.getStyle();
      if (mapStyle == null) {
        return true;
      }
      return mapStyle.isVisibleInView();
    }    
  } // LabelLayer

  /**
   * Keeps the two maps as inverses of each other. An empty map is set to null, so null means no
   * mapping on that side.
   */
  static class LabelLayerStore {
    private HashMap labelToLayer;
    private HashMap layerToLabel;
    
    void addMapping(IlvMapLayer layer, IlvMapLayer labelLayer) {
      if (labelToLayer == null) {
        labelToLayer = new HashMap();
      }
      labelToLayer.put(labelLayer, layer);
      if (layerToLabel == null) {
        layerToLabel = new HashMap();
      }
      layerToLabel.put(layer, labelLayer);
    }
  
    IlvMapLayer getLabeledLayer(IlvMapLayer layer) {
      if (labelToLayer == null) {
        return null;
      }
      return (IlvMapLayer) labelToLayer.get(layer);
    }
  
    IlvMapLayer getLabelLayer(IlvMapLayer layer) {
      if (layerToLabel == null) {
        return null;
      }
      return (IlvMapLayer) layerToLabel.get(layer);
    }
    
    void clear() {
      layerToLabel = null;
      labelToLayer = null;
    }
  
    IlvMapLayer  removeByLabelLayer(IlvMapLayer layer) {
      IlvMapLayer lr = null;
      if (labelToLayer != null) {
        lr = (IlvMapLayer) labelToLayer.remove(layer);
        if (labelToLayer.size() == 0) {
          labelToLayer = null;
        }
      }
      if (lr != null && layerToLabel != null) {
        layerToLabel.remove(lr);
        if (layerToLabel.size() == 0) {
          layerToLabel = null;
        }
      }
      return lr;
    }
    
    IlvMapLayer removeByLayer(IlvMapLayer layer) {
      IlvMapLayer lr = null;
      if (layerToLabel != null) {
        lr = (IlvMapLayer) layerToLabel.remove(layer);
        if (layerToLabel.size() == 0) {
          layerToLabel = null;
        }
      }
      if (lr != null && labelToLayer != null) {
        labelToLayer.remove(lr);
        if (labelToLayer.size() == 0) {
          labelToLayer = null;
        }
      }
      return lr;
    }
  
    public boolean equals(Object o) {
      if (!(o instanceof LabelLayerStore)) {
        return false;
      }
        
      LabelLayerStore other = (LabelLayerStore) o;
      // Null maps on both sides are equal. A null map on one side only is unequal to a non-empty
      // map.
      if (layerToLabel == null &&
          other.layerToLabel == null &&
          labelToLayer == null &&
          other.labelToLayer == null) 
      {
        return true;
      }
      if (layerToLabel != null && other.layerToLabel == null ||
          layerToLabel == null && other.layerToLabel != null ||
          labelToLayer == null && other.labelToLayer != null ||
          labelToLayer != null && other.labelToLayer == null
      ) 
      {
        return false;
      }
      return 
        labelToLayer.equals(other.labelToLayer) && 
        layerToLabel.equals(other.layerToLabel);
    }
    
    /**
     * Removes the given layer and label layer from their own maps independently, without looking
     * up the partner entries.
     */
    void removeMapping(IlvMapLayer layer, IlvMapLayer labelLayer) {
      if (layerToLabel != null) {
        layerToLabel.remove(layer);
        if (layerToLabel.size() == 0) {
          layerToLabel = null;
        }
      }
      if (labelToLayer != null) {
        labelToLayer.remove(labelLayer);
        if (labelToLayer.size() == 0) {
          labelToLayer = null;
        }
      }
    }
  }
}
