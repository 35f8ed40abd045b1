/*
 * Keeps a Swing tree of map layers in step with the layer stack of a manager. Layers enter through
 * addChild, which gives a layer a manager, links its style to its parent's style and inserts an
 * IlvMapLayerTreeNode; removeChild takes the managers away again and unlinks the node. The model
 * listens to its own events: a listener registered in the constructor calls rearrange on inserts,
 * removals and structure changes, and rearrange runs arrangeLayers only while autoRearrange is
 * set. A node can be hidden from the tree, so the indexes given to addChild count hidden children
 * while the events report visible indexes.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 * The tree of the map layers of a manager. Its nodes are {@link IlvMapLayerTreeNode}s whose user
 * objects are {@link IlvMapLayer}s; the root holds no layer.
 * <p>
 * The tree order gives the drawing order: a layer is drawn above the layers before it in a
 * depth-first walk of the tree, so a parent is drawn below its children and a later sibling
 * above an earlier one. While auto-rearrange is on, every change of the tree puts the manager
 * layers back in that order.
 */
public class IlvMapLayerTreeModel extends DefaultTreeModel
{
    /**
     * Gates only the work done in rearrange; the listener still receives every event while this is
     * false.
     */
    private boolean autoRearrange = true;
    /**
     * Records whether the listener is registered, so activateListener never adds it twice and
     * never removes it when it is absent.
     */
    private boolean listenerActive = false;

    /**
     * Only structural events lead to a rearrange; treeNodesChanged does nothing, so a node edited
     * in place leaves the manager layers where they are.
     */
    private final TreeModelListener listener = new TreeModelListener() {
        public void treeNodesChanged(TreeModelEvent e) {
        }
        public void treeNodesInserted(TreeModelEvent e) {
            rearrange();
        }
        public void treeNodesRemoved(TreeModelEvent e) {
            rearrange();
        }
        public void treeStructureChanged(TreeModelEvent e) {
            rearrange();
        }
    };

    /**
     * Creates an empty layer tree.
     */
    public IlvMapLayerTreeModel() {
        // The root has a null user object, and the cast to Object picks the constructor overload
        // that takes an Object.
        super(new IlvMapLayerTreeNode((Object)null));
        // The listener is registered from the start, so a new model rearranges on its first
        // insert.
        activateListener(true);
    }

    private void rearrange() {
        if (autoRearrange)
            arrangeLayers();
    }

    /**
     * Turns on or off the listener that rearranges the manager layers after each change.
     */
    public void activateListener(boolean active) {
        if (active == listenerActive)
            return;
        listenerActive = active;
        if (active)
            addTreeModelListener(listener);
        else
            removeTreeModelListener(listener);
    }

    /**
     * Sets whether changes of the tree rearrange the manager layers.
     */
    public void setAutoRearrange(boolean autoRearrange) {
        this.autoRearrange = autoRearrange;
    }

    /**
     * Returns the nodes of the tree, root first, in depth-first order.
     */
    public Enumeration<?> getEnumeration() {
        return ((DefaultMutableTreeNode)getRoot()).preorderEnumeration();
    }

    /**
     * Null stands for the root; any other layer gives its own node, and realChildCount turns a
     * null node into zero children.
     */
    private DefaultMutableTreeNode nodeOf(IlvMapLayer layer) {
        if (layer == null)
            return (DefaultMutableTreeNode)getRoot();
        return layer.getNode();
    }

    /**
     * Returns the node of a layer in this tree, or <code>null</code>.
     * @param create When <code>true</code>, a layer that is not in the tree is added at the root.
     */
    public IlvMapLayerTreeNode findNode(IlvMapLayer layer, boolean create) {
        // Unlike nodeOf, a null layer gives null here, not the root.
        if (layer == null)
            return null;
        // Scans every node in preorder and compares user objects by identity, rather than relying
        // on layer.getNode.
        for (Enumeration<?> e = getEnumeration(); e.hasMoreElements();) {
            IlvMapLayerTreeNode n = (IlvMapLayerTreeNode)e.nextElement();
            if (n.getUserObject() == layer)
                return n;
        }
        if (create) {
            // Appends the layer under the root, then reads its node back from the layer.
            addChild(null, layer);
            return layer.getNode();
        }
        return null;
    }

    /**
     * Returns the first child layer of a parent (<code>null</code> for the root) with the given
     * name, or <code>null</code>.
     */
    public IlvMapLayer findChildLayer(IlvMapLayer parent, String name) {
        IlvMapLayer[] children = getChildren(parent);
        for (int i = 0; i < children.length; i++) {
            // A null name matches only a child whose name is also null.
            if (name == null ? children[i].getName() == null : name.equals(children[i].getName()))
                return children[i];
        }
        return null;
    }

    /**
     * Returns the child layers of a layer, or of the root when <code>parent</code> is
     * <code>null</code>. A layer outside the tree has none.
     */
    public IlvMapLayer[] getChildren(IlvMapLayer parent) {
        DefaultMutableTreeNode node = nodeOf(parent);
        ArrayList<IlvMapLayer> list = new ArrayList<IlvMapLayer>();
        // The count includes hidden children, so hidden layers are returned as well.
        int count = realChildCount(node);
        for (int i = 0; i < count; i++) {
            // Layer nodes, the root among them, are read through their real children so that
            // hidden ones are not skipped; a plain DefaultMutableTreeNode uses its ordinary
            // children.
            Object child = node instanceof IlvMapLayerTreeNode
                ? ((IlvMapLayerTreeNode)node).getRealChildAt(i) : node.getChildAt(i);
            Object o = ((DefaultMutableTreeNode)child).getUserObject();
            // Children whose user object is not an IlvMapLayer are left out of the result.
            if (o instanceof IlvMapLayer)
                list.add((IlvMapLayer)o);
        }
        return list.toArray(new IlvMapLayer[list.size()]);
    }

    /**
     * Counts hidden children too; a missing node has none.
     */
    private static int realChildCount(DefaultMutableTreeNode node) {
        if (node == null)
            return 0;
        return node instanceof IlvMapLayerTreeNode
            ? ((IlvMapLayerTreeNode)node).getRealChildCount() : node.getChildCount();
    }

    /**
     * Adds a layer as the last child of a parent layer (<code>null</code>: the root).
     */
    public void addChild(IlvMapLayer parent, IlvMapLayer child) {
        // -1 is clamped below to the real child count, which appends the layer.
        addChild(parent, child, -1);
    }

    /**
     * Adds a layer as a child of a parent layer (<code>null</code>: the root) at an index
     * (-1: last). A parent outside the tree is first added at the root. A child without manager
     * takes the manager of its parent, or of the tree, and its manager layer joins that manager.
     */
    public void addChild(IlvMapLayer parent, IlvMapLayer child, int index) {
        // This recursion goes only one level deep, because the parent is added under the null
        // parent, which is the root.
        if (parent != null && parent.getNode() == null)
            addChild(null, parent);
        DefaultMutableTreeNode parentNode = nodeOf(parent);
        // A layer that already has a manager keeps it. Otherwise it takes its parent's manager, or
        // else the manager of the first layer found in preorder, and stays without one if no layer
        // has one.
        if (child.getManager() == null) {
            IlvManager m = parent != null && parent.getManager() != null
                ? parent.getManager() : findManager();
            if (m != null)
                child.setManager(m);
        }
        IlvMapLayerTreeNode node = new IlvMapLayerTreeNode(child);
        IlvMapStyle style = child.getStyle();
        // A layer without a style is visible in the tree.
        node.setVisible(style == null || style.isVisibleInTree());
        int count = realChildCount(parentNode);
        // For example, with 3 real children an index of 7 or -1 becomes 3.
        if (index < 0 || index > count)
            index = count;
        // Links the child's style to its parent's style; under the root the parent style is null.
        updateMovedNode(node, parent);
        // The index counts hidden children; the tree is told the visible one, and nothing of a
        // node hidden from it.
        parentNode.insert(node, index);
        int visible = parentNode.getIndex(node);
        // A hidden node fires no event, so the listener would not reorder the manager layers;
        // rearrange is called directly instead.
        if (visible >= 0)
            nodesWereInserted(parentNode, new int[] {visible});
        else
            rearrange();
    }

    /**
     * Removes a layer and its descendants from the tree. Their manager layers leave the manager.
     */
    public void removeChild(IlvMapLayer layer) {
        IlvMapLayerTreeNode node = layer == null ? null : layer.getNode();
        // Does nothing for a layer that is not in a tree or whose node is already detached.
        if (node == null || node.getParent() == null)
            return;
        // The preorder walk starts with the node itself, so the whole subtree loses its manager.
        for (Enumeration<?> e = node.preorderEnumeration(); e.hasMoreElements();) {
            Object o = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
            if (o instanceof IlvMapLayer)
                ((IlvMapLayer)o).setManager(null);
        }
        // Goes through the override below, which fires a removal event, and with it a rearrange,
        // only when the node was visible.
        removeNodeFromParent(node);
        // Clears the link so that nodeOf and addChild treat the layer as outside the tree.
        layer.setNode(null);
    }

    /**
     * A node hidden from the tree has no index there: it leaves its parent unseen.
     */
    public void removeNodeFromParent(MutableTreeNode node) {
        if (node.getParent() != null && node.getParent().getIndex(node) < 0)
            node.removeFromParent();
        else
            super.removeNodeFromParent(node);
    }

    /**
     * Gives the style of the layer of a node that was moved to a new parent the style of the
     * new parent layer as parent style.
     */
    public static void updateMovedNode(IlvMapLayerTreeNode node) {
        // A node directly under the root gets a null parent layer, because the root's user object
        // is null.
        Object parent = node.getParent() instanceof DefaultMutableTreeNode
            ? ((DefaultMutableTreeNode)node.getParent()).getUserObject() : null;
        updateMovedNode(node, parent instanceof IlvMapLayer ? (IlvMapLayer)parent : null);
    }

    private static void updateMovedNode(IlvMapLayerTreeNode node, IlvMapLayer parent) {
        Object o = node.getUserObject();
        IlvMapStyle style = o instanceof IlvMapLayer ? ((IlvMapLayer)o).getStyle() : null;
        IlvMapStyle parentStyle = parent == null ? null : parent.getStyle();
        // Checking style != parentStyle keeps a style from being made its own parent.
        if (style != null && style != parentStyle)
            style.setParent(parentStyle);
    }

    /**
     * Returns the manager of the first layer of the tree that has one.
     */
    private IlvManager findManager() {
        // Preorder, so the topmost layer that has a manager wins.
        for (Enumeration<?> e = getEnumeration(); e.hasMoreElements();) {
            Object o = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
            if (o instanceof IlvMapLayer && ((IlvMapLayer)o).getManager() != null)
                return ((IlvMapLayer)o).getManager();
        }
        return null;
    }

    /**
     * Puts the manager layers of the tree in tree order. They keep the set of indexes they
     * hold; layers of the manager that are not in the tree do not move.
     */
    public void arrangeLayers() {
        // Collects the manager layers in tree order, sorts the indexes they hold and moves them
        // into those slots. For example, tree order A, B, C at indexes 5, 2, 7 gives the slots [2,
        // 5, 7]: A at 5 is swapped with slot 2, which puts B at 5, and then B and C are already in
        // place.
        IlvManager manager = null;
        ArrayList<IlvManagerLayer> order = new ArrayList<IlvManagerLayer>();
        for (Enumeration<?> e = getEnumeration(); e.hasMoreElements();) {
            Object o = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
            if (!(o instanceof IlvMapLayer))
                continue;
            IlvManagerLayer ml = ((IlvMapLayer)o).getManagerLayer();
            if (ml == null || ml.getManager() == null)
                continue;
            // Only the manager of the first layer found is arranged; layers of any other manager
            // are skipped.
            if (manager == null)
                manager = ml.getManager();
            if (ml.getManager() == manager)
                order.add(ml);
        }
        // With no layers collected, manager stays null, but neither loop runs.
        int[] indexes = new int[order.size()];
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = order.get(i).getIndex();
        Arrays.sort(indexes);
        for (int i = 0; i < indexes.length; i++) {
            // Re-read each time, because an earlier swap may have moved this layer.
            int current = order.get(i).getIndex();
            if (current != indexes[i])
                manager.swapLayers(current, indexes[i], false);
        }
    }
}
