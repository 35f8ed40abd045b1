/*
 * Immutable record of one user edit in an editable tree, passed to its listeners: the kind of
 * edit, the paths involved, the edited node and the new check state.
 */
package ilog.views.maps.beans;

import java.util.EventObject;

import javax.swing.tree.TreePath;

/**
 * An edit made by the user in an {@link IlvEditableTree}: a node dragged from a start path onto
 * an end path (asked first, then done), or the check box of a node toggled.
 */
public class TreeEditionEvent extends EventObject {

    /** Asks whether the node of the start path may be dropped onto the end path. */
    public static final int DROP_CHECK = 1;
    /** The node of the start path is dropped onto the end path. */
    public static final int DROP = 2;
    /** The check box of a node is toggled; the start path leads to the node. */
    public static final int CHECK = 3;

    /**
     * One of DROP_CHECK, DROP or CHECK; the constructor does not check the value.
     */
    private final int type;
    private final TreePath startPath;
    private final TreePath endPath;
    private final Object value;
    /**
     * Meaningful only for CHECK events.
     */
    private final boolean selected;

    public TreeEditionEvent(Object source, int type, TreePath startPath, TreePath endPath,
                            Object value, boolean selected) {
        super(source);
        this.type = type;
        this.startPath = startPath;
        this.endPath = endPath;
        this.value = value;
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public TreePath getStartPath() {
        return startPath;
    }

    public TreePath getEndPath() {
        return endPath;
    }

    /** The node edited: the dragged node, or the node whose check box was toggled. */
    public Object getValue() {
        return value;
    }

    /** The new state of a toggled check box. */
    public boolean isSelected() {
        return selected;
    }
}
