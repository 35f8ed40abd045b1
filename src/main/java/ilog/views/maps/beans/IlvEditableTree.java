/*
 * Makes a JTree of map layers. A mouse press on the check box of a layer node toggles it, and a
 * press elsewhere on a row starts a drag that the release on another row turns into a drop.
 * Renaming starts only from non-mouse triggers such as F2. The renderer, the editor and toggle all
 * call syncChecked, so that while the tree shows its manager's own layer tree model the check
 * boxes follow the style's visibleInView flag. Listeners receive TreeEditionEvents through
 * fireEdition: type 1 proposes a drop, type 2 performs it only when every listener accepted type
 * 1, and type 3 reports a toggle.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree of map layers the user can edit: each layer node has a check box, nodes can be dragged
 * onto other nodes, and a layer can be renamed in place (F2). Edits are reported to
 * {@link TreeEditionListener}s; a drop is first asked (type 1) and done (type 2) only when every
 * listener accepts it.
 */
public class IlvEditableTree extends JTree {

    private final EventListenerList editionListeners = new EventListenerList();
    private IlvManager manager;
    private boolean allowDrag = true;
    private boolean allowDelete = true;
    private boolean allowRename = true;
    /**
     * A single check box shared by the renderer and by the hit test, which uses its preferred
     * width as the width of the clickable strip.
     */
    private final JCheckBox rendererBox = new JCheckBox();
    /**
     * The row pressed when a drag may start; every press and every release clears it.
     */
    private TreePath dragPath;

    public IlvEditableTree() {
        // The tree starts with a fresh layer tree model until setManager installs the manager's
        // model.
        super(new IlvMapLayerTreeModel());
        setCellRenderer(new CheckRenderer());
        setCellEditor(new CheckEditor());
        rendererBox.setOpaque(false);
        addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Cleared first, so that a press that starts nothing can't be taken for a drag
                    // by the next release.
                    dragPath = null;
                    TreePath path = getPathForLocation(e.getX(), e.getY());
                    // Popup-trigger presses neither toggle nor drag.
                    if (path == null || e.isPopupTrigger())
                        return;
                    if (isOnCheckBox(path, e.getX()))
                        toggle(path);
                    else if (allowDrag)
                        dragPath = path;
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    TreePath start = dragPath;
                    dragPath = null;
                    TreePath end = getPathForLocation(e.getX(), e.getY());
                    // A release outside any row, or on the row where the drag started, does
                    // nothing.
                    if (start == null || end == null || start.equals(end))
                        return;
                    Object node = start.getLastPathComponent();
                    // Type 1 asks every listener. Only a unanimous yes sends type 2 with the same
                    // paths and node.
                    if (fireEdition(new TreeEditionEvent(IlvEditableTree.this, 1, start, end,
                                                         node, false)))
                        fireEdition(new TreeEditionEvent(IlvEditableTree.this, 2, start, end,
                                                         node, false));
                }
            });
    }

    /**
     * True when x falls on the check box of the row of a layer node.
     */
    private boolean isOnCheckBox(TreePath path, int x) {
        Rectangle r = getPathBounds(path);
        // The strip starts at the left edge of the row and is as wide as the check box, so a press
        // on the label starts a drag instead of a toggle.
        return r != null && path.getLastPathComponent() instanceof IlvMapLayerTreeNode
            && x >= r.x && x < r.x + rendererBox.getPreferredSize().width;
    }

    /**
     * Toggles the check box of the node of a path and reports it (type 3).
     */
    void toggle(TreePath path) {
        IlvMapLayerTreeNode node = (IlvMapLayerTreeNode)path.getLastPathComponent();
        // Syncing first makes the toggle flip the state the box shows, which the style may have
        // changed since the last paint.
        syncChecked(node);
        node.setChecked(!node.isChecked());
        // The type 3 event carries the new checked state and no target path.
        fireEdition(new TreeEditionEvent(this, 3, path, null, node, node.isChecked()));
        repaint();
    }

    /**
     * In the layer tree of its manager, the check box of a layer node shows whether the style of
     * the layer is visible in views.
     */
    void syncChecked(Object value) {
        // Applies only when the tree shows exactly the layer tree model of its manager; under any
        // other model the node's own checked flag stands.
        if (manager == null || !(value instanceof IlvMapLayerTreeNode)
            || getModel() != IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager))
            return;
        Object o = ((IlvMapLayerTreeNode)value).getUserObject();
        IlvMapStyle style = o instanceof IlvMapLayer ? ((IlvMapLayer)o).getStyle() : null;
        if (style != null)
            ((IlvMapLayerTreeNode)value).setChecked(style.isVisibleInView());
    }

    /**
     * Calls every listener; returns true when all of them accept the edit.
     */
    boolean fireEdition(TreeEditionEvent event) {
        boolean result = true;
        TreeEditionListener[] l = editionListeners.getListeners(TreeEditionListener.class);
        // Listeners run newest first. The &= operator does not short-circuit, so every listener is
        // still called after one refuses, and a single false makes the whole result false.
        for (int i = l.length - 1; i >= 0; i--)
            result &= l[i].editionPerformed(event);
        return result;
    }

    public void addTreeEditionListener(TreeEditionListener listener) {
        editionListeners.add(TreeEditionListener.class, listener);
    }

    public void removeTreeEditionListener(TreeEditionListener listener) {
        editionListeners.remove(TreeEditionListener.class, listener);
    }

    /**
     * Shows the layer tree of a manager.
     */
    public void setManager(IlvManager manager) {
        this.manager = manager;
        // A null manager is stored but leaves the current model in place.
        if (manager != null)
            setModel(IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager));
    }

    public IlvManager getManager() {
        return manager;
    }

    /**
     * Returns the model when it is a layer tree model, or <code>null</code>.
     */
    public IlvMapLayerTreeModel getLayerTreeModel() {
        TreeModel m = getModel();
        return m instanceof IlvMapLayerTreeModel ? (IlvMapLayerTreeModel)m : null;
    }

    /**
     * Same as {@link #getLayerTreeModel}.
     */
    public IlvMapLayerTreeModel getMapLayerTreeModel() {
        return getLayerTreeModel();
    }

    public TreePath getRootPath() {
        return new TreePath(getModel().getRoot());
    }

    public void setAllowDrag(boolean allowDrag) {
        this.allowDrag = allowDrag;
    }

    public boolean isAllowDrag() {
        return allowDrag;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowRename(boolean allowRename) {
        this.allowRename = allowRename;
    }

    public boolean isAllowRename() {
        return allowRename;
    }

    /**
     * A layer node shows a check box before its label.
     */
    class CheckRenderer extends DefaultTreeCellRenderer {
        private final JPanel panel = new JPanel(new BorderLayout());

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                      boolean expanded, boolean leaf, int row,
                                                      boolean hasFocus) {
            // The default label is built first. For a layer node it is then wrapped with the
            // shared check box on its left; any other node renders as the plain label.
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
                                                             row, hasFocus);
            if (!(value instanceof IlvMapLayerTreeNode))
                return c;
            syncChecked(value);
            rendererBox.setSelected(((IlvMapLayerTreeNode)value).isChecked());
            panel.setOpaque(false);
            // The same panel and check box serve every row, so the panel is emptied and refilled
            // on each call.
            panel.removeAll();
            panel.add(rendererBox, BorderLayout.WEST);
            panel.add(c, BorderLayout.CENTER);
            return panel;
        }
    }

    /**
     * Renames a layer in place. It starts from the keyboard (F2) only, so that clicks toggle and
     * drag. The layer of a node is renamed and stays the node's user object.
     */
    class CheckEditor extends AbstractCellEditor implements TreeCellEditor {
        private final JPanel panel = new JPanel(new BorderLayout());
        private final JCheckBox box = new JCheckBox();
        private final JTextField field = new JTextField();
        private Object node;

        CheckEditor() {
            panel.add(box, BorderLayout.WEST);
            panel.add(field, BorderLayout.CENTER);
            // Pressing Enter in the text field commits the edit.
            field.addActionListener(e -> stopCellEditing());
        }

        @Override
        public boolean isCellEditable(EventObject e) {
            // Mouse events never start editing, which leaves clicks free for toggling and
            // dragging.
            return !(e instanceof MouseEvent) && allowRename;
        }

        /**
         * Also brings the check state of a layer node up to date (see syncChecked).
         */
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean sel,
                                                    boolean expanded, boolean leaf, int row) {
            // The node is kept so that getCellEditorValue can reach its layer.
            node = value;
            syncChecked(value);
            if (value instanceof IlvMapLayerTreeNode)
                box.setSelected(((IlvMapLayerTreeNode)value).isChecked());
            box.setVisible(value instanceof IlvMapLayerTreeNode);
            // String.valueOf gives the text "null" for a null value.
            field.setText(String.valueOf(value));
            return panel;
        }

        public Object getCellEditorValue() {
            // For a layer node, the layer is renamed right here and returned itself, so the node's
            // value stays the layer. Any other node gets the plain typed text.
            Object o = node instanceof DefaultMutableTreeNode
                ? ((DefaultMutableTreeNode)node).getUserObject() : null;
            if (o instanceof IlvMapLayer) {
                ((IlvMapLayer)o).setName(field.getText());
                return o;
            }
            return field.getText();
        }
    }
}
