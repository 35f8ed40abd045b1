package ilog.views.maps.label;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerView;
import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.beans.IlvMapLayer;

import java.util.Iterator;

/**
 * Classes implementing this interface can be used to
 * add labels to {@link ilog.views.maps.beans.IlvMapLayer}s 
 * in a map.
 * 
 * @see IlvMapLabelManager
 */

public interface IlvMapLabeler 
extends IlvPersistentObject 
{
  /**
   * Sets the map view to which this labeler is associated.
   */
  void setView(IlvManagerView view);
  
  /**
   * Returns the map view to which this labeler is associated.
   */

  IlvManagerView getView();
  
  /**
   * Associates a {@link ilog.views.maps.beans.IlvMapLayer} to this labeler. 
   * 
   * @see #removeLayer(IlvMapLayer)
   * @see #getLabelLayer(IlvMapLayer)
   */
  void addLayer(IlvMapLayer layer);

  /**
   * Disassociates an <code>IlvMapLayer</code> from this labeler.
   * 
   * @see #addLayer(IlvMapLayer)
   * @see #getLabelLayer(IlvMapLayer)
   */
  void removeLayer(IlvMapLayer layer);

  /**
   * Returns the corresponding label layer for <code>labeledLayer</code>.
   * @see IlvMapLayer
   * @see #addLayer(IlvMapLayer)
   * @see #removeLayer(IlvMapLayer)
   */

  IlvMapLayer getLabelLayer(IlvMapLayer labeledLayer);
  
  /**
   * Returns the labeled layer for <code>labelLayer</code>.
   * @param labelLayer The <code>IlvMapLayer</code> storing labels.
   * @see IlvMapLayer
   * @see #getLabelLayer(IlvMapLayer)
   */

  IlvMapLayer getLabeledLayer(IlvMapLayer labelLayer);

  /**
   * Returns the <code>IlvMapLabelManager</code> instance 
   * associated with this labeler. 
   */

  IlvMapLabelManager getLabelManager();
  
  /**
   * Returns the current label layer.
   * @see #setLabelLayer(IlvMapLayer)
   */

  IlvMapLayer getLabelLayer();
  
  /**
   * Creates the labels for a graphic object with the given text.
   */
  public IlvMapLabelingLabel[] createLabels(IlvGraphic object, String value);
  
  /**
   * Sets the current label layer.
   * @see #getLabelLayer()
   */
  
  void setLabelLayer(IlvMapLayer labelLayer);
  

  /**
   * Creates the labels of the layers associated with this labeler
   * and adds them to the corresponding label layers.
   *    
   * @see #addLayer(IlvMapLayer)
   * @see #createLabels(IlvGraphic, String)
   * @see #getLabelLayer()
   */
  void labelize();
  /**
   * Places the labels that have been created.
   */
  void performLabeling(); 
  
  /**
   * Returns an iterator over the label layers of this labeler.
   * @see #labelize()
   */
  Iterator getLabelLayers();
}
