/*
 * TreeModel adapter that shows an IlvSDMModel as a Swing tree. The model object itself is the root
 * and top-level objects are its children. Each node's children are read from the SDM model on
 * every query, never cached. A listener registered at construction turns every add or remove into
 * a treeStructureChanged event on the parent's path, so open trees rebuild that subtree. getPath
 * is also used by the renderer's companions to locate rows.
 */
package ilog.views.maps.symbology.swing;

import ilog.views.sdm.IlvSDMModel;
import ilog.views.sdm.event.SDMModelEvent;
import ilog.views.sdm.event.SDMModelListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree model over the objects of a symbology model. The root is the symbology model itself;
 * its children are the top-level objects. The tree follows the objects added to and removed
 * from the model.
 */
class IlvSymbolTreeModel implements TreeModel
{
    private final IlvSDMModel sdm;
    private final EventListenerList listeners = new EventListenerList();

    /**
     * Creates the tree model of a symbology model.
     */
    public IlvSymbolTreeModel(IlvSDMModel sdm) {
        this.sdm = sdm;
        sdm.addSDMModelListener(new SDMModelListener() {
            public void objectAdded(SDMModelEvent e) {
                // The event's parent is null for a top-level object, and getPath maps null to the
                // root path.
                fireStructureChanged(getPath(e.getParent()));
            }

            public void objectRemoved(SDMModelEvent e) {
                fireStructureChanged(getPath(e.getParent()));
            }
        });
    }

    /** Returns the symbology model shown. */
    IlvSDMModel getSDMModel() {
        return sdm;
    }

    public Object getRoot() {
        return sdm;
    }

    /**
     * Returns the path from the root to an object; <code>getPath(null)</code> is the root path.
     */
    public TreePath getPath(Object o) {
        List<Object> path = new ArrayList<Object>();
        // Walks up the parent chain, inserting at the front so the list reads from the top down.
        // Example: an object in top-level group G gives [G, object], and then [sdm, G, object]
        // once the root is prepended.
        for (; o != null; o = sdm.getParent(o))
            path.add(0, o);
        path.add(0, sdm);
        return new TreePath(path.toArray());
    }

    /**
     * Returns the parent of an object in the tree: its group, or the root for a top-level
     * object.
     */
    public Object getParent(Object o) {
        Object parent = sdm.getParent(o);
        // Top-level objects have a null SDM parent, so the tree reports the root instead.
        return parent == null ? sdm : parent;
    }

    /**
     * Reloads the whole tree.
     */
    public void reload() {
        fireStructureChanged(getPath(null));
    }

    private List children(Object parent) {
        // Copies the enumeration into a fresh list on each call, so counts and indexes always
        // match the current model, at the cost of one full copy per query.
        return Collections.list(parent == sdm ? sdm.getObjects() : sdm.getChildren(parent));
    }

    public Object getChild(Object parent, int index) {
        return children(parent).get(index);
    }

    public int getChildCount(Object parent) {
        return children(parent).size();
    }

    public boolean isLeaf(Object node) {
        // Groups are never leaves, so an empty group still renders as an expandable node.
        return node != sdm && !GroupManagement.isGroup(sdm, node) && getChildCount(node) == 0;
    }

    public int getIndexOfChild(Object parent, Object child) {
        // Returns -1 when the child is not under that parent.
        return children(parent).indexOf(child);
    }

    /** The tree is not edited in place. */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    private void fireStructureChanged(TreePath path) {
        // One event built from the path is shared by all listeners, each of which rebuilds the
        // whole subtree below that path.
        TreeModelEvent e = new TreeModelEvent(this, path);
        TreeModelListener[] ls = listeners.getListeners(TreeModelListener.class);
        for (int i = 0; i < ls.length; i++)
            ls[i].treeStructureChanged(e);
    }
}
