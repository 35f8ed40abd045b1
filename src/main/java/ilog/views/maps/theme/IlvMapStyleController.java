/*
 * Holds a manager and an optional view. On updateCurrentTheme it walks the manager's map layer
 * tree from its root to set each layer's visibility for that view, then repaints the view. setView
 * must be called before updates have any effect.
 */
package ilog.views.maps.theme;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeNode;

/**
 * Applies the styles of the map layers of a manager to a view.
 * @see IlvMapStyleControllerProperty
 */
public class IlvMapStyleController
{
    private final IlvManager manager;
    private IlvManagerView view;

    /**
     * Creates the controller of a manager.
     */
    public IlvMapStyleController(IlvManager manager) {
        this.manager = manager;
    }

    /**
     * Sets the view the styles apply to.
     */
    public void setView(IlvManagerView view) {
        this.view = view;
    }

    /**
     * Shows in the view the layers whose styles, and whose ancestors' styles, are visible in
     * views, hides the others, and repaints the view.
     */
    public void updateCurrentTheme() {
        // With no view set there is nothing to apply to, so the call does nothing.
        if (view == null)
            return;
        IlvMapLayer.processVisibility(
            (IlvMapLayerTreeNode)IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).getRoot(),
            view);
        view.repaint();
    }
}
