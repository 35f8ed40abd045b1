/*
 * Drives IlvSymbologyTreeView through its toolbar buttons, with an Actions implementation that
 * creates and edits nodes directly in the SDM model. After each click it checks the model, the
 * tree selection, the engine selection and the marker drawn for a symbol. button fetches a toolbar
 * component by its fixed index, and click asserts that the button is enabled before pressing it.
 * selected reads the last node of the tree's selection path. Each test builds a fresh model and
 * engine and hands the view its actions before any click.
 */
package ilog.views.maps.symbology;

import static org.junit.Assert.*;

import ilog.views.IlvApplyObject;
import ilog.views.graphic.IlvMarker;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.symbology.swing.IlvSymbologyTreeView;
import ilog.views.maps.symbology.swing.IlvSymbologyTreeViewActions;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.IlvSDMModel;

import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JTree;

import org.junit.Test;

/**
 * The symbology tree view adds, edits, duplicates, hides and removes symbols in its model; their
 * markers follow.
 */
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
            // The new node is passed back to the view through apply. The test then finds it
            // selected in the tree and in the engine.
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
            // The copy is added at the top level, with a null parent. The test expects it in the
            // original's group afterwards, so the move must come from the view.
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
        // doClick(0) presses with no hold delay and runs the button's actions before returning, so
        // checks can follow at once.
        button(i).doClick(0);
    }

    /**
     * This is only called after an action or a row selection has selected something.
     */
    Object selected() {
        return view.getTree().getSelectionPath().getLastPathComponent();
    }

    @Test
    public void addEditDuplicateHideRemove() {
        IlvSDMModel sdm = new IlvSDMModel();
        IlvSDMEngine engine = new IlvSDMEngine();
        engine.setModel(sdm);
        view = new IlvSymbologyTreeView(engine) {
            // Answers yes to the removal check, so Remove needs no user.
            protected boolean isRemoveConfirmed(Object[] objects) {
                return true;
            }
        };
        // The buttons call into these actions, so they must be set before any click.
        view.setSymbologyTreeViewActions(new Actions());
        JTree tree = view.getTree();

        // Nothing selected: the new group goes to the top level and becomes the selection.
        click(ADD_GROUP);
        Object group = selected();
        assertEquals("group", sdm.getTag(group));
        // The model's top level must hold exactly the new group.
        assertEquals(Collections.singletonList(group), Collections.list(sdm.getObjects()));
        assertFalse(button(DUPLICATE).isEnabled()); // groups are not duplicated

        // A symbol added with the group selected goes into the group, and is selected in the
        // tree and in the engine.
        click(ADD_SYMBOL);
        Object symbol = selected();
        assertSame(group, sdm.getParent(symbol));
        // The view must select the new symbol in the engine as well as in the tree.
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
        // The group is still visible, so only Hide is offered.
        assertFalse(button(SHOW).isEnabled());
        click(HIDE);
        for (Object o : new Object[] { group, symbol, copy })
            assertEquals(Boolean.FALSE, sdm.getObjectProperty(o, "visible"));
        assertFalse(button(HIDE).isEnabled());
        assertTrue(button(SHOW).isEnabled());

        // Removing the group removes it with its symbols, from the model and from the tree.
        click(REMOVE);
        assertFalse(sdm.getObjects().hasMoreElements());
        // The tree model must drop the removed nodes too, leaving its root with no children.
        assertEquals(0, tree.getModel().getChildCount(tree.getModel().getRoot()));
    }

    /**
     * A symbol's marker follows its edits: moved in the map's system (spherical Mercator, Snyder
     * 7-1, 7-2, with a false northing, so not symmetric about the equator), out of the map while
     * the symbol is hidden.
     */
    @Test
    public void markerFollowsEditedSymbol() {
        IlvSDMModel sdm = new IlvSDMModel();
        IlvSDMEngine engine = new IlvSDMEngine();
        IlvMercatorProjection mercator = new IlvMercatorProjection();
        // With a false northing of 1e6, a latitude and its negative no longer give northings of
        // equal size.
        mercator.setFalseNorthing(1e6);
        // The system is set on the grapher before the model is attached, so the marker is placed
        // in Mercator coordinates.
        engine.getGrapher().setNamedProperty(new IlvCoordinateSystemProperty(
            new IlvProjectedCoordinateSystem("Mercator", mercator)));
        engine.setModel(sdm);
        Object symbol = sdm.createNode("symbol");
        // Longitude and latitude are strings in degrees; the edit below moves longitude from 2.5
        // to 3.5.
        sdm.setObjectProperty(symbol, "longitude", "2.5");
        sdm.setObjectProperty(symbol, "latitude", "48");
        sdm.addObject(symbol, null, null);
        view = new IlvSymbologyTreeView(engine);
        view.setSymbologyTreeViewActions(new Actions() {
            public void editSymbol(IlvSDMModel sdm, Object o, IlvApplyObject apply) {
                sdm.setObjectProperty(o, "longitude", "3.5");
                apply.apply(null, o);
            }
        });
        // Row 0 is the root, so row 1 selects the symbol that Edit works on.
        view.getTree().setSelectionRow(1);

        click(EDIT);
        IlvMarker marker = (IlvMarker) engine.getGraphic(symbol, false);
        // Spherical Mercator uses x = R·λ, so 3.5° = 0.061087 rad. It uses y = R·ln tan(45° +
        // φ/2), so 48° gives ln tan 69° = ln 2.605089 ≈ 0.957. The marker's y is the negated
        // northing including the false northing, about −(1e6 + 0.957 R).
        double r = IlvEllipsoid.SPHERE.getA();
        assertEquals(r * Math.toRadians(3.5), marker.getPoint().x, 1);
        assertEquals(-1e6 - r * Math.log(Math.tan(Math.toRadians(45 + 48 / 2.))),
                     marker.getPoint().y, 1);
        // While the symbol is visible, the marker sits in the engine's grapher; Hide takes it out,
        // leaving it with no bag.
        assertSame(engine.getGrapher(), marker.getGraphicBag());
        click(HIDE);
        assertNull(marker.getGraphicBag());
    }
}
