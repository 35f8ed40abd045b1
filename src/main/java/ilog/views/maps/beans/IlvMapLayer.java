/*
 * Links a named, styled entry of the layer tree to at most one manager layer, a manager, a data
 * source and a tree node, and keeps them consistent. Renaming also renames the manager layer.
 * insert links a manager layer back to this map layer through an IlvMapLayerProperty, and
 * setManager moves the manager layer between managers. A style listener turns style changes into
 * visibility changes and redraws. Only the name, style, data source and move flag are persisted,
 * and property listeners hear about name, style and manager-layer changes.
 */
package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapLayerProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A map layer: a named, styled node of the layer tree that holds one manager layer.
 * The graphics of a map layer live in its manager layer. A data source fills it.
 * @see IlvMapLayerTreeModel
 */
public class IlvMapLayer implements IlvPersistentObject
{
    /** Property fired when the style changes. */
    static final String STYLE_PROPERTY = "_IlvLayerStylePropertyName";
    /** Property fired when the name changes. */
    static final String NAME_PROPERTY = "_IlvLayerNamePropertyname";
    /** Property fired when a manager layer is inserted. */
    static final String MANAGER_LAYER_PROPERTY = "_IlvLayerManagerLayer";

    private String name;
    private IlvMapStyle style;
    private IlvMapDataSource dataSource;
    /**
     * Set from the graphic bag of the stream when reading, by setManager, or taken from an
     * inserted manager layer.
     */
    private IlvManager manager;
    /**
     * At most one manager layer, and only insert assigns it.
     */
    private IlvManagerLayer managerLayer;
    /**
     * Set from outside through setNode; getParent, getChildren and dispose rely on it.
     */
    private IlvMapLayerTreeNode node;
    private boolean allowingMoveObjects;
    /**
     * Created when the first listener is added, so a layer nobody listens to fires nothing.
     */
    private PropertyChangeSupport support;
    /** Held here because the style keeps its listeners weakly. */
    private final MapLayerStyleListener styleListener = new MapLayerStyleListener();

    /**
     * Listens to the style of a layer: a change of the style is redrawn in the manager, and the
     * "visibleInView" attribute shows or hides the manager layer.
     */
    public class MapLayerStyleListener implements StyleListener {
        public void styleChanged(StyleEvent event) {
            // Style events are ignored until a manager layer is inserted.
            if (managerLayer == null)
                return;
            // Only a Boolean value of visibleInView changes the manager layer's visibility; any
            // other change only triggers the redraw.
            if ("visibleInView".equals(event.getAttribute())
                && event.getNewValue() instanceof Boolean) {
                managerLayer.setVisible(((Boolean)event.getNewValue()).booleanValue());
            }
            // Each style event redraws the whole manager once.
            if (managerLayer.getManager() != null)
                managerLayer.getManager().reDraw();
        }

        /** Returns the layer of this listener. */
        public IlvMapLayer getMapLayer() {
            return IlvMapLayer.this;
        }
    }

    /**
     * Creates an empty map layer, without manager layer.
     */
    public IlvMapLayer() {
    }

    /**
     * Reads a map layer from a stream: name, style, data source (which gets this layer as its
     * insertion layer when it has none yet) and move flag. Its manager layer is linked back through the {@link IlvMapLayerProperty} of that layer.
     */
    public IlvMapLayer(IlvInputStream stream) throws IlvReadFileException {
        // the manager read into, which the tiled layers of its data source join
        if (stream.getGraphicBag() instanceof IlvManager)
            manager = (IlvManager) stream.getGraphicBag();
        // Every field is optional: a missing one keeps its default of no name, no style, no data
        // source and move off. Other read failures still propagate.
        try {
            name = stream.readString("name");
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            // setStyle also registers the style listener here; no property listener can exist yet,
            // so no event goes out.
            setStyle((IlvMapStyle)stream.readPersistentObject("style"));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            dataSource = (IlvMapDataSource)stream.readPersistentObject("dataSource");
            // the child layers of a hierarchical source carry it too: its insertion layer is the
            // first one read, written before them
            if (dataSource != null && !dataSource.isInsertionLayerSet())
                dataSource.setInsertionLayer(this);
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            allowingMoveObjects = stream.readBoolean("allowMove");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    public void write(IlvOutputStream stream) throws IOException {
        // Writes the fields that the stream constructor reads, under the same keys. A null name,
        // style or data source is left out, which the reader accepts, and allowMove is always
        // written. The manager layer and the node are not written.
        if (name != null)
            stream.write("name", name);
        if (style != null)
            stream.write("style", style);
        if (dataSource != null)
            stream.write("dataSource", dataSource);
        stream.write("allowMove", allowingMoveObjects);
    }

    /**
     * Returns the map layer of a manager layer, or <code>null</code>.
     */
    public static IlvMapLayer get(IlvManagerLayer layer) {
        // The lookup goes through the property that insert sets on the manager layer.
        return IlvMapLayerProperty.getMapLayer(layer);
    }

    /**
     * Returns the map layer holding a graphic, or <code>null</code>.
     */
    public static IlvMapLayer get(IlvGraphic graphic) {
        // Null when the graphic belongs to no manager.
        if (graphic == null || !(graphic.getGraphicBag() instanceof IlvManager))
            return null;
        IlvManager m = (IlvManager)graphic.getGraphicBag();
        // Finds the manager layer of the graphic first, then the map layer of that manager layer.
        return get(m.getManagerLayer(graphic));
    }

    /**
     * Shows the manager layers of a node and its descendants in a view when the node and all its
     * ancestors are visible in views, and hides them otherwise.
     */
    public static void processVisibility(IlvMapLayerTreeNode node, IlvManagerView view) {
        // Walks from the node up to the root, the node itself included. Any map layer on the way
        // whose style is hidden hides the start, so a hidden parent hides a visible child.
        boolean visible = true;
        for (Object n = node; n instanceof DefaultMutableTreeNode;
             n = ((DefaultMutableTreeNode)n).getParent()) {
            Object o = ((DefaultMutableTreeNode)n).getUserObject();
            if (o instanceof IlvMapLayer && !((IlvMapLayer)o).isVisibleInView())
                visible = false;
        }
        processVisibility(node, view, visible);
    }

    private static void processVisibility(IlvMapLayerTreeNode node, IlvManagerView view,
                                          boolean visible) {
        Object o = node.getUserObject();
        if (o instanceof IlvMapLayer) {
            IlvMapLayer layer = (IlvMapLayer)o;
            // Visibility only narrows on the way down: a hidden layer hides all its descendants,
            // even those whose styles are visible.
            visible = visible && layer.isVisibleInView();
            IlvManagerLayer ml = layer.getManagerLayer();
            if (ml != null && ml.getManager() != null) {
                // With a view, visibility is set for that view only, through the manager. Without
                // a view, the manager layer itself is shown or hidden.
                if (view != null)
                    ml.getManager().setVisible(view, ml.getIndex(), visible, false);
                else
                    ml.setVisible(visible);
            }
        }
        // Recurses over the same real child list that getChildren reads.
        for (int i = 0; i < node.getRealChildCount(); i++) {
            Object child = node.getRealChildAt(i);
            if (child instanceof IlvMapLayerTreeNode)
                processVisibility((IlvMapLayerTreeNode)child, view, visible);
        }
    }

    private boolean isVisibleInView() {
        // A layer without a style counts as visible.
        return style == null || style.isVisibleInView();
    }

    /**
     * Shows or hides the manager layer in a view.
     */
    public void setVisibleInView(IlvManagerView view, boolean visible) {
        // Does nothing before a manager layer is inserted, or while it is outside any manager.
        if (managerLayer != null && managerLayer.getManager() != null)
            managerLayer.getManager().setVisible(view, managerLayer.getIndex(), visible, false);
    }

    public String getName() {
        return name;
    }

    /**
     * Changes the name of the layer, and of its manager layer.
     */
    public void setName(String name) {
        String old = this.name;
        this.name = name;
        // The manager layer takes the same name. PropertyChangeSupport sends no event when the old
        // and new names are equal and non-null.
        if (managerLayer != null)
            managerLayer.setName(name);
        firePropertyChange(NAME_PROPERTY, old, name);
    }

    public String toString() {
        // An unnamed layer falls back to Object's identity string, so a tree label never shows
        // null.
        return name == null ? super.toString() : name;
    }

    public IlvMapStyle getStyle() {
        return style;
    }

    /**
     * Changes the style of the layer. The layer listens to the new style and fires
     * "_IlvLayerStylePropertyName".
     */
    public void setStyle(IlvMapStyle style) {
        IlvMapStyle old = this.style;
        // The listener leaves the old style before joining the new one, so only one style ever
        // drives this layer.
        if (old != null)
            old.removeStyleListener(styleListener);
        this.style = style;
        if (style != null)
            style.addWeakStyleListener(styleListener);
        firePropertyChange(STYLE_PROPERTY, old, style);
    }

    public IlvMapDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(IlvMapDataSource dataSource) {
        // Only stores the source; unlike the stream constructor, it doesn't make this layer the
        // source's insertion layer.
        this.dataSource = dataSource;
    }

    public boolean isAllowingMoveObjects() {
        return allowingMoveObjects;
    }

    public void setAllowingMoveObjects(boolean allow) {
        allowingMoveObjects = allow;
        // The flag is always stored, but only graphics present now are made movable or fixed.
        if (managerLayer != null && managerLayer.getManager() != null) {
            IlvManager m = managerLayer.getManager();
            IlvGraphicEnumeration e = managerLayer.getElements();
            while (e.hasMoreElements())
                m.setMovable(e.nextElement(), allow);
        }
    }

    public IlvMapLayerTreeNode getNode() {
        return node;
    }

    public void setNode(IlvMapLayerTreeNode node) {
        this.node = node;
    }

    /**
     * Returns the parent layer in the layer tree, or <code>null</code>.
     */
    public IlvMapLayer getParent() {
        // Null for a layer without a node, for a root node, or when the parent node holds no map
        // layer.
        if (node == null || !(node.getParent() instanceof DefaultMutableTreeNode))
            return null;
        Object o = ((DefaultMutableTreeNode)node.getParent()).getUserObject();
        return o instanceof IlvMapLayer ? (IlvMapLayer)o : null;
    }

    /**
     * Returns the child layers in the layer tree, hidden ones included.
     */
    public IlvMapLayer[] getChildren() {
        ArrayList<IlvMapLayer> list = new ArrayList<IlvMapLayer>();
        if (node != null) {
            for (int i = 0; i < node.getRealChildCount(); i++) {
                // Children whose user object is not a map layer are skipped.
                Object o = ((DefaultMutableTreeNode)node.getRealChildAt(i)).getUserObject();
                if (o instanceof IlvMapLayer)
                    list.add((IlvMapLayer)o);
            }
        }
        return list.toArray(new IlvMapLayer[list.size()]);
    }

    public IlvManager getManager() {
        return manager;
    }

    /**
     * Changes the manager of the layer. The manager layer leaves the former manager and is
     * appended to the new one; with <code>null</code>, it only leaves.
     */
    public void setManager(IlvManager manager) {
        // A different manager loses the manager layer first. With the same manager nothing is
        // removed, so the layer keeps its position.
        if (managerLayer != null && managerLayer.getManager() != null
            && managerLayer.getManager() != manager) {
            managerLayer.getManager().removeLayer(managerLayer.getIndex(), false);
        }
        this.manager = manager;
        // A detached manager layer goes on top of the new manager, so a move between managers
        // drops its former position; with null it stays detached.
        if (managerLayer != null && manager != null && managerLayer.getManager() == null)
            manager.addLayer(managerLayer, manager.getLayersCount());
    }

    /**
     * Returns the views of the manager, overviews left out.
     */
    public IlvManagerView[] getMainViews() {
        ArrayList<IlvManagerView> list = new ArrayList<IlvManagerView>();
        IlvManager m = getManager();
        if (m != null) {
            for (Enumeration<IlvManagerView> e = m.getViews(); e.hasMoreElements();) {
                IlvManagerView v = e.nextElement();
                // Overview views are recognized only by this view name.
                if (!"__IlvMapsOverviewViewname".equals(v.getName()))
                    list.add(v);
            }
        }
        return list.toArray(new IlvManagerView[list.size()]);
    }

    public IlvManagerLayer getManagerLayer() {
        return managerLayer;
    }

    /**
     * Returns the manager layers of this layer: none or one.
     */
    public IlvManagerLayer[] getManagerLayers() {
        return managerLayer == null ? new IlvManagerLayer[0]
            : new IlvManagerLayer[] {managerLayer};
    }

    /**
     * Returns <code>true</code> if the manager layer belongs to this layer.
     */
    public boolean contains(IlvManagerLayer layer) {
        // Compares identity, and null never matches, even when no manager layer is set.
        return layer != null && layer == managerLayer;
    }

    /**
     * Makes a manager layer the manager layer of this map layer. A layer already in a manager
     * gives its manager to this map layer; a detached one joins the manager of this map layer on
     * top. Fires "_IlvLayerManagerLayer".
     */
    public void insert(IlvManagerLayer layer) {
        IlvManagerLayer old = managerLayer;
        managerLayer = layer;
        if (layer != null) {
            // get(IlvManagerLayer) reads this property back to find this map layer.
            layer.setNamedProperty(new IlvMapLayerProperty(this));
            // A named map layer renames the manager layer; an unnamed one takes the manager
            // layer's name without firing a name event.
            if (name != null)
                layer.setName(name);
            else
                name = layer.getName();
            // The manager layer's own manager replaces this layer's manager. Only a detached
            // manager layer is added, on top of this layer's manager.
            if (layer.getManager() != null)
                manager = layer.getManager();
            else if (manager != null)
                manager.addLayer(layer, manager.getLayersCount());
        }
        // Fired with a null layer too, which leaves the map layer without a manager layer.
        firePropertyChange(MANAGER_LAYER_PROPERTY, old, layer);
    }

    /**
     * Removes all graphics of the manager layer.
     */
    public void removeAll() {
        // A detached manager layer is left untouched.
        if (managerLayer == null || managerLayer.getManager() == null)
            return;
        IlvManager m = managerLayer.getManager();
        IlvGraphicEnumeration e = managerLayer.getElements();
        // Graphics are removed through the manager that holds them, one at a time.
        while (e.hasMoreElements())
            m.removeObject(e.nextElement(), false);
    }

    /**
     * Selects or deselects all graphics of the manager layer.
     */
    public void selectAll(boolean select) {
        if (managerLayer == null || managerLayer.getManager() == null)
            return;
        IlvManager m = managerLayer.getManager();
        IlvGraphicEnumeration e = managerLayer.getElements();
        // Each graphic's selection is changed through the manager.
        while (e.hasMoreElements())
            m.setSelected(e.nextElement(), select, false);
    }

    /**
     * Releases the layer: it leaves the layer tree of its manager, its manager layer leaves the
     * manager, and it stops listening to its style.
     */
    public void dispose() {
        // Order matters: the node leaves the model while manager is still set, because the model
        // is looked up from the manager; only afterwards does setManager(null) clear it.
        if (node != null && manager != null) {
            IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
            // A root node, or a node already removed, is left alone.
            if (model != null && node.getParent() != null)
                model.removeChild(this);
        }
        setManager(null);
        // The node field and the data source stay set after disposal.
        if (style != null)
            style.removeStyleListener(styleListener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (support == null)
            support = new PropertyChangeSupport(this);
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (support != null)
            support.removePropertyChangeListener(listener);
    }

    /**
     * Returns <code>true</code> if the listener listens to this layer.
     */
    public boolean hasPropertyListener(PropertyChangeListener listener) {
        if (support == null)
            return false;
        // Matches by identity, so an equal but distinct listener object doesn't count.
        for (PropertyChangeListener l : support.getPropertyChangeListeners()) {
            if (l == listener)
                return true;
        }
        return false;
    }

    private void firePropertyChange(String property, Object old, Object value) {
        // No event is built until some listener has been added.
        if (support != null)
            support.firePropertyChange(property, old, value);
    }
}
