/*
 * Combines a layer tree and a style property sheet in a vertical split pane and keeps both in step
 * with a manager view. Selecting a tree node makes that layer's style the target of the sheet.
 * Edits made in the sheet come back through propertyChange and inherit, which update the map
 * labeler and redraw the view. setView has to be called before tree selection, labeling or refresh
 * work can reach a manager. When syncSelection is true, selections are mirrored between the tree
 * and the manager, and the panel detaches itself as a manager listener around each mirrored change
 * so it does not react to its own update.
 */
package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.maps.beans.editor.IlvLabelAttributePropertyEditor;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.label.IlvMapLabelStyle;
import ilog.views.maps.label.IlvMapLabeler;
import ilog.views.maps.label.IlvMapLabelerProperty;
import ilog.views.maps.propertysheet.IlvMapStylePropertySheet;
import ilog.views.maps.propertysheet.InheritEvent;
import ilog.views.util.psheet.IlvPropertyChangeEvent;
import ilog.views.util.psheet.IlvPropertySheet;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This panel displays a complete tree with all the layers.
 * On the top component of the panel, the layer tree is displayed.
 * The bottom panel displays the property sheet for the selected peer.
 * If the peer is a style, the property sheet allows modifying
 * that style.
 * If the peer is a tree node, the property sheet allows to modify the style
 * of the layer associated with that node.
 * <p>By default, synchronization between map view and layer tree panel is
 * disabled, in other words, when you select layer tree nodes or map objects,
 * the selection is neither propagated to map objects nor to layer tree
 * nodes.
 */
public class IlvLayerTreePanel
    extends JSplitPane
    implements PropertyChangeListener,
               ilog.views.event.ManagerSelectionListener,
               ilog.views.maps.propertysheet.InheritListener,
               javax.swing.event.TreeSelectionListener,
               javax.swing.event.TreeModelListener,
               ilog.views.event.NamedPropertyListener,
               TreeEditionListener {

    /**
     * @serial
     */

    private ilog.views.maps.beans.IlvLayerTree layerTree;

    /**
     * @serial
     */

    private IlvMapLayer selectedLayer;

    /**
     * @serial
     */

    private IlvMapStylePropertySheet stylePropertySheet;

    /**
     * @serial
     */

    private boolean syncSelection = false;

    /**
     * @serial
     */

    private IlvManagerView view;

    /**
     * @serial
     */

    private IlvMapDynamicStylePanel themePanel;

    /**
     * Moved from the previous style to the new one in setCurrentStyle; it reacts only to the
     * "alwaysOnTop" attribute, by asking the tree model to rearrange the layers.
     */
    private ilog.views.maps.graphic.style.StyleListener arrangeListener =
        new ilog.views.maps.graphic.style.StyleListener() {
                public void styleChanged(ilog.views.maps.graphic.style.StyleEvent e) {
                    if ("alwaysOnTop".equals(e.getAttribute())) {
                        ((IlvMapLayerTreeModel)layerTree.getModel()).arrangeLayers();
                    }
                }
            };

    /**
     * @serial
     */

    ilog.views.maps.graphic.style.StyleListener labelingListener =
        new ilog.views.maps.graphic.style.StyleListener() {
            // Reruns labeling on every style change, whatever attribute changed.
            public void styleChanged(ilog.views.maps.graphic.style.StyleEvent e) {
                IlvMapLabeler labeler = getLabeler();
                labeler.performLabeling();
            }
        };

    /**
     * @serial
     */

    java.beans.PropertyChangeListener labelStyleListener =
        new java.beans.PropertyChangeListener() {
                // Reacts only to the layer style property; for a non-null new style it sets
                // overview visibility from visibleInOverview for the layer's node, then removes
                // itself, so one registration handles one style assignment.
                public void propertyChange(java.beans.PropertyChangeEvent event) {
                    if (event.getPropertyName().equals("_IlvLayerStylePropertyName")) {
                        IlvMapLayer layer = (IlvMapLayer)event.getSource();
                        IlvMapStyle newStyle = (IlvMapStyle)event.getNewValue();
                        if (newStyle != null) {
                            newStyle.setVisibleInOverview(visibleInOverview(layer.getNode()));
                            layer.removePropertyChangeListener(this);
                        }
                    }
                }
        };
    /**
     * Constructor.
     */

    public IlvLayerTreePanel() {
        // Builds the tree on top and, below it, a panel with the property sheet in the center and
        // the theme panel above it; the divider starts 100 pixels from the top.
        super(JSplitPane.VERTICAL_SPLIT);
        //
        layerTree = new IlvLayerTree() {
                // Overriding setModel means the panel also listens to models installed later, not
                // only to the model present at construction.
                @Override
                public void setModel(TreeModel newModel) {
                    super.setModel(newModel);
                    if (newModel != null) {
                        newModel.addTreeModelListener(IlvLayerTreePanel.this);
                    }
                }
            };
        layerTree.addTreeSelectionListener(this);
        layerTree.addTreeEditionListener(this);
        TreeModel model = layerTree.getModel();
        if (model != null) {
            model.addTreeModelListener(this);
        }
        setTopComponent(new JScrollPane(layerTree));

        JPanel panel = new JPanel();

        panel.setLayout(new BorderLayout());
        IlvMapStylePropertySheet propertySheet = getStylePropertySheet();
        panel.add(new JScrollPane(propertySheet),BorderLayout.CENTER );
        themePanel = new IlvMapDynamicStylePanel(this);
        panel.add(themePanel,BorderLayout.NORTH);
        setBottomComponent(panel);
        setDividerLocation(100);
    }

    /**
     * Returns the theme panel.
     */
    public IlvMapDynamicStylePanel getThemePanel() {
        return themePanel;
    }

    /**
     * Sets inherited or non-inherited.
     */

    public void inherit(InheritEvent evt) {
        // Assumes the sheet currently has a style target, which valueChanged sets when a layer
        // node is selected.
        IlvMapStyle style = (IlvMapStyle)((IlvPropertySheet)getStylePropertySheet()).getTarget();
        style.setInherited(evt.getPropertyName(), evt.isInherited());
        IlvMapLayer layer = getSelectedLayer();
        if (layer != null) {
            // Only a change to labelAttribute touches the labeler; turning inheritance on re-adds
            // the layer unless the inherited value means no labeling, and labeling is rerun in
            // both directions.
            if ("labelAttribute".equals(evt.getPropertyName())) {
                if (evt.isInherited()) {
                    String att = style.getLabelAttribute();
                    if (!IlvLabelAttributePropertyEditor.NO_LABELING.equals(att)) {
                        updateLabels(layer, false);
                    }
                }
                IlvMapLabeler labeler = getLabeler();
                labeler.performLabeling();
            }
        }
        refreshView();
    }

    /**
     * Scans the tree model's nodes in enumeration order and returns the first map layer that
     * contains the given manager layer, or null when there is no model or no match.
     */
    private IlvMapLayer findLayer(IlvManagerLayer managerLayer) {
        IlvMapLayerTreeModel model = layerTree.getMapLayerTreeModel();
        if (model == null) {
            return null;
        }
        Enumeration nodes = model.getEnumeration();
        while (nodes.hasMoreElements()) {
            IlvMapLayerTreeNode node = (IlvMapLayerTreeNode)nodes.nextElement();
            Object userObject = node.getUserObject();
            if (userObject instanceof IlvMapLayer) {
                IlvMapLayer layer = (IlvMapLayer)node.getUserObject();
                if (layer.contains(managerLayer)) {
                    return layer;
                }
            }
        }
        return null;
    }


    /**
     * Returns the property sheet.
     */
    public IlvMapStylePropertySheet getStylePropertySheet() {
        // Created lazily on first call; the constructor calls it, so after construction the sheet
        // always exists with this panel registered as its target property and inherit listener.
        if (stylePropertySheet == null) {
            stylePropertySheet = new IlvMapStylePropertySheet(null);
            stylePropertySheet.setLayout(new BorderLayout(0, 0));
            stylePropertySheet.addTargetPropertyChangeListener(this);
            stylePropertySheet.addInheritedListener(this);
        }
        return stylePropertySheet;
    }

    /**
     * Manager selection listener.
     */

    public void selectionChanged(ilog.views.event.ManagerSelectionChangedEvent event) {
        // The layer is resolved now, from the event, while the tree update runs later on the event
        // thread.
        final int type = event.getType();
        final IlvGraphic object = event.getGraphic();
        final IlvManager mgr = event.getManager();
        final IlvManagerLayer managerLayer = mgr.getManagerLayer(object);
        final IlvMapLayer layer = findLayer(managerLayer);
        // We want to be sure that the process below
        // be done after all listeners
        // receive the selection event
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (layer != null) {
                        if (syncSelection) {
                            // With synchronization on and an event of type 1, all objects of the
                            // layer are selected; the listener is removed around selectAll so that
                            // selection does not come back into this method.
                            if (type == 1) {
                                mgr.removeManagerSelectionListener(IlvLayerTreePanel.this);
                                layer.selectAll(true);
                                mgr.addManagerSelectionListener(IlvLayerTreePanel.this);
                            }
                        }
                    }
                    IlvMapLayerTreeModel m = layerTree.getMapLayerTreeModel();
                    DefaultTreeSelectionModel model = (DefaultTreeSelectionModel)layerTree.getSelectionModel();
                    // An event of type 2 clears the tree selection; any other type selects the
                    // layer's node, expands its path and scrolls it into view when the path has
                    // bounds.
                    if (type == 2) {
                        model.clearSelection();
                    } else {
                        DefaultMutableTreeNode node = null;
                        if (m != null) {
                            node = m.findNode(layer, false);
                        }
                        if (node != null) {
                            TreePath path = new TreePath(node.getPath());
                            layerTree.makeVisible(path);
                            model.setSelectionPath(path);
                            Rectangle r = layerTree.getPathBounds(path);
                            if (r != null) {
                                layerTree.scrollRectToVisible(r);
                            }
                            if (syncSelection && type == 1) {
                                getView().repaint();
                            }
                        }
                    }
                }
            });
    }

    /**
     * Does nothing when the sheet has not been created; otherwise the arrange listener follows the
     * sheet's target from the old style to the new one.
     */
    void setCurrentStyle(IlvMapStyle style) {
        if (stylePropertySheet == null) {
            return;
        }
        if (style != null) {
            // The inherit controls are enabled only for a style that has a parent to inherit from;
            // with a null style the previous setting is kept.
            stylePropertySheet.setInheritEnabled(style.getParent() != null);
        }
        IlvMapStyle old = (IlvMapStyle)(stylePropertySheet.getTarget());
        if (old != null) {
            old.removeStyleListener(arrangeListener);
        }
        stylePropertySheet.setTarget(style);
        if (style != null) {
            style.addWeakStyleListener(arrangeListener);
        }
    }

    IlvMapStyle getCurrentStyle() {
        if (stylePropertySheet == null) {
            return null;
        }
        return (IlvMapStyle)(stylePropertySheet.getTarget());
    }

    IlvMapStyle getLayerStyle(IlvMapLayer layer) {
        return layer.getStyle();
    }

    /**
     * Invoked when a tree selection changes.
     */

    public void valueChanged(TreeSelectionEvent event) {
        // The manager is fetched before the path is examined, so a view must already be set.
        TreePath path = event.getNewLeadSelectionPath();
        IlvManager manager = getManager();
        // A null lead path, such as after clearSelection, clears the sheet and the selected layer
        // without redrawing.
        if (path == null) {
            setCurrentStyle(null);
            selectedLayer = null;
        } else {
            Object object = path.getLastPathComponent();
            if (object instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)object;
                Object userObject = node.getUserObject();
                // With synchronization on, every manager object is deselected first, with this
                // panel detached so selectionChanged is not triggered by it.
                if (syncSelection) {
                    manager.removeManagerSelectionListener(this);
                    manager.deSelectAll(false);
                    manager.addManagerSelectionListener(this);
                }
                if (userObject instanceof IlvMapLayer) {
                    IlvMapLayer layer = (IlvMapLayer)userObject;
                    selectedLayer = layer;
                    setCurrentStyle(getLayerStyle(layer));
                    if (syncSelection) {
                        manager.removeManagerSelectionListener(this);
                        layer.selectAll(true);
                        manager.addManagerSelectionListener(this);
                    }
                }
            } else {
                // A path ending in something other than a tree node clears the sheet and the
                // selected layer as well.
                setCurrentStyle(null);
                selectedLayer = null;
            }
            refreshView();
        }
    }

    /**
     * Listens to properties changed in the target map style associated with
     * the displayed property sheet.
     */

    public void propertyChange(java.beans.PropertyChangeEvent event) {
        String propertyName;
        Object newValue;
        // Property sheet events carry the name and value in their own form, so they are unwrapped
        // through the sheet; plain events are read directly.
        if (event instanceof IlvPropertyChangeEvent) {
            IlvPropertyChangeEvent e = (IlvPropertyChangeEvent)event;
            propertyName = stylePropertySheet.getPropertyName(e);
            newValue = stylePropertySheet.getNewPropertyValue(e);
        } else {
            propertyName = event.getPropertyName();
            newValue = event.getNewValue();
        }
        if ("labelAttribute".equals(propertyName)) {
            IlvMapLayer layer = getSelectedLayer();
            if (layer != null) {
                String newVal = newValue.toString();
                // The value is compared as a string: the no-labeling value removes the layer from
                // the labeler, the no-label-available value leaves membership unchanged, and any
                // other value adds the layer and its inheriting sub-layers.
                if (IlvLabelAttributePropertyEditor.NO_LABELING.equals(newVal)) {
                    removeLabels(layer);
                } else if (!IlvLabelAttributePropertyEditor.NO_LABEL_AVAILABLE.equals(newVal)) {
                    updateLabels(layer, false);
                }
                IlvMapLabeler labeler = getLabeler();
                labeler.performLabeling();
            }
        }
        // When the current style is a label style, any property change reruns labeling, so a
        // labelAttribute change on such a style runs it twice.
        if (getCurrentStyle() instanceof IlvMapLabelStyle) {
            IlvMapLabeler labeler = getLabeler();
            labeler.performLabeling();
        }
        if ("size".equals(propertyName)) {
            IlvMapLabeler labeler = getLabeler();
            labeler.performLabeling();
        }
        // Asks the tree's cell editor to build its component for the selected layer's node,
        // passing selected, expanded and leaf as true and row 0.
        if ("visibleInView".equals(propertyName)) {
            IlvMapLayer layer = getSelectedLayer();
            if (layer != null) {
                ilog.views.maps.beans.IlvMapLayerTreeNode node = layer.getNode();
                TreeCellEditor editor = layerTree.getCellEditor();
                editor.getTreeCellEditorComponent(layerTree, node, true, true, true, 0);
            }
        }

        refreshView();
    }

    void removeLabels(IlvMapLayer layer) {
        IlvMapLabeler labeler = getLabeler();
        labeler.removeLayer(layer);
    }

    /**
     * Adds the layer to the labeler only if its manager layer holds at least one object; on
     * recursive calls, with the flag true, the layer must also inherit labelAttribute.
     */
    void updateLabels(IlvMapLayer layer, boolean layerMustHaveLabeler) {
        IlvManagerLayer mLayer = layer.getManagerLayer();

        if (mLayer != null && mLayer.getCardinal() != 0) {
            if (layerMustHaveLabeler) {
                IlvMapStyle style = layer.getStyle();
                if (style != null && style.isInherited("labelAttribute")) {
                    IlvMapLabeler labeler = getLabeler();
                    labeler.addLayer(layer);
                }
            } else {
                IlvMapLabeler labeler = getLabeler();
                labeler.addLayer(layer);
            }
        }
        ilog.views.maps.beans.IlvMapLayerTreeNode node =
            layer.getNode();
        if (node != null) {
            // Visits each child that holds a map layer, always with the flag true; for example, a
            // parent labeled by an attribute is added, a child inheriting it is added, and a
            // grandchild that overrides it is skipped, while that grandchild's own children are
            // still visited.
            for (int i = 0; i < node.getChildCount(); i++) {
                Object nodeUserObj =
                    ((ilog.views.maps.beans.IlvMapLayerTreeNode)
                     node.getChildAt(i)).getUserObject();
                if (nodeUserObj instanceof IlvMapLayer) {
                    updateLabels((IlvMapLayer)nodeUserObj,
                                 true);
                }
            }
        }
    }

    /**
     * Does nothing without a view; triple-buffered content is invalidated first so the following
     * redraw does not reuse stale buffers.
     */
    void refreshView() {
        IlvManagerView view = getView();
        if (view == null) {
            return;
        }
        if (view.getTripleBufferedLayerCount() > 0) {
            view.invalidateTripleBuffer(false);
        }
        view.getManager().reDraw();
    }

    /**
     * Returns the view.
     * @see #setView
     */

    public IlvManagerView getView() {
        return view;
    }

    IlvManager getManager() {
        return getView().getManager();
    }

    /**
     * Sets the view that contains the layers that you want to display in this
     * panel.
     * @see #getView
     */

    public void setView(IlvManagerView view) {
        // Detaches the selection and named property listeners from the old manager before
        // attaching them to the new one; passing null only detaches, and the tree keeps its
        // current manager.
        if (this.view != null) {
            IlvManager mgr = this.view.getManager();
            mgr.removeManagerSelectionListener(this);
            mgr.removeNamedPropertyListener(this);
        }
        this.view = view;
        if (this.view != null) {
            IlvManager mgr = view.getManager();
            layerTree.setManager(mgr);
            mgr.addManagerSelectionListener(this);
            mgr.addNamedPropertyListener(this);
            if (themePanel != null) {
                themePanel.setView(view);
            }
        }
    }

    /**
     * Compares by identity, so an equal but distinct listener instance is not counted.
     */
    static boolean hasStyleListener(IlvMapStyle style,
                                    StyleListener listener) {
        Iterator<StyleListener> it = style.getStyleListeners();
        while(it.hasNext()) {
            if (it.next() == listener) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the manager's labeler on every call and binds it to the current view, so it needs a
     * view and always uses the latest one.
     */
    public IlvMapLabeler getLabeler() {
        IlvMapLabeler labeler =
            IlvMapLabelerProperty.GetMapLabeler(this.getView().getManager());
        labeler.setView(this.getView());
        return labeler;
    }

    /**
     * Returns the tree.
     */
    public IlvLayerTree getLayerTree() {
        return layerTree;
    }

    /**
     * Returns the selected layer.
     */
    public IlvMapLayer getSelectedLayer() {
        return selectedLayer;
    }

    /**
     * Invoked after a model objects has changed.
     */

    public void treeNodesChanged(javax.swing.event.TreeModelEvent event) {
        // Nothing to do
    }

    /**
     * Invoked after a tree node is inserted.
     */

    public void treeNodesInserted(javax.swing.event.TreeModelEvent event) {
        // Every inserted non-null node is marked checked.
        Object[] children = event.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null) {
                ((ilog.views.maps.beans.IlvMapLayerTreeNode)children[i]).setChecked(true);
            }
        }
    }

    /**
     * Returns true if the node overview property is true.
     * @param mutableTreeNode A tree node.
     * @return true if, for this tree node, the style overview property is true.
     */
    public boolean visibleInOverview(DefaultMutableTreeNode mutableTreeNode) {
        // Returns false when the node has no layer or the layer has no style; otherwise the
        // style's overview flag decides.
        IlvMapLayer layer = (IlvMapLayer)mutableTreeNode.getUserObject();
        if (layer == null) {
            return false;
        } else {
            IlvMapStyle layerStyle = layer.getStyle();
            if (layerStyle == null) {
                return false;
            }
            return layerStyle.isVisibleInOverview();
        }
    }

    /**
     * Invoked after a tree node is removed.
     */

    public void treeNodesRemoved(javax.swing.event.TreeModelEvent event) {
        // Clears the sheet when a removed node holds the selected layer; the selectedLayer field
        // itself is left unchanged.
        Object[] children = event.getChildren();
        for (int i = 0; i < children.length; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)children[i];
            Object userObject = child.getUserObject();
            if (userObject == getSelectedLayer()) {
                setCurrentStyle(null);
            }
        }
    }

    /**
     * Invoked after the tree structure changes.
     */

    public void treeStructureChanged(javax.swing.event.TreeModelEvent event) {
        // Nothing to do
    }

    /**
     * Invoked when the named property of the object containing
     * this property listener changes.
     */

    public void propertyChanged(ilog.views.event.NamedPropertyEvent evt) {
        // With synchronization off this listener ignores every event; with it on, a coordinate
        // system property change deselects all manager objects.
        if (!syncSelection)
            return;
        if (evt.getPropertyName().equals("__IlvCoordinateSystemProperty")) {
            // cleaning layer selections
            getManager().deSelectAll(false);
        }
    }

    /**
     * Applies the edited visibility of a layer node.
     */
    public boolean editionPerformed(final TreeEditionEvent event) {
        // Only events of type 3 are acted on, yet every event is reported as handled by returning
        // true.
        switch (event.getType()) {
        case 3:
            IlvMapLayerTreeNode node = (IlvMapLayerTreeNode)event.getValue();
            boolean checkValue = event.isSelected();
            IlvMapLayer layer = (IlvMapLayer)((DefaultMutableTreeNode)node).getUserObject();
            if (layer != null) {
                IlvMapStyle style = layer.getStyle();
                if (style != null) {
                    style.setVisibleInView(checkValue);
                    // A NullPointerException while refreshing the visibleInView cell is caught and
                    // ignored, so the visibility change on the view still goes through.
                    try {
                        stylePropertySheet.refreshCell("visibleInView");
                    } catch (NullPointerException exc){
                        // nothing to do
                    }
                }
            }
            // Visibility is recomputed from the edited node and the view is repainted, followed by
            // the panel.
            IlvMapLayer.processVisibility(node, getView());
            getView().repaint();
            this.repaint();
            break;
        }
        return true;
    }

}
