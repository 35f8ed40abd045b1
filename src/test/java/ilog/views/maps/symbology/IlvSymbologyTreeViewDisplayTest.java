package ilog.views.maps.symbology;

import static org.junit.Assert.*;

import ilog.views.IlvApplyObject;
import ilog.views.maps.symbology.swing.IlvSymbologyTreeView;
import ilog.views.maps.symbology.swing.IlvSymbologyTreeViewActions;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.IlvSDMModel;

import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JTree;

import org.junit.Test;

/** The symbology tree view adds, edits, duplicates, hides and removes symbols in its model. */
public class IlvSymbologyTreeViewDisplayTest
{
    // toolbar order of the view's buttons
    static final int ADD_GROUP = 0, ADD_SYMBOL = 1, REMOVE = 2, EDIT = 3, DUPLICATE = 4, HIDE = 5,
        SHOW = 6;

    /** Actions as an application plugs them in: new nodes named "group"/"symbol", copies "copy". */
    static class Actions implements IlvSymbologyTreeViewActions {
        public void setView(IlvSymbologyTreeView view) {}
        Object add(IlvSDMModel sdm, String tag, Object parent, String name) {
            Object o = sdm.createNode(tag);
            sdm.setObjectProperty(o, "name", name);
            sdm.addObject(o, parent, null);
            return o;
        }
        public void createSymbol(IlvSDMModel sdm, Object parent, IlvApplyObject apply) {
            apply.apply(null, add(sdm, "symbol", parent, "symbol"));
        }
        public void createGroup(IlvSDMModel sdm, Object parent, IlvApplyObject apply) {
            apply.apply(null, add(sdm, "group", parent, "group"));
        }
        public void editSymbology(IlvSDMModel sdm, IlvApplyObject apply) {}
        public void editGroup(IlvSDMModel sdm, Object o, IlvApplyObject apply) {}
        public void editSymbol(IlvSDMModel sdm, Object o, IlvApplyObject apply) {
            sdm.setObjectProperty(o, "name", "edited");
            apply.apply(null, o);
        }
        public Object duplicateSymbol(IlvSDMModel sdm, Object o) {
            return add(sdm, sdm.getTag(o), null, "copy");
        }
        public Object dropSymbolAt(IlvSDMModel sdm, Object data, Double x, Double y) { return null; }
        public boolean isCreateSymbolEnabled(IlvSDMModel sdm) { return true; }
        public boolean isCreateGroupEnabled(IlvSDMModel sdm) { return true; }
        public boolean isEditSymbologyEnabled(IlvSDMModel sdm) { return true; }
        public boolean isEditGroupEnabled(IlvSDMModel sdm) { return true; }
        public boolean isEditSymbolEnabled(IlvSDMModel sdm) { return true; }
        public boolean isDuplicateSymbolEnabled(IlvSDMModel sdm) { return true; }
    }

    IlvSymbologyTreeView view;

    AbstractButton button(int i) {
        return (AbstractButton) view.getToolbar().getComponent(i);
    }

    void click(int i) {
        assertTrue("button " + i + " enabled", button(i).isEnabled());
        button(i).doClick(0);
    }

    Object selected() {
        return view.getTree().getSelectionPath().getLastPathComponent();
    }

    @Test
    public void addEditDuplicateHideRemove() {
        IlvSDMModel sdm = new IlvSDMModel();
        IlvSDMEngine engine = new IlvSDMEngine();
        engine.setModel(sdm);
        view = new IlvSymbologyTreeView(engine) {
            protected boolean isRemoveConfirmed(Object[] objects) {
                return true;
            }
        };
        view.setSymbologyTreeViewActions(new Actions());
        JTree tree = view.getTree();

        // Nothing selected: the new group goes to the top level and becomes the selection.
        click(ADD_GROUP);
        Object group = selected();
        assertEquals("group", sdm.getTag(group));
        assertEquals(Collections.singletonList(group), Collections.list(sdm.getObjects()));
        assertFalse(button(DUPLICATE).isEnabled()); // groups are not duplicated

        // A symbol added with the group selected goes into the group, and is selected in the
        // tree and in the engine.
        click(ADD_SYMBOL);
        Object symbol = selected();
        assertSame(group, sdm.getParent(symbol));
        assertTrue(engine.isSelected(symbol));

        // The copy is moved into the original's group and replaces it in the selection.
        click(DUPLICATE);
        Object copy = selected();
        assertNotSame(symbol, copy);
        assertEquals("copy", sdm.getObjectProperty(copy, "name"));
        assertSame(group, sdm.getParent(copy));
        assertTrue(engine.isSelected(copy));
        assertFalse(engine.isSelected(symbol));

        click(EDIT);
        assertEquals("edited", sdm.getObjectProperty(copy, "name"));
        assertSame(copy, selected());

        // Hiding the group hides its whole subtree; Show then becomes the only choice.
        tree.setSelectionPath(tree.getPathForRow(1));
        assertSame(group, selected());
        assertFalse(button(SHOW).isEnabled());
        click(HIDE);
        for (Object o : new Object[] { group, symbol, copy })
            assertEquals(Boolean.FALSE, sdm.getObjectProperty(o, "visible"));
        assertFalse(button(HIDE).isEnabled());
        assertTrue(button(SHOW).isEnabled());

        // Removing the group removes it with its symbols, from the model and from the tree.
        click(REMOVE);
        assertFalse(sdm.getObjects().hasMoreElements());
        assertEquals(0, tree.getModel().getChildCount(tree.getModel().getRoot()));
    }
}
