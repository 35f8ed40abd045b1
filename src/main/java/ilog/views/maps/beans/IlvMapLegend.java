/*
 * Builds a Swing legend for a map view that mirrors the layers in the layer tree of the view's
 * manager. Each layer that has a style gets a small sample drawing of that style, shown next to a
 * text label. Rows sit in titled category panels keyed by the style's category, and layers whose
 * styles share a legend group share one row. setView hooks the manager's layer tree model and its
 * named property, and refreshModel rebuilds everything; after that, tree, layer-property and style
 * events add, move, update or remove single rows. Four weak maps tie layers to sub items, group
 * names to rows, category names to panels and styles back to their layers, so that each event can
 * find what to change.
 */
package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.ManagerContentChangedEvent;
import ilog.views.event.ManagerContentChangedListener;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.graphic.IlvIcon;
import ilog.views.graphic.IlvMarker;
import ilog.views.graphic.IlvPointArray;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.graphic.IlvMapCompositeLink;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.IlvMapGraphicText;
import ilog.views.maps.graphic.IlvMapLabel;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvLinkStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.raster.datasource.IlvRasterStyle;
import ilog.views.tiling.IlvTiledLayer;
import ilog.views.tiling.TileEvent;
import ilog.views.tiling.TileListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A legend for a map view.
 */
public class IlvMapLegend
    extends JPanel
    implements TreeModelListener
{
    /**
     * Layout manager for the legend Grid layout.
     */
    static class LegendGridLayout extends GridLayout {

        /**
         * Construct a gridlayout with the given rows and columns
         * @param rows the row
         * @param columns the columns
         */
        LegendGridLayout(int rows, int columns) {
            // Rows and columns keep GridLayout's meaning: one may be zero and the other then fixes
            // the grid. The legend and each category use (0,1), which gives a single column.
            super(rows, columns);
        }

        /**
         * Compute the size of the container.
         */
        Dimension computeSize (Container parent) {
            // Returns the extent the layout would reach at the parent's current width, walking the
            // cells the same way layoutContainer does. w and h grow to the far edge of the
            // furthest cell seen.
            int w = 0, h = 0;
            Dimension d = new Dimension();
            synchronized (parent.getTreeLock()) {
                Insets insets = parent.getInsets();
                int ncomponents = parent.getComponentCount();
                int nrows = getRows();
                int ncols = getColumns();
                boolean ltr = parent.getComponentOrientation().isLeftToRight();

                // With no children the result stays 0 by 0.
                if (ncomponents == 0)
                    return d;

                // Derives the missing dimension by rounding up. With (0,1) and 4 children, nrows
                // becomes (4+1-1)/1 = 4 and ncols stays 1. GridLayout rejects both being zero, so
                // the divisor here is never zero.
                if (nrows > 0)
                    ncols = (ncomponents+nrows-1) / nrows;
                else
                    nrows = (ncomponents+ncols-1) / ncols;
                
                // Every column gets an equal share of the inner width after the gaps. For example,
                // width 200, insets 5 and 5 and one column give cw = (200-10-0)/1 = 190.
                int cw = (parent.getWidth() - (insets.left+insets.right) -
                          (ncols-1)*getHgap())/ncols;
                // Rows do not share one height. ch takes each component's preferred height, and
                // the loop step adds it plus the vertical gap, so the next row starts just below
                // the current one. Heights 20, 30 and 25 with vgap 0 and top inset 0 put rows at y
                // = 0, 20 and 50 and give h = 75.
                int ch = 0;
                if (ltr) {
                    for (int c = 0, x = insets.left ; c < ncols ; c++, x += cw + getHgap()) {
                        for (int r = 0, y = insets.top ; r < nrows ; r++, y += ch + getVgap()) {
                            int i = r * ncols + c;
                            // Skips cells past the last component in a partly filled column,
                            // although y still advances by the last height seen.
                            if (i < ncomponents) {
                                ch = parent.getComponent(i).getPreferredSize().height;
                                if (x+cw > w) w = x+cw;
                                if (y+ch > h) h = y+ch;
                            }
                        }
                    }
                }
                else {
                    // Right-to-left orientation fills columns from the right edge leftwards,
                    // starting at the width minus the right inset minus cw.
                    for (int c = 0, x = parent.getWidth() - insets.right - cw ; c < ncols ;
                        c++, x -= cw + getHgap()) {
                        for (int r = 0, y = insets.top ; r < nrows ; r++, y += ch + getVgap()) {
                            int i = r * ncols + c;
                            if (i < ncomponents) {
                                ch = parent.getComponent(i).getPreferredSize().height;
                                if (x+cw > w) w = x+cw;
                                if (y+ch > h) h = y+ch;
                            }
                        }
                    }
                }
            }
            d.width = w;
            d.height = h;
            return d;
        }
        
        /**
         * Places each child at the full column width and at its own preferred height, stacked
         * top-down with the same stepping as computeSize, rather than giving every row
         * GridLayout's equal height. The preferred size of the container still comes from
         * GridLayout, which this class does not override.
         */
        public void layoutContainer(Container parent) {
            synchronized (parent.getTreeLock()) {
                Insets insets = parent.getInsets();
                int ncomponents = parent.getComponentCount();
                int nrows = getRows();
                int ncols = getColumns();
                boolean ltr = parent.getComponentOrientation().isLeftToRight();

                if (ncomponents == 0)
                    return;
                
                if (nrows > 0)
                    ncols = (ncomponents+nrows-1) / nrows;
                else
                    nrows = (ncomponents+ncols-1) / ncols;
                
                int cw = (parent.getWidth() - (insets.left+insets.right) -
                          (ncols-1)*getHgap())/ncols;
                int ch = 0;
                if (ltr) {
                    for (int c = 0, x = insets.left ; c < ncols ; c++, x += cw + getHgap()) {
                        for (int r = 0, y = insets.top ; r < nrows ; r++, y += ch + getVgap()) {
                            int i = r * ncols + c;
                            if (i < ncomponents) {
                                Component comp = parent.getComponent(i);
                                ch = comp.getPreferredSize().height;
                                comp.setBounds(x, y, cw, ch);
                            }
                        }
                    }
                }
                else {
                    // Mirrors the left-to-right pass, with columns placed from the right edge.
                    for (int c = 0, x = parent.getWidth() - insets.right - cw ; c < ncols ;
                        c++, x -= cw + getHgap()) {
                        for (int r = 0, y = insets.top ; r < nrows ; r++, y += ch + getVgap()) {
                            int i = r * ncols + c;
                            if (i < ncomponents) {
                                Component comp = parent.getComponent(i);
                                ch = comp.getPreferredSize().height;
                                comp.setBounds(x, y, cw, ch);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Internal class for a category
     */
    static class Category extends JPanel {

        /**
         * Unnamed panel used as the default category for layers without a category name; its
         * component name stays unset.
         */
        Category() { 
            setBorder(new TitledBorder(""));
            setLayout(new LegendGridLayout(0,1));
        }

        Category(String groupName) { 
            // The component name doubles as the key under which an empty category is removed from
            // the legend's category map.
            this.setName(groupName);
            setBorder(new TitledBorder(groupName));
            setLayout(new LegendGridLayout(0,1));
        }

        /**
         * Builds a named category and nests it in parent when one is given; a null parent leaves
         * it unattached.
         */
        Category(Category parent, String groupName) {
            this(groupName);
            if (parent != null)
                parent.add(this);
        }
    }

    /**
     * Internal class for a Layout of the Internal items.
     */
    static class LegendItemLayout
        implements LayoutManager
    {
        /**
         * Width reserved for the caption column; the label column starts after it plus the gap.
         */
        int labelWidth = 75;
        int gap = 10;

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Preferred width is the caption column plus the label panel's width plus the gap, e.g. 75
         * + 60 + 10 = 145 for a 60-pixel label. The height is the taller of the caption and label
         * panels.
         */
        public Dimension preferredLayoutSize(Container parent) {
            LegendItem legend = (LegendItem) parent;
            Dimension labelDim = legend.labelPanel.getPreferredSize();
            Dimension captionDim = legend.captionPanel.getPreferredSize();
            Dimension size = new Dimension(labelWidth+labelDim.width+gap, Math.max(labelDim.height, captionDim.height));
            return size;
        }

        public Dimension minimumLayoutSize(Container parent) {
            LegendItem legend = (LegendItem) parent;
            Dimension labelDim = legend.labelPanel.getMinimumSize();
            Dimension captionDim = legend.captionPanel.getMinimumSize();
            Dimension size = new Dimension(labelWidth+labelDim.width+gap, Math.max(labelDim.height, captionDim.height));
            return size;
        }

        /**
         * The caption panel gets 75 - 10/2 = 70 pixels at the left, at its preferred height. The
         * label panel starts at 70 + 10 = 80 and is sized from the item's width minus 70 and the
         * item's preferred height.
         */
        public void layoutContainer(Container parent) {
            LegendItem legend = (LegendItem) parent;
            int captionLength = labelWidth - gap/2;
            Dimension captionDim = legend.captionPanel.getPreferredSize();
            legend.captionPanel.setBounds(0,0,captionLength,captionDim.height);
            legend.labelPanel.setBounds(captionLength + gap, 0, legend.getWidth() - captionLength, parent.getPreferredSize().height);
        }
    }

    /**
     * Internal class for an item inside a legend. 
     */
    static class LegendItem
        extends JPanel
    {
        /**
         * captionPanel holds the sample drawings, right-aligned with no gaps. labelPanel holds the
         * text labels, left-aligned with no gaps.
         */
        JPanel captionPanel = new JPanel();
        JPanel labelPanel = new JPanel();
        /**
         * Sub items of this row. Several layers that share a legend group land in one item, each
         * adding one caption and one label.
         */
        ArrayList subItems = new ArrayList();
        
        LegendItem() { 
            FlowLayout flowLayout = new FlowLayout(FlowLayout.TRAILING,0,0);
            captionPanel.setLayout(flowLayout);
            FlowLayout flowLayout2 = new FlowLayout(FlowLayout.LEADING,0,0);
            labelPanel.setLayout(flowLayout2);
            LegendItemLayout l = new LegendItemLayout();
            setLayout(l);
            add(captionPanel);
            add(labelPanel);
        }

        boolean containsSubItem(LegendSubItem subItem) {
            return subItems.contains(subItem);
        }

        /**
         * removeLayerItem uses this to detach a row from its category once its last sub item is
         * gone.
         */
        boolean isEmpty() {
            return subItems.size() == 0;
        }

        /**
         * Appends the caption and label to the item's two panels, skipping null parts, and records
         * this item as the owner. addLayerItem checks containsSubItem first, so the same sub item
         * is not added twice.
         */
        void addSubItem(LegendSubItem subItem) {
            if (subItem.caption != null)
                captionPanel.add(subItem.caption);
            if (subItem.label != null)
                labelPanel.add(subItem.label);
            subItems.add(subItem);
            subItem.owner = this;
        }

        /**
         * Undoes addSubItem and clears the owner, so getOwner returns null afterwards.
         */
        void removeSubItem(LegendSubItem subItem) {
            if (subItem.caption != null)
                captionPanel.remove(subItem.caption);
            if (subItem.label != null)
                labelPanel.remove(subItem.label);
            subItems.remove(subItem);
            subItem.owner = null;
        }
    }

    /**
     * Internal class for a Sub Item. 
     */
    class LegendSubItem
    {
        /**
         * caption and label are the components shown in the owner's two panels. owner is set and
         * cleared only by LegendItem.addSubItem and removeSubItem.
         */
        Component caption;
        Component label;
        LegendItem owner;

        /**
         * Starts without an owner; nothing is shown until a LegendItem adds this sub item.
         */
        LegendSubItem(Component caption, Component label) {
            this.caption = caption;
            this.label = label;
        }


        LegendItem getOwner() {
            return owner;
        }

        /**
         * Swaps in the new components at the same positions, so the order of rows in each panel is
         * kept. Where a part was null, the new one is appended to the owner's panel, which needs
         * an owner to be set. The fields are updated last so that later swaps find the current
         * components.
         */
        void setComponents(JLabel newLabel, Component newCaption) {
            if (label != null)
                replaceComponent(label, newLabel);
            else
                owner.labelPanel.add(newLabel);
            if (caption != null)
                replaceComponent(caption, newCaption);
            else
                owner.captionPanel.add(newCaption);
            label = newLabel;
            caption = newCaption;
        }
    }


    /**
     * Builds the sample component for a layer. Returning null means the layer gets no legend
     * entry.
     */
    interface CaptionFactory {
        /**
         * Construct a representation of the given layer.
         * @param layer the layer.
         */
        public Component getCaption(IlvMapLayer layer);
    }

    ///////////////////////////////////////////////////////////////////////////
    private IlvManagerView view;
    /**
     * Shared panel for layers whose style is null or names no category; getContainer or
     * getCategory creates it on first need.
     */
    private Category defaultCategory;
    private CaptionFactory captionFactory;

    /**
     * layerItems maps a layer to its sub item, groupItems a legend group name to the shared row,
     * categories a category name to its panel, and styleLayers a style to a weak reference to the
     * layer using it. Being WeakHashMaps, entries can drop out once their key is no longer
     * strongly reachable.
     */
    private WeakHashMap layerItems = new WeakHashMap();
    private WeakHashMap groupItems = new WeakHashMap();
    private WeakHashMap categories = new WeakHashMap();
    private WeakHashMap styleLayers = new WeakHashMap();
    /**
     * When false, layers with a raster style are left out; setDoRasters rebuilds the legend
     * whenever this changes.
     */
    boolean doRasters = false;

    /**
     * Reacts to three layer property names and ignores all others.
     */
    PropertyChangeListener layerPropertyListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
                String propertyName = ev.getPropertyName();
                IlvMapLayer layer = (IlvMapLayer)ev.getSource();
                // On a style swap, the style listener and the styleLayers entry move from the old
                // style to the new one before the row is rebuilt, so later style edits resolve to
                // this layer.
                if (propertyName.equals("_IlvLayerStylePropertyName")) {
                    // Update the style listeners
                    IlvMapStyle oldStyle = (IlvMapStyle) ev.getOldValue();
                    if (oldStyle != null) {
                        oldStyle.removeStyleListener(styleListener);
                        getStyleLayers().remove(oldStyle);
                    }
                    IlvMapStyle newStyle = (IlvMapStyle) ev.getNewValue();
                    if (newStyle != null) {
                        newStyle.addWeakStyleListener(styleListener);
                        getStyleLayers().put(newStyle, new WeakReference(layer));
                    }
                    updateLayer(layer);
                } else if (propertyName.equals("_IlvLayerNamePropertyname")) {                    
                    updateLayer(layer);
                } else if (propertyName.equals("_IlvLayerManagerLayer")) {                    
                    updateLayer(layer);
                }
            }
        };

    /**
     * Maps the changed style back to its layer through styleLayers. If there is no entry, or the
     * layer has been collected, the event is dropped.
     */
    StyleListener styleListener = new StyleListener() {
            public void styleChanged(StyleEvent e) {
                Object source = e.getSource();
                String att = e.getAttribute();
                WeakReference ref = (WeakReference) getStyleLayers().get(source);
                IlvMapLayer layer = null;
                if (ref != null) {
                    layer = (IlvMapLayer) ref.get();
                }
                if (layer == null) return;
                // A category change moves the row. The old container is looked up first;
                // getCategory falls back to the default panel for unknown names. The item is then
                // removed and re-added under the new category, and the old container leaves the
                // legend and the category map once it is empty.
                if ("category".equals(att)) {
                    // update cats...
                    String oldCat = (String) e.getOldValue();
                    Container category = getCategory(oldCat);
                    removeLayerItem(layer);
                    addLayerItem(layer);
                    if (category.getComponentCount() == 0) {
                        category.getParent().remove(category);
                        getCategories().remove(category.getName());
                    }
                    revalidate();
                } else if ("legendGroup".equals(att)) {
                    // Update the group
                    String oldGroup = (String) e.getOldValue();
                    Container category = getCategory(oldGroup);
                    removeLayerItem(layer);
                    addLayerItem(layer);
                    if (category.getComponentCount() == 0) {
                        category.getParent().remove(category);
                        getCategories().remove(category.getName());
                    }
                    revalidate();
                } else {
                    updateLayer(layer); // Just update contents
                }
            } 
        };

    /**
     * Watches the manager's layer tree property. A replaced tree model is unhooked and cleared,
     * and the new one is hooked and rebuilt.
     */
    NamedPropertyListener treePropertyListener = new NamedPropertyListener()
    {
        public void propertyChanged(NamedPropertyEvent e) {
            if ("__IlvMapLayerTreeProperty".equals(e.getPropertyName())) {
                IlvMapLayerTreeProperty oldProperty = (IlvMapLayerTreeProperty) e.getOldValue();
                if (oldProperty != null) {
                    IlvMapLayerTreeModel model = oldProperty.getMapLayerTreeModel();
                    if (model != null) {
                        ((DefaultTreeModel)model).removeTreeModelListener(IlvMapLegend.this);
                        removeModelLayers(model);
                    }
                }
                IlvMapLayerTreeProperty property = (IlvMapLayerTreeProperty) e.getNewValue();
                if (property != null) {
                    IlvMapLayerTreeModel model = property.getMapLayerTreeModel();
                    if (model != null) {
                        ((DefaultTreeModel)model).addTreeModelListener(IlvMapLegend.this);
                        refreshModel(model);
                    }
                }
            }
        }
    };

    WeakHashMap getCategories() {
        return categories;
    }

    WeakHashMap getStyleLayers() {
        return styleLayers;
    }

    /**
     * Construct an empty legend. 
     */
    public IlvMapLegend() {
        // Stacks category panels in one column using the variable-height grid.
        setLayout(new LegendGridLayout(0,1));
    }

    /**
     * Set the view for this legend. The view will be associated with this legend.
     */
    public void setView(IlvManagerView view) {
        // Listeners are rewired only when the manager changes; switching between views of the same
        // manager just stores the view. The new manager's tree model is hooked before refreshModel
        // fills the legend, so nodes inserted later arrive through treeNodesInserted.
        IlvManager oldManager = null;
        IlvManager newManager = null;
        if (this.view != null) oldManager = this.view.getManager();
        this.view = view;
        if (this.view != null) newManager = this.view.getManager();
        if (oldManager != newManager) {
            if (oldManager != null) {
                ((DefaultTreeModel)IlvMapLayerTreeProperty.GetMapLayerTreeModel(oldManager)).removeTreeModelListener(this);
                oldManager.removeNamedPropertyListener(treePropertyListener);
            }
            if (newManager != null) {
                IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(newManager);
                ((DefaultTreeModel)model).addTreeModelListener(this);
                newManager.addNamedPropertyListener(treePropertyListener);
                refreshModel(model);
            }
        }
    }

    /**
     * Removes the row of every layer found in the model and drops categories that become empty,
     * then clears all four maps. The default category panel stays in place. Because groupItems is
     * cleared, later adds build fresh group rows.
     */
    void removeModelLayers(IlvMapLayerTreeModel model) {
        for(Enumeration enumr = model.getEnumeration(); enumr.hasMoreElements(); ) {
            IlvMapLayerTreeNode node = (IlvMapLayerTreeNode) enumr.nextElement();
            Object obj = node.getUserObject();
            if (obj instanceof IlvMapLayer) {
                IlvMapLayer layer = (IlvMapLayer) obj;
                Container category = getContainer(layer, false);
                removeLayerItem(layer);
                IlvMapStyle style = layer.getStyle();
                if (style != null) {
                    styleLayers.remove(style);
                }
                if (category != null) {
                    if (category.getComponentCount() == 0) {
                        category.getParent().remove(category);
                        categories.remove(category.getName());
                    }
                }
            }
        }
        layerItems.clear();
        groupItems.clear();
        categories.clear();
        styleLayers.clear();
    }

    /**
     * For a layer node, registers its style in styleLayers with a weak style listener, listens to
     * the layer's properties and adds its row. It then recurses into all children; nodes without a
     * layer are only walked.
     */
    void addNodeLayers(DefaultMutableTreeNode node) {
        Object obj = node.getUserObject();
        if (obj instanceof IlvMapLayer) {
            IlvMapLayer layer = (IlvMapLayer) obj;
            IlvMapStyle style = layer.getStyle();
            if (style != null) {
                getStyleLayers().put(style, new WeakReference(layer));
                style.addWeakStyleListener(styleListener);
            }
            layer.addPropertyChangeListener(layerPropertyListener);
            addLayerItem(layer);
        }
        for(int i = 0; i<node.getChildCount(); i++)
            addNodeLayers((DefaultMutableTreeNode) node.getChildAt(i));
    }

    /**
     * Clears first so a rebuild leaves no stale rows, then adds the layers below the root; the
     * root's own user object is not inspected.
     */
    void refreshModel(IlvMapLayerTreeModel model) {
        removeModelLayers(model);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((DefaultTreeModel)model).getRoot();
        for(int i = 0; i<root.getChildCount(); i++)
            addNodeLayers((DefaultMutableTreeNode) root.getChildAt(i));
    }

    /**
     * Rebuilds from the current view's manager; without a view it does nothing.
     */
    void refreshLegend() {
        IlvManagerView view = getView();
        if (view == null) return; 
        IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(view.getManager());
        refreshModel(model);
    }
    
    /**
     * Get the view used in this legend. A map view is associated with its legend. 
     */
    public IlvManagerView getView() {
        return view;
    }

    /**
     * Thin hooks that nest a new category in another and add a row to a category.
     */
    Category createCategory(Category category, String groupName) {
        return new Category(category, groupName);
    }

    void addItem(Category category, LegendItem item) {
        category.add(item);
    }

    /**
     * Implementation of the TreeModelListener class.
     */
    public void treeNodesChanged(TreeModelEvent e) {
    }
        
    /**
     * Registers each inserted layer node the way addNodeLayers does, but only for the inserted
     * nodes themselves; their children are not walked here. Null entries are skipped.
     */
    public void treeNodesInserted(TreeModelEvent e) {
        Object children[] = e.getChildren();
        for(int i=0; i<children.length; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)children[i];
            if (node != null) {
                Object obj = node.getUserObject();
                if (obj instanceof IlvMapLayer) {
                    IlvMapLayer layer = (IlvMapLayer) obj;
                    IlvMapStyle style = layer.getStyle();
                    if (style != null) {
                        getStyleLayers().put(style, new WeakReference(layer));
                        style.addWeakStyleListener(styleListener);
                    }
                    layer.addPropertyChangeListener(layerPropertyListener);
                    addLayerItem(layer);
                }
            }
        }
    }

    /**
     * Fetches the layer's container before its rows are removed, so that an emptied category can
     * then be dropped from the legend and the category map. removeNodeLayers also covers the
     * node's descendants.
     */
    public void treeNodesRemoved(TreeModelEvent e) {
        Object children[] = e.getChildren();
        for(int i=0; i < children.length; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)children[i];
            Object obj = node.getUserObject();
            if (obj instanceof IlvMapLayer) {
                IlvMapLayer layer = (IlvMapLayer) obj;
                Container category = getContainer(layer, false);
                // Update the items
                removeNodeLayers(node);
                if (category != null) {
                    if (category.getComponentCount() == 0) {
                        category.getParent().remove(category);
                        categories.remove(category.getName());
                    }
                }
            }
        }
        revalidate();
    }

    public void treeStructureChanged(TreeModelEvent e) {
    }

    /**
     * Removes the row and both listeners for a layer node, then recurses into its children.
     * styleLayers entries are left to the weak map.
     */
    void removeNodeLayers(DefaultMutableTreeNode node) {
        Object obj = node.getUserObject();
        if (obj instanceof IlvMapLayer) {
            IlvMapLayer layer = (IlvMapLayer) obj;
            removeLayerItem(layer);
            layer.removePropertyChangeListener(layerPropertyListener);
            IlvMapStyle style = layer.getStyle();
            if (style != null) {
                style.removeStyleListener(styleListener);
            }                    
        }
        for(int i = 0; i<node.getChildCount(); i++)
            removeNodeLayers((DefaultMutableTreeNode) node.getChildAt(i));        
    }

    /**
     * Remove the graphic representation of the given layer in the view.
     */
       
    void removeLayerItem(IlvMapLayer layer) {
        // Looks up without creating, so unknown layers are ignored. A row leaves its category only
        // when its last sub item is gone, so a shared group row stays while other layers remain in
        // it.
        LegendSubItem subItem = getLayerItem(layer, false);
        if (subItem != null) {
            layerItems.remove(layer);
            LegendItem mainItem = subItem.getOwner();
            if (mainItem != null) {
                mainItem.removeSubItem(subItem);
                if (mainItem.isEmpty())
                    mainItem.getParent().remove(mainItem);
            }
        }
    }

    /**
     * A layer counts as raster only when its style is an IlvRasterStyle. A null layer or null
     * style gives false.
     */
    static boolean isRasterLayer(IlvMapLayer layer) {
        if (layer == null) return false;
        IlvMapStyle style = layer.getStyle();
        if (style instanceof IlvRasterStyle)
            return true;
        return false;
    }

    /**
     * Add a sub item to the legend.
     */
    void addLayerItem(IlvMapLayer layer) {
        // Skips raster layers unless rasters are enabled. A layer whose caption factory returns
        // null gets no sub item and so no row. With the default factory, a non-null sub item
        // implies a non-null style, which getLegendItem relies on.
        if (!isDoRasters() && isRasterLayer(layer))
            return;
        LegendSubItem subItem = getLayerItem(layer, true);
        if (subItem != null) {
            Container category = getContainer(layer, true);
            LegendItem mainItem = getLegendItem(layer);
            // A shared group row is added to its category only the first time; later layers of the
            // group reuse it.
            if (mainItem.getParent() == null)
                category.add(mainItem);
            if (!mainItem.containsSubItem(subItem))
                mainItem.addSubItem(subItem);
            // The sub item is registered here, not in getLayerItem.
            layerItems.put(layer, subItem);
        }
    }

    LegendItem getLegendItem(IlvMapLayer layer) {
        // Layers with the same legend group share one row taken from groupItems; a null group
        // gives each layer a row of its own.
        String groupName = layer.getStyle().getLegendGroup();
        if (groupName != null) {
            LegendItem mainItem = (LegendItem)groupItems.get(groupName);
            if (mainItem == null) {
                mainItem = new LegendItem();
                groupItems.put(groupName, mainItem);
            }
            return mainItem;
        } else {
            return new LegendItem();
        }
    }

    /**
     * Update the graphic representation of the given layer in the view.
     */
    void updateLayer(IlvMapLayer layer) {
        // Unknown layers are added. Known ones get a fresh caption and label swapped in place, so
        // style or name edits show without moving the row. If the factory returns no caption, the
        // old components stay.
        LegendSubItem subItem = (LegendSubItem)layerItems.get(layer);
        if (subItem == null) addLayerItem(layer);
        else {
            Component caption = getCaptionFactory().getCaption(layer);
            if (caption != null) {
                String description = getDescription(layer);
            
                JLabel label = new JLabel(description);
                subItem.setComponents(label, caption);
            }
        }
        revalidate();
    }

    /**
     * Returns a description for the given layer.
     * By default, this method returns the value obtained by calling <code>getName()</code> on the layer.
     * You can override it to provide a different description for the layer.
     */
    public String getDescription(IlvMapLayer layer) {
        return layer.getName();
    }

    /**
     * Get the category associated with the group name. 
     */
    Container getCategory(String groupName) {
        // Looks up a named category without creating one. Unknown or null names fall back to the
        // default panel, which is attached to the legend again if it was removed.
        Container category = (Container)categories.get(groupName);
        if (category == null) {
            if (defaultCategory == null) 
                defaultCategory = new Category();
            category = defaultCategory;
            if (category.getParent() == null)
                add(category);
        }
        return category;
    }

    String getCategoryName(IlvMapStyle style) {
        // Category key for a style; every grouping by category in this class goes through this
        // method.
        return style.getCategory(); 
    }
    
    /**
     * Get the category container for the given layer.
     */
    Container getContainer(IlvMapLayer layer, boolean createCat) {
        // With createCat true, an unknown category name creates, attaches and registers a titled
        // panel; with false it returns null for an unknown name. A null style or null category
        // name gives the default panel in either mode, created and attached if needed.
        IlvMapStyle style = layer.getStyle();
        if (style != null) {
            String groupName = getCategoryName(style);
            if (groupName != null) {
                Container category = (Container)categories.get(groupName);
                if (category == null && createCat) {
                    category = new Category(groupName);
                    add(category);
                    categories.put(groupName, category);
                }
                return category;
            }
        }
        if (defaultCategory == null) {
            defaultCategory = new Category();
        }
        if (defaultCategory.getParent() == null) 
            add(defaultCategory);
        return defaultCategory;
    }

    /**
     * Get a sub item for the given layer
     */
    LegendSubItem getLayerItem(IlvMapLayer layer, boolean createItem) {
        // Returns the cached sub item when the layer already has one. Otherwise, with createItem
        // set, it builds a caption and a label from getDescription; a null caption yields null.
        // The new sub item is not cached here.
        Object item = layerItems.get(layer);
        if (item != null) return (LegendSubItem)item;

        if (createItem) {
            Component caption = getCaptionFactory().getCaption(layer);
            if (caption != null) {            
                String description = getDescription(layer);
                JLabel label = new JLabel(description);
                return new LegendSubItem(caption, label);
            }
        }
        return null;
    }

    CaptionFactory getCaptionFactory() {
        // The default factory is created on first use.
        if (captionFactory == null)
            captionFactory = new DefaultCaptionFactory();
        return captionFactory;
    }

    private String describe(Component c) {
        // Builds "<simple class name> <hashCode> <name>" for the error message; a JLabel named x
        // gives "JLabel", its hash code, then "x".
        String cName = c.getClass().getName();
        cName = cName.substring(cName.lastIndexOf('.')+1);
        cName += " "+c.hashCode();
        cName += " "+c.getName();
        return cName;
    }

    void replaceComponent(Component original, Component replacement) {
        // A component with no parent cannot be replaced in place, so a stack trace is printed and
        // nothing changes.
        if (original.getParent() == null) {
            new IllegalArgumentException("Null Parent for "+describe(original)).printStackTrace();
            return;
        }
        Container parent = original.getParent();
        // The replacement goes in at the index the original held, keeping the order of captions
        // and labels in their panels.
        int pos=0;
        for(; pos<parent.getComponentCount(); pos++) {
            if (parent.getComponent(pos) == original) break;
        }
        parent.remove(original);
        parent.add(replacement, pos);
    }

    /**
     * Returns the boolean that indicates if rasters are part of the legend.
     * @return <code>true</code> if the raster are considered elements that
     * must be part of the legend, <code>false</code> otherwise.
     */
    public boolean isDoRasters() {
        return doRasters;
    }

    /**
     * Enables or disables the use of raster layers in the legend.
     * <p>
     * Set this parameter to <code>true</code> if you want your raster layers 
     * to be part of the view legend, to <code>false</code> otherwise.
     * <p>
     * By default, this parameter is set to <code>false</code>.
     *
     * @param doRasters indicates if rasters are part of the legend.
     */
    public void setDoRasters(boolean doRasters) {
        // Only a real change triggers a full rebuild through refreshLegend.
        if (this.doRasters == doRasters)
            return;
        this.doRasters = doRasters;
        refreshLegend();
    }

    /**
     * The class use to contruct the caption bean from the Style.
     */
    class DefaultCaptionFactory implements CaptionFactory {
        /**
         * Construct a representation of the given layer.
         * @param layer the layer.
         */
        public Component getCaption(IlvMapLayer layer) {
            // Picks a sample by the style's type. The first matching check wins, so the order of
            // checks decides the caption for a style that matches several types. A null layer, a
            // null style or any other style type gives null, which leaves the layer out.
            if (layer == null) return null;
            IlvMapStyle style = layer.getStyle();
            if (style == null)
                return null;
            if (style instanceof IlvGraphicPathStyle)
                return new GraphicPathCaption(style);
            else if (style instanceof IlvGeneralPathStyle)
                return new GeneralPathCaption(style);
            else if (style instanceof IlvPolylineStyle)
                return new PolylineCaption(style);
            else if (style instanceof IlvMapTextStyle)
                return new TextCaption(style);
            else if (style instanceof IlvPointStyle)
                return new PointCaption(style, layer);
            else if (style instanceof IlvLinkStyle)
                return new LinkCaption(style);
            else if (style instanceof IlvRasterStyle)
                return new RasterCaption(layer);
            return null;
        }
    }
    
    /**
     * Fixed 20 by 15 sample drawn with an identity transformer. paint needs graphic, and each
     * subclass constructor sets it.
     */
    class RepresentationComponent extends JComponent {
        IlvTransformer transformer = new IlvTransformer();
        static final int WIDTH=20;
        static final int HEIGHT=15;
        IlvGraphic graphic = null;

        public final Dimension getPreferredSize() {
            return new Dimension(WIDTH, HEIGHT);
        }

        public final Dimension getMinimumSize() {
            return new Dimension(WIDTH, HEIGHT);
        }

        public void paint(Graphics g) {
            super.paint(g);
            graphic.draw(g, transformer);
        }
    }

    /**
     * One-shot listener that rebuilds a layer's row once the layer's contents are ready. It
     * removes itself on the first matching event, then calls updateLayer.
     */
    class RedoCaptionListener implements PropertyChangeListener, ManagerContentChangedListener {
        final IlvMapLayer layer;
        
        RedoCaptionListener(IlvMapLayer layer) {
            this.layer = layer;
        }

        public void contentsChanged(ManagerContentChangedEvent e) {
            // Only content events of type 1 trigger the rebuild; other events are ignored and the
            // listener stays registered.
            if (e.getType() == 1) {
                getView().getManager().removeManagerContentChangedListener(this);
                updateLayer(layer); // this will replace the graphic with a new one                    
            }
        }
        
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("_IlvLayerManagerLayer")) {
                layer.removePropertyChangeListener(this);
                updateLayer(layer); // this will replace the graphic with a new one                    
            }
        }
    }

    /**
     * Class for Raster caption.
     */
    class RasterCaption extends RepresentationComponent {
        IlvMapLayer layer;
        /**
         * Rebuilds once a tile event of type 7 arrives, then stops listening to the tile
         * controller.
         */
        TileListener tileListener = new TileListener() {
                public void tileChanged(TileEvent e) {
                    if (e.getType() == 7) {
                        updateLayer(layer); // this will replace the graphic with a new one
                        ((IlvTiledLayer)layer.getManagerLayer()).getTileController().removeTileListener(tileListener);
                    }
                }
            };

        RasterCaption(IlvMapLayer l) {
            super();
            layer = l;
            // With rasters enabled, the sample is redrawn once contents arrive. Tiled layers are
            // watched through their tile controller, other attached layers through the manager's
            // content events, and layers not yet in a manager until their manager layer is set.
            IlvManagerLayer mapLayer = layer.getManagerLayer();
            if (doRasters) {
                RedoCaptionListener listener = new RedoCaptionListener(layer);
                if (mapLayer instanceof IlvTiledLayer)
                    ((IlvTiledLayer)mapLayer).getTileController().addTileListener(tileListener);
                else if (mapLayer != null) {
                    getView().getManager().addManagerContentChangedListener(listener);
                }
                else {
                    if (!layer.hasPropertyListener(listener)) {
                        layer.addPropertyChangeListener(listener);
                    }
                }
            }
            // Draw the raster layer into a small image
            BufferedImage bimg = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            // Fills the image with the view background so that uncovered pixels match the view;
            // getView must be non-null here.
            Graphics2D g = (Graphics2D) bimg.getGraphics();
            g.setColor(getView().getBackground());
            g.fillRect(0,0,WIDTH,HEIGHT);

            // Scales the layer's bounding box into the 20 by 15 image, and the manager prints that
            // area through the transformer. Without a manager layer the image stays plain
            // background.
            IlvRect rasterBounds = new IlvRect(0, 0, WIDTH, HEIGHT);
            if (mapLayer != null) {
                IlvRect rasterBBox = mapLayer.computeBBox(null);
                IlvTransformer t = IlvTransformer.computeTransformer(rasterBBox, rasterBounds, null);

                getView().getManager().print(g, rasterBBox, getView(), t, false);
            }
            // The image becomes an icon graphic covering the whole component.
            graphic = new IlvIcon((Image) bimg, rasterBounds);
        }
    }    

    /**
     * Class for marker caption
     */
    class PointCaption extends RepresentationComponent {
        PointCaption(IlvMapStyle style, IlvMapLayer layer) {
            super();
            // Centre point (10, 7), from integer division of 20/2 and 15/2.
            IlvPoint point = new IlvPoint(WIDTH/2, HEIGHT/2);
            IlvMapMarker marker = null;
            IlvMapDataSource ds = null;
            IlvMapLayer l = layer;
            // Walks up the parent layers until one has a data source.
            while (ds == null && l != null) {
                ds = l.getDataSource();
                l = l.getParent();
            }
            // For that one data source class, the marker is built by reflection from the first
            // object of the manager layer, through a constructor that takes an object of the
            // marker class itself; any failure leaves marker null. An empty layer waits for
            // content changes, and a layer not yet in a manager waits for its manager layer, each
            // through a one-shot RedoCaptionListener.
            if (ds != null && ds.getClass().getName().equals("ilog.views.maps.defense.format.s57.IlvS57DataSource")) {
                IlvManagerLayer mapLayer = layer.getManagerLayer();
                RedoCaptionListener listener = new RedoCaptionListener(layer);
                if (mapLayer != null) {
                    if (mapLayer.getCardinal() != 0) {
                        try {
                            String className = "ilog.views.maps.defense.format.s57.internal.S52Marker";
                            Class clazz = Class.forName(className);
                            Constructor cons = clazz.getConstructor(new Class[] { clazz });
                            marker = (IlvMapMarker) cons.newInstance(new Object[] { mapLayer.getObject(0) });
                            ((IlvMarker) marker).setPoint(point);
                        } catch (Exception e) {
                            // Ignore
                        }
                    } else {
                        getView().getManager().addManagerContentChangedListener(listener);
                    }
                } else {
                    if (!layer.hasPropertyListener(listener)) {
                        layer.addPropertyChangeListener(listener);
                    }
                }
            }
            // Falls back to a plain marker at the centre, styled like every other marker.
            if (marker == null)
                marker = new IlvMapMarker(point);
            marker.setStyle(style);
            graphic = marker;
        }
    }
    
    /**
     * Class for Text legend
     */
    class TextCaption extends RepresentationComponent {
        TextCaption(IlvMapStyle style) {
            super();
            // Text box is (0, 3, 20, 7), from 15/4 = 3 and 15/2 = 7; the sample text is read as a
            // resource string.
            IlvRect bounds = new IlvRect(0, HEIGHT/4, WIDTH, HEIGHT/2);
            IlvMapGraphicText label = new IlvMapGraphicText(bounds, IlvMapUtil.getString(getClass(),"IlvMapLegend.SampleText"));
            label.setAntialiasing(true);
            label.setStyle(style);
            // Scales the label's box into those bounds, so text of any length fits the sample.
            IlvTransformer t = IlvTransformer.computeTransformer(((IlvMapLabel) label).getLabelBBox(null), bounds, null);
            ((IlvMapLabel) label).applyTransform(t);
            graphic = label;
        }

        @Override
        public void paint(Graphics g) {
            // Antialiasing is switched on for drawing and explicitly set to off afterwards.
            if (g instanceof Graphics2D) {
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                                  RenderingHints.VALUE_ANTIALIAS_ON);
            }
            super.paint(g);
            ((IlvMapGraphicText)graphic).draw(g, transformer);
            if (g instanceof Graphics2D) {
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                                  RenderingHints.VALUE_ANTIALIAS_OFF);
            }
        }
    }

    /**
     * Class for polygon caption.
     */
    class GeneralPathCaption extends RepresentationComponent {
        GeneralPathCaption(IlvMapStyle style) {
            super();
            // Closed rectangle from (0,0) to (19,14), which keeps the outline inside the
            // component's 20 by 15 bounds.
            GeneralPath path = new GeneralPath();
            path.moveTo(0,0);
            path.lineTo(WIDTH-1,0);
            path.lineTo(WIDTH-1,HEIGHT-1);
            path.lineTo(0,HEIGHT-1);
            path.closePath();
            IlvMapGeneralPath s = new IlvMapGeneralPath(path);
            s.setStyle(style);
            graphic = s;
        }
    }

    /**
     * Class for polygon caption .
     */
    class GraphicPathCaption extends RepresentationComponent {
        GraphicPathCaption(IlvMapStyle style) {
            super();
            IlvPointArray pa[] = new IlvPointArray[1];
            // The same rectangle as a point ring, closed by repeating the first point.
            pa[0] = new IlvPointArray(new IlvPoint[] { new IlvPoint(0,0),
                                                       new IlvPoint(WIDTH-1,0),
                                                       new IlvPoint(WIDTH-1,HEIGHT-1),
                                                       new IlvPoint(0,HEIGHT-1),
                                                       new IlvPoint(0,0)}, false);
            IlvMapGraphicPath s = new IlvMapGraphicPath(pa, false);
            s.setStyle(style);
            graphic = s;
        }
    }

    /**
     * Class for link caption .
     */
    class LinkCaption extends RepresentationComponent {
        LinkCaption(IlvMapStyle style) {
            super();
            // Horizontal link from (0,7) to (20,7), between markers at its two ends.
            IlvPoint points[] = new IlvPoint[] {new IlvPoint(0, HEIGHT/2),
                                                new IlvPoint(WIDTH, HEIGHT/2)};
            IlvMapMarker from = new IlvMapMarker(points[0]);
            IlvMapMarker to = new IlvMapMarker(points[1]);
            IlvMapCompositeLink s = new IlvMapCompositeLink(from, to, false, points);
            s.setStyle(style);
            graphic = s;
        }
    }

    /**
     * Class for polyline caption .
     */
    class PolylineCaption extends RepresentationComponent {
        PolylineCaption(IlvMapStyle style) {
            super();
            // Horizontal line across the component at y = 7.
            IlvPoint points[] = new IlvPoint[] {new IlvPoint(0, HEIGHT/2),
                                                new IlvPoint(WIDTH, HEIGHT/2)};
            IlvMapPolyline s = new IlvMapPolyline(points);
            s.setStyle(style);
            graphic = s;
        }
    }
}
