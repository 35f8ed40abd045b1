package ilog.views.maps.beans;

import ilog.views.IlvLayerVisibilityFilter;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.event.ManagerChangedEvent;
import ilog.views.event.ManagerChangedListener;
import ilog.views.event.ManagerLayerEvent;
import ilog.views.event.ManagerLayerInsertedEvent;
import ilog.views.event.ManagerLayerListener;
import ilog.views.event.ManagerLayerMovedEvent;
import ilog.views.event.ManagerLayerRemovedEvent;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

/**
 * Map legend class.
 * 
 * An IlvJMapLegend displays a legend for a map composed of a set of
 * <code>IlvManagerLayer</code> instances. The setView() method specifies the
 * <code>IlvManagerView</code> providing visibility information as well as
 * <code>IlvManagerLayer</code> instances.
 * <p>
 * For each <code>IlvManagerLayer</code> provided by the
 * <code>IlvManagerView</code> that is not hidden, an <code>IlvJMapLegend</code>
 * displays a representational caption.
 * <p>
 * If an <code>IlvLayerVisibilityFilter</code> of a layer hides it in the
 * view, <code>IlvJMapLegend</code> indicates that the layer is currently
 * "filtered" by adding a special filtering label to the layer's caption.
 * This special label is specified with the setFilteredText() method.
 * <p>
 * IlvJMapLegend can be editable. This means that captions can be dragged
 * around within the legend's display area. In this case, the layers that are
 * the target of the dragging operations are moved accordingly.
 * <p>
 * You may assign correspondences between
 * <code>IlvManagerLayer</code> instances, names, and
 * <code>Component</code> instances by using 
 * <code>setLayerName(IlvManagerLayer layer, String name)</code>
 * and 
 * <code>setLayerRepresentation(IlvManagerLayer layer, Component representation)</code>.
 */
public class IlvJMapLegend extends JPanel {

    private JScrollPane scrollPane;
    private JPanel captionPanel;
    private IlvManagerView view;
    private Hashtable layerNames = new Hashtable();
    private Hashtable layerRepresentations = new Hashtable();
    private Hashtable layerLegendLayouts = new Hashtable();
    private ManagerChangedListener managerListener;
    private ManagerLayerListener layerListener;
    private TransformerListener transformerListener;
    private int dirtyCount = 0;
    private boolean editable;
    private String filteredText = " (Filtered)";
    private String unnamedLayerText = "(No name)";
    private boolean layerGlobalVisibilityMode = false;

    /**
     * Creates an instance of <code>IlvJMapLegend</code>. 
     * To render the legend, you must associate the instance with an
     * <code>IlvManagerView</code> that holds <code>IlvManagerLayer</code>
     * instances (and provides
     * information about the visibility of the <code>IlvManagerLayer</code>
     * instances).
     * 
     * @see IlvJMapLegend#setView
     */
    public IlvJMapLegend() {
        initComponents();
    }

    /**
     * Sets the <code>IlvManagerView</code> that holds the 
     * <code>IlvManagerLayer</code> instances and provides
     * visibility information for the <code>IlvManagerLayer</code> instances.
     * 
     * This method makes the legend listen to changes in both the view 
     * and the associated <code>IlvManager</code>.
     * 
     * @param view The new <code>IlvManagerView</code>.
     * @see IlvJMapLegend#getView
     */
    public final void setView(IlvManagerView view) {
        if (view == this.view) {
            return;
        }
        // The name, representation and layout tables are keyed by layers of one manager. They are
        // kept when the new view shares that manager, and also when the old or the new view is
        // null.
        if ((view != null) && (this.view != null)
                && (view.getManager() != this.view.getManager())) {
            // manager change
            layerNames.clear();
            layerLegendLayouts.clear();
            layerRepresentations.clear();
        }
        // The same listener objects serve every view, so they come off the old view and manager
        // before going onto the new ones. Otherwise the old view and manager would keep driving
        // this legend.
        if (this.view != null) {
            unregisterView(this.view);
            if (this.view.getManager() != null) {
                unregisterManager(this.view.getManager());
            }
        }
        if (view != null) {
            registerView(view);
            if (view.getManager() != null) {
                registerManager(view.getManager());
            }
        }
        this.view = view;
        if (this.view != null) {
            updateAll();
        }
        // With no view there is nothing to list, so the panel is emptied.
        if (this.view == null) {
            clearCaptions();
            repaint();
        }
        // Recounted last, once the captions for the new view, or none, are in place.
        countDirtyCaptions();
    }

    /**
     * Returns the associated <code>IlvManagerView</code>.
     * 
     * @return The associated <code>IlvManagerView</code>.
     * @see IlvJMapLegend#setView
     */
    public final IlvManagerView getView() {
        return view;
    }

    /**
     * Rebuilds the contents of the legend.
     */
    public void updateAll() {
        clearCaptions();
        addCaptions();
        repaint();
    }

    /**
     * Sets the layer global visibility mode.
     * 
     * If this property is set to
     * <code>true</code>, toggling the visibility button of a caption also sets the
     * <code>IlvManagerLayer</code> global visibility property of the
     * <code>IlvManagerLayer</code> associated with the caption. Otherwise,
     * toggling the button only changes the <code>IlvManagerView</code> visibility
     * property for the<code>IlvManagerLayer</code>.
     * By default, this property is set to <code>false</code> so that toggling the button
     * changes only the <code>IlvManagerView</code> visibility property for
     * the <code>IlvManagerLayer</code>.
     * 
     * @param layerGlobalVisibilityMode Set to <code>true</code> when toggling
     *                                  a caption should set the global <code>IlvManagerLayer</code>
     *                                  visibility property.
     * @see IlvJMapLegend#isLayerGlobalVisibilityMode
     * @see IlvJMapLegend#setView
     */
    public void setLayerGlobalVisibilityMode(boolean layerGlobalVisibilityMode) {
        this.layerGlobalVisibilityMode = layerGlobalVisibilityMode;
    }

    /**
     * Returns <code>true</code>if toggling a caption button sets the global visibility
     * property of the<code>IlvManagerLayer</code> associated with the caption.
     *
     * @see IlvJMapLegend#setLayerGlobalVisibilityMode
     */
    public boolean isLayerGlobalVisibilityMode() {
        return layerGlobalVisibilityMode;
    }

    /**
     * Associates the specified name with the specified
     * <code>IlvManagerLayer</code>.
     * 
     * If a mapping is already associated with the specified
     * <code>IlvManagerLayer</code>, this updates the mapping.
     * 
     * @param layer The associated <code>IlvManagerLayer</code> instance.
     * @param name The associated name.
     * @see #getLayerName
     */
    public void setLayerName(IlvManagerLayer layer, String name) {
        // A null name removes the mapping, and open captions fall back to the layer's own name.
        // Captions are updated in place without a rebuild.
        if (layerNames.containsKey(layer)) {
            layerNames.remove(layer);
        }
        if (name != null) {
            layerNames.put(layer, name);
        }
        Component[] children = captionPanel.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component child = children[i];
            if (child instanceof _CaptionComponent) {
                if (((_CaptionComponent) child).getLayer() == layer) {
                    ((_CaptionComponent) child).setLegendLabel(name);
                    child.repaint();
                }
            }
        }
    }

    /**
     * Returns the <code>String</code> that was explicitly associated with the
     * <code>IlvManagerLayer</code> by a call to 
     * <code>setLayerName(IlvManagerLayer layer, String name)</code>.
     * <p>
     * If no explicit association has been
     * made between layer  and <code>String</code>, the method  returns
     * <code>null</code>.
     * 
     * @param layer The associated <code>IlvManagerLayer</code> instance.
     * @return String The associated <code>String</code>.
     * @see #setLayerName
     */
    public String getLayerName(IlvManagerLayer layer) {
        if (layerNames.containsKey(layer)) {
            return (String) layerNames.get(layer);
        }
        return null;
    }

    /**
     * Associates a <code>Component</code> with an
     * <code>IlvManagerLayer</code>.
     * 
     * If a mapping is already associated with the specified
     * <code>IlvManagerLayer</code>, this updates the mapping.
     * 
     * @param layer The associated <code>IlvManagerLayer</code> instance.
     * @param representation The new <code>Component</code> instance for the layer.
     * @see #getLayerRepresentation
     */
    public void setLayerRepresentation(IlvManagerLayer layer,
                                       Component representation) {
        if (layerRepresentations.containsKey(layer)) {
            layerRepresentations.remove(layer);
        }
        // A null representation removes the mapping.
        if (representation != null) {
            layerRepresentations.put(layer, representation);
        }
        Component[] children = captionPanel.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component child = children[i];
            if (child instanceof _CaptionComponent) {
                if (((_CaptionComponent) child).getLayer() == layer) {
                    ((_CaptionComponent) child).setRepresentation(representation);
                }
            }
        }
    }

    /**
     * Returns the <code>Component</code> associated with the specified 
     * <code>IlvManagerLayer</code>.
     * <p>
     * You set a <code>Component</code> by calling
     * <code>setLayerRepresentation(IlvManagerLayer layer, Component representation)</code>.
     * 
     * @param layer The associated <code>IlvManagerLayer</code> instance.
     * @return The associated <code>Component</code>, if there is one; <code>null</code> otherwise.
     * @see #setLayerRepresentation
     */
    public Component getLayerRepresentation(IlvManagerLayer layer) {
        if (layerRepresentations.containsKey(layer)) {
            return (Component) layerRepresentations.get(layer);
        }
        return null;
    }

    /**
     * Returns the <code>JLabel</code> of the caption that represents
     * the specified layer, or <code>null</code> if there is no such caption.
     * @param layer The layer.
     * @return Returns the JLabel.
     *
     * @see #createLayerLabel
     */
    public JLabel getLayerLabel(IlvManagerLayer layer) {
        Component[] children = captionPanel.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component child = children[i];
            if (child instanceof _CaptionComponent) {
                if (((_CaptionComponent) child).getLayer() == layer) {
                    return ((_CaptionComponent) child).getCaptionLabel();
                }
            }
        }
        return null;
    }

    /**
     * Creates the label that displays the specified name in a layer caption.
     * 
     * This method is called when
     * the caption for a layer is created. You can override it to give
     * specific features to the label that represents a layer (font, etc.).
     * @param name The specified <code>String</code>.
     * @return The new <code>JLabel</code> display for the <code>String</code>.
     */
    public JLabel createLayerLabel(String name) {
        return new JLabel(name);
    }

    /**
     * Associates a layout manager with a legend for an
     * <code>IlvManagerLayer</code>.
     * 
     * If a mapping is already associated with the specified
     * <code>IlvManagerLayer</code>, this updates the mapping.
     * Captions without a specific layout use a <code>LeftRightLayout</code>.
     * 
     * @param layer The associated <code>IlvManagerLayer</code> instance.
     * @param layoutManager The new layout.
     * @see #getLegendLayout
     */
    public void setLegendLayout(IlvManagerLayer layer, LayoutManager layoutManager) {
        // A null layout removes the mapping. Open captions keep their current layout, and the next
        // rebuild gives them a LeftRightLayout.
        if (layerLegendLayouts.containsKey(layer)) {
            layerLegendLayouts.remove(layer);
        }
        if (layoutManager != null) {
            layerLegendLayouts.put(layer, layoutManager);
        }
        Component[] children = captionPanel.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component child = children[i];
            if (child instanceof _CaptionComponent) {
                if (((_CaptionComponent) child).getLayer() == layer) {
                    ((_CaptionComponent) child).setLegendLayout(layoutManager);
                }
            }
        }
    }

    /**
     * Returns the specific  layout <code>LayoutManager</code> instance associated
     * with this layer or <code>null</code> if no specific layout is
     * associated.
     * <p>
     * You can use the <code>setLegendLayout(IlvManagerLayer layer, LayoutManager layoutManager)</code>
     * method to associate a <code>LayoutManager</code> instance
     * with an <code>IlvManagerLayer</code>.
     * 
     * @param layer The <code>IlvManagerLayer</code>instance.
     * @return The associated <code>LayoutManager</code> instance.
     * @see #setLegendLayout
     */
    public LayoutManager getLegendLayout(IlvManagerLayer layer) {
        if (layerLegendLayouts.containsKey(layer)) {
            return (LayoutManager) layerLegendLayouts.get(layer);
        }
        return null;
    }

    /**
     * Sets the editing facility of the legend.
     * 
     * @param editable If <code>true</code>, the legend captions can be 
     *                 dragged to reorder the layers.
     * @see #isEditable
     */
    public void setEditable(boolean editable) {
        // Mouse handlers are attached only when a caption is built, so changing this needs a full
        // rebuild.
        if (this.editable == editable) {
            return;
        }
        this.editable = editable;
        if (view != null) {
            updateAll();
        }
    }

    /**
     * Returns whether the legend captions can be dragged.
     * 
     * @return <code>true</code> if editable; <code>false</code> otherwise.
     * @see #setEditable
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Sets the <code>String</code> value displayed when a layer is filtered in
     * the view.
     * @param filteredText The filtering label.
     * @see #getFilteredText
     */
    public void setFilteredText(String filteredText) {
        // Applied the next time a caption's visibility is updated; null adds no suffix.
        this.filteredText = filteredText;
    }

    /**
     * Returns the <code>String</code> value displayed when a layer is
     * filtered.
     * 
     * @return String The <code>String</code> value displayed when a layer is
     * filtered.
     * @see #setFilteredText
     */
    public String getFilteredText() {
        return filteredText;
    }

    /**
     * Sets the <code>String</code> value displayed when an unnamed layer is
     * rendered in the legend.
     * 
     * Setting the method to <code>null</code> places an empty caption for
     * the unnamed layer.
     * @param unnamedLayerText The <code>String</code> value displayed.
     * @see #getUnnamedLayerText
     */
    public void setUnnamedLayerText(String unnamedLayerText) {
        // Applied when captions are next labelled; null shows an empty string.
        this.unnamedLayerText = unnamedLayerText;
    }

    /**
     * Returns the String value displayed when an unnamed layer is rendered
     * in the legend.
     * 
     * @return String The String value displayed when an unnamed layer is rendered
     * in the legend.
     * @see #setUnnamedLayerText
     */
    public String getUnnamedLayerText() {
        return unnamedLayerText;
    }

    private void unregisterManager(IlvManager manager) {
        manager.removeManagerLayerListener(layerListener);
    }

    private void registerManager(IlvManager manager) {
        manager.addManagerLayerListener(layerListener);
    }

    private void unregisterView(IlvManagerView view) {
        view.removeManagerChangedListener(managerListener);
        view.removeTransformerListener(transformerListener);
    }

    private void registerView(IlvManagerView view) {
        view.addManagerChangedListener(managerListener);
        view.addTransformerListener(transformerListener);
    }

    /**
     * A caption is dirty when neither a set name nor the layer's own name exists, or when it has
     * no representation. The cast assumes the panel holds only captions.
     */
    private void countDirtyCaptions() {
        dirtyCount = 0;
        Component[] captions = captionPanel.getComponents();
        for (int i = 0; i < captions.length; i++) {
            if (((_CaptionComponent) captions[i]).isDirty()) {
                dirtyCount++;
            }
        }
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        captionPanel = new JPanel();
        captionPanel.setLayout(new StackLayout(2, 0));
        scrollPane = new JScrollPane(captionPanel);
        add(scrollPane, BorderLayout.CENTER);
        layerListener = new ManagerLayerListener() {

            public void layerChanged(ManagerLayerEvent event) {
                updateAll();
            }

            public void layerInserted(ManagerLayerInsertedEvent event) {
                updateAll();
                countDirtyCaptions();
            }

            public void layerMoved(ManagerLayerMovedEvent event) {
                updateAll();
            }

            // The removed layer's settings are dropped so the tables no longer hold it. Only its
            // caption is taken out; the other captions are not rebuilt.
            public void layerRemoved(ManagerLayerRemovedEvent event) {
                IlvManagerLayer layer = event.getLayer();
                if (layerNames.containsKey(layer)) {
                    layerNames.remove(layer);
                }
                if (layerRepresentations.containsKey(layer)) {
                    layerRepresentations.remove(layer);
                }
                if (layerLegendLayouts.containsKey(layer)) {
                    layerLegendLayouts.remove(layer);
                }
                removeStaleCaptions();
                repaint();
            }
        };
        managerListener = new ManagerChangedListener() {

            // The view's own listeners stay; only the layer listener moves to the new manager, and
            // the captions are rebuilt from its layers.
            public void managerChanged(ManagerChangedEvent event) {
                IlvManager oldValue = event.getOldValue();
                if (oldValue != null) {
                    unregisterManager(oldValue);
                }
                IlvManager newValue = event.getNewValue();
                if (newValue != null) {
                    registerManager(newValue);
                }
                clearCaptions();
                addCaptions();
                repaint();
            }
        };
        transformerListener = new TransformerListener() {

            // Visibility filters are evaluated against the view, so each caption's filtered suffix
            // is recomputed when the view's transformer changes. Assumes every child is a caption.
            public void transformerChanged(TransformerChangedEvent event) {
                Component[] captions = captionPanel.getComponents();
                for (int i = 0; i < captions.length; i++) {
                    ((_CaptionComponent) captions[i]).updateVisibility();
                }
            }
        };
    }

    private void clearCaptions() {
        captionPanel.removeAll();
    }

    /**
     * Removes captions whose layer is no longer among the manager's layers, at a cost of captions
     * times layers. Does nothing without a view or manager.
     */
    private void removeStaleCaptions() {
        if ((view == null) || (view.getManager() == null)) {
            return;
        }
        IlvManager manager = view.getManager();
        int layersCount = manager.getLayersCount();
        Component[] captions = captionPanel.getComponents();
        for (int i = 0; i < captions.length; i++) {
            if (captions[i] instanceof _CaptionComponent) {
                IlvManagerLayer captionLayer = ((_CaptionComponent) captions[i])
                    .getLayer();
                boolean found = false;
                for (int j = 0; !found && (j < layersCount); j++) {
                    if (manager.getManagerLayer(j) == captionLayer) {
                        found = true;
                    }
                }
                if (!found) {
                    captionPanel.remove(captions[i]);
                }
            }
        }
        invalidate();
        validate();
    }

    /**
     * Requires a view with a non-null manager. Captions follow the manager's layer order, index 0
     * first; layers carrying the _IlvHiddenLayer property get no caption.
     */
    private void addCaptions() {
        IlvManager manager = view.getManager();
        int layersCount = manager.getLayersCount();
        invalidate();
        for (int i = 0; i < layersCount; i++) {
            IlvManagerLayer layer = manager.getManagerLayer(i);
            if (layer.getProperty("_IlvHiddenLayer") == null) {
                _CaptionComponent caption = new _CaptionComponent(layer, editable);
                captionPanel.add(caption);
            }
        }
        validate();
    }

    /**
     * Identity search; -1 when the layer is not in the manager, which callers treat as a reason to
     * skip.
     */
    private static int indexOfLayer(IlvManager manager, IlvManagerLayer layer) {
        int layersCount = manager.getLayersCount();
        for (int i = 0; i < layersCount; i++) {
            if (manager.getManagerLayer(i) == layer) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One row per layer: a visibility check box, then the label and representation in a content
     * panel. The layer's index is looked up on every use because layers can move.
     */
    private class _CaptionComponent extends JPanel {

        private JCheckBox visibilityBox = new JCheckBox();
        private JPanel contentPanel = new JPanel();
        /**
         * Field initializers run before the constructor body, so the label already holds the
         * unnamed text, or an empty string if that is null, before setLegendLabel replaces it.
         */
        private JLabel captionLabel = createLayerLabel((getUnnamedLayerText() == null) ? ""
                                                       : getUnnamedLayerText());
        private Component representation  = null;
        private IlvManagerLayer layer;
        private boolean dirty;
        private String legendLabel;

        public _CaptionComponent(IlvManagerLayer layer,
                                 boolean editable) {
            this.layer = layer;
            this.setDirty(false);
            setLayout(new BorderLayout());
            setBorder(new BevelBorder(BevelBorder.RAISED));
            if (editable) {
                // Each editable caption gets its own adapter, which holds that caption's drag
                // state.
                _Adapter adapter = new _Adapter();
                this.addMouseListener(adapter);
                this.addMouseMotionListener(adapter);
            }
            add(visibilityBox, BorderLayout.BEFORE_LINE_BEGINS);
            // The initial state is set before the item listener is attached, so building a caption
            // never writes visibility back to the manager.
            visibilityBox.setSelected(isLayerVisible());
            visibilityBox.addItemListener(new CaptionItemListener());
            if (layerLegendLayouts.containsKey(layer)) {
                setLegendLayout((LayoutManager) layerLegendLayouts.get(layer));
            } else {
                setLegendLayout(new LeftRightLayout());
            }
            if (layerNames.containsKey(layer)) {
                setLegendLabel((String) layerNames.get(layer));
            } else {
                // A null label falls back to the layer's own name, and marks the caption dirty
                // when that name is null too.
                setLegendLabel(null);
            }
            // The label is added first, so the representation follows it in the content panel.
            contentPanel.add(captionLabel);
            if (layerRepresentations.containsKey(layer)) {
                setRepresentation((Component) layerRepresentations.get(layer));
            } else {
                setRepresentation(DefaultMapRepresentation
                                   .GetRepresentation(layer));
            }
            add(contentPanel, BorderLayout.CENTER);
            // Adds the filtered suffix at once when a filter hides the layer.
            updateVisibility();
        }

        /**
         * True only when the view's visibility for the layer and the layer's global visibility are
         * both on. False with no view, no manager, or a layer no longer in the manager.
         */
        public boolean isLayerVisible() {
            if (view == null) {
                return false;
            }
            IlvManager manager = view.getManager();
            if (manager == null) {
                return false;
            }
            int index = indexOfLayer(manager, layer);
            if (index == -1) {
                return false;
            }
            return (view.isVisible(index) && layer.isVisible());
        }

        /**
         * The label is the name plus the filtered text when any visibility filter reports the
         * layer hidden in this view. With the name Roads and the default text this gives "Roads
         * (Filtered)". Expects a view; it is only reached while one is set.
         */
        public void updateVisibility() {
            String legend = null;
            if (legendLabel == null) {
                if (getUnnamedLayerText() == null) {
                    legend = "";
                } else {
                    legend = getUnnamedLayerText();
                }
            } else {
                legend = legendLabel;
            }
            IlvManager manager = view.getManager();
            int layerIndex = indexOfLayer(manager, layer);
            // A layer no longer in the manager keeps its current text.
            if (layerIndex == -1) {
                return;
            }
            Enumeration filters = layer.getVisibilityFilters();
            boolean filtered = false;
            // Every filter is consulted, and one that hides the layer is enough.
            while(filters.hasMoreElements()) {
                IlvLayerVisibilityFilter filter =
                    (IlvLayerVisibilityFilter)filters.nextElement();
                if (!filter.isVisible(layer, view)) {
                    filtered = true;
                }
            }
            if(filtered) {
                String text = getFilteredText();
                if(text != null) {
                    legend = legend + text;
                }
            }
            captionLabel.setText(legend);
        }

        JLabel getCaptionLabel() {
            return captionLabel;
        }

        /**
         * Precedence is the given label, then the layer's name, then the unnamed text. The dirty
         * flag can be set here but is never cleared.
         */
        public void setLegendLabel(String legendLabel) {
            if (legendLabel == null) {
                if (layer.getName() != null) {
                    this.legendLabel = layer.getName();
                } else {
                    this.legendLabel = null;
                    setDirty(true);
                }
            } else {
                this.legendLabel = legendLabel;
            }
            if (this.legendLabel != null) {
                captionLabel.setText(this.legendLabel);
            } else {
                captionLabel.setText((getUnnamedLayerText() == null) ? ""
                                     : getUnnamedLayerText());
            }
        }

        public String getLegendLabel() {
            return legendLabel;
        }

        public IlvManagerLayer getLayer() {
            return layer;
        }

        /**
         * A null layout keeps the current one, so removing a layer's layout mapping does not
         * affect captions already built.
         */
        public void setLegendLayout(LayoutManager legendLayout) {
            if (legendLayout == null) {
                return;
            }
            contentPanel.setLayout(legendLayout);
            contentPanel.repaint();
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        public boolean isDirty() {
            return this.dirty;
        }

        /**
         * The component in the content panel is swapped only when it changes. The caption is
         * marked dirty when no representation remains.
         */
        public void setRepresentation(Component representation) {
            if (representation != this.representation) {
                if (this.representation != null) {
                    contentPanel.remove(this.representation);
                }
                this.representation = representation;
                if (representation != null)
                    contentPanel.add(representation);
            }
            if (this.representation == null) {
                setDirty(true);
            }
        }

        public Component getRepresentation() {
            return representation;
        }

        /**
         * Writes the check box state back to the manager. The index is looked up each time because
         * the layer may have moved since the caption was built.
         */
        final class CaptionItemListener implements ItemListener {

            public void itemStateChanged(ItemEvent event) {
                IlvManager manager = null;
                if (view != null) {
                    manager = view.getManager();
                } else {
                    return;
                }
                int index = indexOfLayer(manager, layer);
                if (index == -1) {
                    return;
                }
                boolean visibility = visibilityBox.isSelected();
                // Global mode sets both the view's flag and the layer's own flag, since
                // isLayerVisible needs both. Otherwise only the view's flag changes, and a
                // globally hidden layer stays hidden.
                if (layerGlobalVisibilityMode) {
                    manager.setVisible(view, index, visibility, true);
                    manager.setVisible(index, visibility, true);
                } else {
                    //set the visibility for the IlvManagerView
                    manager.setVisible(view, index, visibility, true);
                }
                // When the view has triple-buffered layers, the buffer is invalidated so the
                // visibility change is redrawn.
                if (view.getTripleBufferedLayerCount() > 0) {
                    view.invalidateTripleBuffer(true);
                }
                // Showing a tiled layer asks its tile controller to update for this view.
                if (visibility) {
                    IlvManagerLayer managerLayer = manager.getManagerLayer(index);
                    if (managerLayer instanceof IlvTiledLayer) {
                        IlvTileController controller = ((IlvTiledLayer) managerLayer)
                            .getTileController();
                        if (controller != null) {
                            controller.updateView(view);
                        }
                    }
                }
                // Refreshes the label, whose filtered suffix may depend on the new visibility.
                updateVisibility();
            }
        }
    }

    /**
     * Lets captions be dragged; an XOR outline follows the mouse and the
     * layers are reordered when the mouse is released over another caption.
     */
    private static final class _Adapter implements MouseListener,
        MouseMotionListener {

        Container container;
        int startY;
        Rectangle dragRect;
        Graphics graphics;
        int grabOffset;
        Component pressedComponent;

        public void mouseClicked(MouseEvent event) {
        }

        public void mouseEntered(MouseEvent event) {
        }

        public void mouseExited(MouseEvent event) {
        }

        public void mouseMoved(MouseEvent event) {
        }

        /**
         * Bounds are in panel coordinates; returns null when the point lies on no child.
         */
        Component findComponentAt(int x, int y) {
            for (int i = 0; i < container.getComponentCount(); i++) {
                Component comp = container.getComponent(i);
                if (comp.getBounds().contains(x, y)) {
                    return comp;
                }
            }
            return null;
        }

        @Override
        public void mousePressed(MouseEvent event) {
            startY = event.getY();
            Component comp = (Component) event.getSource();
            dragRect = comp.getBounds();
            container = comp.getParent();
            graphics = container.getGraphics();
            // In XOR mode, drawing the same rectangle a second time erases it. Each drag step and
            // the release therefore redraw the previous outline once before drawing the new one.
            graphics.setXORMode(Color.black);
            graphics.setColor(container.getBackground());
            graphics.drawRect(dragRect.x, dragRect.y, dragRect.width,
                              dragRect.height);
            // Offset between the press point, in caption coordinates, and the caption's top edge
            // in the panel, so the outline moves by exactly the pointer's travel. Example: a
            // caption at y=40 pressed at local y=10 gives -30; dragging to local y=25 puts the
            // outline at 55, which is 15 pixels lower.
            grabOffset = startY - dragRect.y;
            pressedComponent = comp;
        }

        public void moveLayerAfter(IlvManagerLayer from, IlvManagerLayer to) {
            IlvManager manager = from.getManager();
            int fromIndex = from.getIndex();
            int toIndex = to.getIndex();
            // Adjacent swaps carry the layer at fromIndex up to toIndex and shift each layer in
            // between down by one. Redrawing waits for the single reDraw after the loop.
            for (int i = fromIndex; i < toIndex; i++) {
                manager.swapLayers(i, i + 1, false);
            }
            manager.reDraw();
        }

        public void moveLayerBefore(IlvManagerLayer from, IlvManagerLayer to) {
            IlvManager manager = from.getManager();
            int fromIndex = from.getIndex();
            int toIndex = to.getIndex();
            // Walks downward from toIndex, carrying the layer at toIndex to fromIndex and shifting
            // the layers in between up by one.
            for (int i = toIndex; i > fromIndex; i--) {
                manager.swapLayers(i, i - 1, false);
            }
            manager.reDraw();
        }

        public void mouseReleased(MouseEvent event) {
            graphics.drawRect(dragRect.x, dragRect.y, dragRect.width,
                              dragRect.height);
            int x = event.getX();
            int y = event.getY();
            Component source = (Component) event.getSource();
            Point p = source.getLocation();
            // Event coordinates are relative to the dragged caption. Adding its location converts
            // them into the panel coordinates that the children's bounds use.
            Component c = findComponentAt(x + p.x, y + p.y);
            if (c != null) {
                IlvManagerLayer from = ((_CaptionComponent) pressedComponent)
                    .getLayer();
                IlvManagerLayer to = ((_CaptionComponent) c).getLayer();
                // Dropping a caption on itself leaves the order unchanged.
                if (to == from) {
                    return;
                }
                // The dragged layer always ends at the target's index. Dropping layer 4 on layer 1
                // swaps 4-3, 3-2 and 2-1, which leaves it at 1 and pushes the target to 2.
                // Dropping layer 1 on layer 4 swaps 1-2, 2-3 and 3-4.
                if (to.getIndex() < from.getIndex()) {
                    moveLayerBefore(to, from);
                } else {
                    moveLayerAfter(from, to);
                }
            } else {
                // Dropped outside every caption, so no layer moves. The next press sets a new
                // rectangle.
                dragRect = null;
            }
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            int y = event.getY();
            graphics.drawRect(dragRect.x, dragRect.y, dragRect.width,
                              dragRect.height);
            dragRect.y = y - grabOffset;
            graphics.drawRect(dragRect.x, dragRect.y, dragRect.width,
                              dragRect.height);
        }
    }
}
