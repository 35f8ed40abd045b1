package ilog.views.maps.beans;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This class that you will not need to use directly,
 * creates a tree node to be used with the <code>IlvMapLayerTreeModel</code>
 * model.
 * <p>One such node is associated with each <code>IlvMapLayer</code>
 * instance added as a node to a <code>JTree</code> with
 * a layer tree model.
 * <p>The user
 * object stored with tree nodes is always the associated layer instance.
 * As a result,
 * the rich set of <code>IlvMapLayer</code> API can be used to add virtual
 * nodes to a tree
 * model.
 * @see IlvMapLayer
 * @see IlvMapLayerTreeModel
 */
public class IlvMapLayerTreeNode
    extends DefaultMutableTreeNode
    implements IlvPersistentObject
{
    private static final String CHECKED_KEY = "checked"; //$NON-NLS-1$
    private static final String PARENT_KEY  = "parent"; //$NON-NLS-1$
    private static final String LAYER_KEY   = "layer"; //$NON-NLS-1$

    /**
     * The parent read from a stream. write takes the parent from getParent() instead.
     */
    private IlvPersistentObject parentObject;
    private boolean             checked;
    private boolean             hidden;
    /**
     * The children the tree sees. Hidden layer nodes stay in children but are left out here.
     * getChildCount, getChildAt and getIndex use this list; the "Real" methods use all children.
     */
    private final Vector<MutableTreeNode>  visibleChildren;

    /**
     * A layer user object gets a back link to this node.
     */
    public IlvMapLayerTreeNode(Object userObject) {
        super(userObject);
        visibleChildren = new Vector<MutableTreeNode>();
        if (userObject instanceof IlvMapLayer) {
            ((IlvMapLayer)userObject).setNode(this);
            setUserObject(userObject);
        }
    }
    
    /**
     * Every field is optional. Missing fields leave no user object, a null parent object and
     * checked false.
     */
    public IlvMapLayerTreeNode(IlvInputStream istream)
        throws IlvReadFileException
    {
        visibleChildren = new Vector<MutableTreeNode>();
        try {
            IlvMapLayer layer = 
                (IlvMapLayer)istream.readPersistentObject(LAYER_KEY);
            setUserObject(layer);
            layer.setNode(this);
        } catch (IlvFieldNotFoundException e) {
            // no layer stored
        }
        try {
            setParentObject(istream.readPersistentObject(PARENT_KEY));
        } catch (IlvFieldNotFoundException e) {
            // no parent stored
        }
        try {
            checked = istream.readBoolean(CHECKED_KEY);
        } catch (IlvFieldNotFoundException e) {
            // no checked state stored
        }
    }

    void setParentObject(IlvPersistentObject object) {
        parentObject = object;
    }

    IlvPersistentObject getParentObject() {
        return parentObject;
    }
    
    public void write(IlvOutputStream ostream) throws IOException {
        Object obj = getUserObject();
        if (obj instanceof IlvMapLayer) {
            ostream.write(LAYER_KEY, (IlvMapLayer)obj);
        }
        // The parent is written as a persistent object, so a parent that is not an
        // IlvPersistentObject throws ClassCastException here.
        if (getParent() != null) {
            ostream.write(PARENT_KEY,
                          (IlvPersistentObject)getParent());
        }
        ostream.write(CHECKED_KEY, isChecked());
    }

    /** Returns a string that displays and identifies this
     * object's properties. The tree displays the string returned by the 
     * toString method of the user object.
     * @return  a String representation of this object, which is the name 
     * of the associated layer.
     */
    public String toString() {
        Object userObject = getUserObject();
        if (userObject instanceof IlvMapLayer)
            return ((IlvMapLayer)userObject).getName();
        else return super.toString();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    } 

    /**
     * Counts only visible children, so a JTree never sees hidden layers.
     */
    public int getChildCount() {
        return visibleChildren.size();
    }

    public int getRealChildCount() {
        return super.getChildCount();
    }
    
    public TreeNode getChildAt(int index) {
        return (TreeNode)visibleChildren.get(index);
    }

    public TreeNode getRealChildAt(int index) {
        return super.getChildAt(index);
    }

    /**
     * A null child is rejected. A node that is not a child returns -1, and so does a hidden child,
     * since it is not in visibleChildren.
     */
    public int getIndex(TreeNode aChild) {
	if (aChild == null) {
	    throw new IllegalArgumentException("argument is null");
    }

	if (! isNodeChild(aChild)) {
	    return -1;
    }
	return visibleChildren.indexOf(aChild);
    }

    /**
     * childIndex refers to the visible children, as getIndex gives it. The child is removed from
     * both lists.
     */
    public void remove(int childIndex) {
        MutableTreeNode child = (MutableTreeNode)getChildAt(childIndex);

        children.remove(child);
        child.setParent(null);
        visibleChildren.remove(child);
    }

    /**
     * A hidden child has no visible index, so it is removed from the real children directly.
     */
    public void remove(MutableTreeNode aChild) {
        if (aChild != null && isNodeChild(aChild) && !visibleChildren.contains(aChild)) {
            children.remove(aChild);
            aChild.setParent(null);
        } else {
            super.remove(aChild);
        }
    }

    /**
     * The position in the visible children of the real child index: the number of visible
     * children before it.
     */
    private int visibleIndex(int realIndex) {
        int v = 0;
        for (int i = 0; i < realIndex; i++)
            if (visibleChildren.contains(getRealChildAt(i)))
                v++;
        return v;
    }

    /**
     * Hidden layer nodes go only into the real children. Nodes of other types are always visible.
     */
    public void insert(MutableTreeNode newChild, int childIndex) {
        super.insert(newChild, childIndex);
        if (newChild instanceof IlvMapLayerTreeNode) {
            IlvMapLayerTreeNode tn = (IlvMapLayerTreeNode )newChild;
            if (!tn.hidden) {
                visibleChildren.insertElementAt(tn , visibleIndex(childIndex));
            }
        } else {
            visibleChildren.insertElementAt((MutableTreeNode )newChild , visibleIndex(childIndex));
        }
    }

    static boolean isVisibleNode(DefaultMutableTreeNode node) {
        if (node instanceof IlvMapLayerTreeNode) 
            return !((IlvMapLayerTreeNode)node).hidden;
        else return true;
    } 

    /**
     * Ignores hiding: this is true only when the node has no children at all.
     */
    public boolean isReallyLeaf() {
        return getRealChildCount() == 0;
    }

    /**
     * Acts only on a real change, so the parent's visible list never gets duplicates. A node shown
     * again goes back to its real position in that list.
     */
    void setVisible(boolean b) {
        if (hidden != !b) {
           hidden = !b;
           if (getParent() instanceof IlvMapLayerTreeNode) {
               if (hidden) {
                   ((IlvMapLayerTreeNode)getParent()).visibleChildren.remove(this);
               } else {
                   IlvMapLayerTreeNode parent = (IlvMapLayerTreeNode)getParent();
                   parent.visibleChildren.add(parent.visibleIndex(parent.children.indexOf(this)), this);
               }
           }
        }
    }
    
}
