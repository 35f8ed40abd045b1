/*
 * A JTree, with its root hidden, that displays the data source model stored in a manager. Each
 * data source row shows its description, with a tool tip listing its insertion layer hierarchy as
 * HTML. When deletion is allowed, the Delete key removes the selected data source's node from the
 * manager's model. setManager moves two listeners from the old manager to the new one: a tree
 * model listener that expands parents of inserted nodes, and a named property listener that swaps
 * or clears the model when the manager's data source property changes. The static HTML helpers are
 * shared by the renderer and IlvDataSourcePanel.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceModel;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/*
* This is a JTree extension that uses a
* IlvMapDataSourceModel as its model.
*/
public class IlvDataSourceTree extends IlvEditableTree
{

    private IlvManager manager;
    private TreeModelListener treeModelListener;

    public IlvDataSourceTree()
    {
        super();
        setRootVisible(false);
        setCellRenderer(new CellRenderer());
        addTreeEditionListener(new TreeEditionListener() {
                public boolean editionPerformed(TreeEditionEvent tee) {
                    return false;
                }
            });
        addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent e) {
                    // isAllowDelete is inherited from IlvEditableTree, and the Delete key does
                    // nothing while it is false.
                    if (!isAllowDelete())
                    return;
                    int keyCode = e.getKeyCode();
                    if (keyCode != KeyEvent.VK_DELETE)
                        return;
                    TreePath path =
                        getSelectionModel().getSelectionPath();
                    if (path == null)
                        return;
                    DefaultMutableTreeNode node =
                        (DefaultMutableTreeNode) 
                        path.getLastPathComponent();
                    Object userObject = node.getUserObject();
                    if (userObject instanceof IlvMapDataSource) {
                        IlvMapDataSource source = (IlvMapDataSource) userObject;
                        // Editing is ended before the removal so that no editor stays open on a
                        // node that is leaving the tree.
                        cancelEditing();
                        stopEditing();
                        // The model is taken from the manager rather than from getModel.
                        // removeNodeFromParent fires the removal event that refreshes the tree.
                        DefaultTreeModel model =
                            (DefaultTreeModel)
                                IlvMapDataSourceProperty.
                                    GetMapDataSourceModel(getManager());
                        model.removeNodeFromParent(source.getNode());
                    }
                }
                public void keyReleased(KeyEvent ke) {}
                public void keyTyped(KeyEvent ke) {}
            });
        // Swing only shows a tree's per-row tool tips from its renderer after the tree is
        // registered with the ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    /**
     * Created lazily as a single instance, so the same object added to one manager's model can
     * later be removed from it.
     */
    private TreeModelListener getTreeModelListener() {
        if (treeModelListener == null) {
            treeModelListener = new TreeModelListener() {
                public void treeNodesChanged(TreeModelEvent tme) {}
                public void treeNodesInserted(TreeModelEvent tme) {
                    javax.swing.tree.TreePath path = tme.getTreePath();
                    // For an insertion event the tree path is the parent's path, so expanding it
                    // makes the newly added data sources visible.
                    expandPath(path);
                }
                public void treeNodesRemoved(TreeModelEvent tme) {}
                public void treeStructureChanged(TreeModelEvent tme) {}
            };
        }
        return treeModelListener;
    }
 
    /**
     * Sets the manager in which datasources are defined.
     */
    @Override
    public void setManager(IlvManager manager) {
        if (this.manager == manager)
            return;
        DefaultTreeModel model =
            IlvMapDataSourceProperty.GetMapDataSourceModel(manager);
        TreeModelListener listener = getTreeModelListener();
        // The listeners are detached from the previous manager and its model before the new
        // manager is stored.
        if (this.manager != null) {
            IlvMapDataSourceProperty.GetMapDataSourceModel(this.manager)
                .removeTreeModelListener(listener);
            this.manager.removeNamedPropertyListener(propertyListener);
        }
        this.manager = manager;
        if (this.manager != null) {
            // Runs only for a non-null manager; for null, the tree keeps its current model and
            // just stops listening.
            setModel(model);
            model.addTreeModelListener(listener);
            this.manager.addNamedPropertyListener(propertyListener);
        }
    }

    /**
     * Returns the manager in which datasources are defined.
     */
    @Override
    public IlvManager getManager() {
        return manager;
    }

    /**
     * This is a field initializer, so it is already assigned when the constructor body and
     * setManager run.
     */
    private NamedPropertyListener propertyListener =
        new NamedPropertyListener() {
            public void propertyChanged(NamedPropertyEvent e) {
                if (e.getPropertyName().equals(
                        "__IlvMapDataSourceProperty")) {
                    IlvMapDataSourceProperty prop = 
                        (IlvMapDataSourceProperty)e.getNewValue();
                    // An event of type 1 installs the model carried by the new property value. Any
                    // other type clears the current model's contents and then detaches it from the
                    // tree.
                    if (e.getType() == 1)
                        setModel(prop.getMapDataSourceModel());
                    else {
                        ((IlvMapDataSourceModel)getModel()).clear();
                        setModel(null);
                    }
                }
            }
        };

    static String getDataSourceLabel(IlvMapDataSource source) {
        IlvMapLayer layer = source.getInsertionLayer();
        // A source without an insertion layer has no label. The panel then clears its description,
        // and the renderer sets no tool tip.
        if (layer == null) return null;
        return layerToHtml(layer);
    }

    /**
     * A node "A" with one child "B" gives "<html> Layers: <br> &nbsp; A<br> &nbsp; &nbsp; &nbsp;
     * &nbsp; B </html>". Node text is inserted unescaped.
     */
    static String layerToHtml(IlvMapLayer layer) {
        return "<html> Layers: " +
            buildLayerTreeHtml("", 1, layer.getNode()) + " </html>";
    }

    /**
     * Returns one "&nbsp; " per level, so level 4 yields four of them.
     */
    static String indent(int level) {
        String html = "";
        for (int i = 0; i < level; i++) html += "&nbsp; ";
        return html;
    }

    static String buildLayerTreeHtml(String html, int level,
                                     IlvMapLayerTreeNode node) {
        String buff = html;
        // The node is appended through its string form, so a null node prints "null" and has no
        // children. Children are indented three levels deeper than their parent, so the root is at
        // level 1, its children at 4 and its grandchildren at 7.
        buff += "<br> " + indent(level) + node;
        if (node != null) {
            int nchildren = node.getRealChildCount();
            for (int i = 0; i < nchildren; i++) {
                IlvMapLayerTreeNode child =
                    (IlvMapLayerTreeNode)node.getRealChildAt(i);
                // Each child call starts from the same initial html as this node's call, and its
                // result is appended to buff, so lines are never duplicated.
                buff += buildLayerTreeHtml(html, level + 3, child);
            }
        }
        return buff;
    }

    /*
     * Takes the selection state of a node from the tree's selection model,
     * shows the data source description as text and its layers as tool tip.
     */
    static class CellRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean sel,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus) {
            // Selection is read from the tree's selection model instead of trusting the sel
            // argument whenever the value is a DefaultMutableTreeNode.
            boolean selected = sel;
            DefaultMutableTreeNode node = null;
            if (value instanceof DefaultMutableTreeNode) {
                node = (DefaultMutableTreeNode) value;
                TreeNode[] path = node.getPath();
                TreePath tp = new TreePath(path);
                selected = tree.getSelectionModel().isPathSelected(tp);
            }
            JLabel comp =
                (JLabel)super.getTreeCellRendererComponent(tree,
                     value, selected, expanded, leaf, row, hasFocus);
            // Values that are not DefaultMutableTreeNode keep the default rendering and get no
            // description or tool tip.
            if (node == null) return comp;
            Object userObject = node.getUserObject();
            if (userObject instanceof IlvMapDataSource) {
                IlvMapDataSource source = (IlvMapDataSource) userObject;
                comp.setText(source.getDescription());
                if (source.hasInsertionLayer()) {
                    comp.setToolTipText(
                            layerToHtml(source.getInsertionLayer()));
                }
            }
            return comp;
        }

    }
}
