/*
 * Checks the layer tree and its panel against the manager they edit. Helpers build named map
 * layers in a manager's layer tree model, list the resulting manager layer order, send plain mouse
 * events and find a nested component. The main test drives the tree the way a user does, through
 * the check box, the in-place editor, dragging, the popup menu and the style sheet, and checks the
 * manager after each step. The other tests cover layers hidden from the tree, whose nodes stay in
 * the model.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.IlvGraphicLayerDataSource;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.Component;
import java.awt.Container;
import java.awt.IllegalComponentStateException;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

public class IlvLayerTreePanelTest {

    /** A map layer filled by a graphic data source, in the layer tree of the manager. */
    static IlvMapLayer layer(IlvManager manager, String name) {
        // The data source creates the map layer. One marker gives it content, then its insertion
        // layer is named, given a default style when it has none, and added at the root of the
        // layer tree model.
        IlvGraphicLayerDataSource s = new IlvGraphicLayerDataSource();
        s.setName(name);
        s.setManager(manager);
        s.add(new IlvMapMarker(new IlvPoint(1, 2)));
        IlvMapLayer layer = s.getInsertionLayer();
        layer.setName(name);
        if (layer.getStyle() == null)
            layer.setStyle(new IlvMapStyle());
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, layer);
        return layer;
    }

    /** The names of the map layers of the manager, bottom first. */
    static String[] order(IlvManager manager) {
        // Walks manager layers from index 0 upward and keeps only those that carry a map layer, so
        // names come bottom first.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < manager.getLayersCount(); i++)
            if (IlvMapLayer.get(manager.getManagerLayer(i)) != null)
                names.add(IlvMapLayer.get(manager.getManagerLayer(i)).getName());
        return names.toArray(new String[0]);
    }

    static void mouse(Component c, int id, int x, int y) {
        // With modifiers 0 and the popup flag false, these events act as plain presses and
        // releases.
        c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false));
    }

    static <T> T find(Container c, Class<T> type) {
        // Depth-first: a matching child is returned before its own children are searched, and null
        // comes back when nothing matches.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container)child, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** The tree shows the layers; its check box, rename, drag and delete change the
     *  manager; the sheet edits the style of the selected layer. */
    @Test
    public void treeEditsManagerLayers() {
        IlvManager manager = new IlvManager();
        IlvManagerView view = new IlvManagerView(manager);
        IlvMapLayer rivers = layer(manager, "rivers");
        IlvMapLayer roads = layer(manager, "roads");
        IlvMapLayer towns = layer(manager, "towns");
        IlvLayerTreePanel panel = new IlvLayerTreePanel();
        panel.setView(view);
        IlvLayerTree tree = panel.getLayerTree();
        assertEquals(3, tree.getRowCount());
        assertEquals("roads", tree.getPathForRow(1).getLastPathComponent().toString());

        // check box of "roads": hidden in the view
        Rectangle r = tree.getRowBounds(1);
        // A press 3 pixels inside the row lands on the check box at the start of that row.
        mouse(tree, MouseEvent.MOUSE_PRESSED, r.x + 3, r.y + 3);
        assertFalse(roads.getStyle().isVisibleInView());
        assertFalse(manager.isVisible(view, roads.getManagerLayer().getIndex()));

        // rename "towns" in place
        tree.startEditingAtPath(tree.getPathForRow(2));
        find(tree, JTextField.class).setText("cities");
        tree.stopEditing();
        assertEquals("cities", towns.getManagerLayer().getName());

        // drag "rivers" onto "cities": drawn on top
        int x = r.x + new JCheckBox().getPreferredSize().width + 5;
        // The x computed above lies past the check box width, so this press lands on the label and
        // starts a drag instead of toggling visibility.
        mouse(tree, MouseEvent.MOUSE_PRESSED, x, tree.getRowBounds(0).y + 3);
        mouse(tree, MouseEvent.MOUSE_RELEASED, x, tree.getRowBounds(2).y + 3);
        assertArrayEquals(new String[] {"roads", "cities", "rivers"}, order(manager));

        // the sheet of the selected layer edits its style
        tree.setSelectionRow(2);
        // Row 2 now holds rivers, so selecting it must make rivers' style the sheet's target.
        assertEquals(rivers.getStyle(), panel.getStylePropertySheet().getTarget());
        JTable table = panel.getStylePropertySheet().getTable();
        // Column 0 holds property names and column 1 their values, and a value set through the
        // table must reach the style.
        for (int i = 0; i < table.getRowCount(); i++)
            if ("alpha".equals(table.getValueAt(i, 0)))
                table.setValueAt(0.5f, i, 1);
        assertEquals(0.5f, rivers.getStyle().getAlpha(), 0);

        // delete "roads" from the popup menu of its row, the mouse passing over "cities" after
        try {
            // The last argument marks this press on row 0, which is roads, as a popup trigger.
            tree.processMouseEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, x,
                                                  tree.getRowBounds(0).y + 3, 1, true));
        } catch (IllegalComponentStateException headless) {
            // the menu cannot show without a screen; the node it acts on is set before
        }
        // The tooltip request over row 1 moves the mouse over cities, yet the delete below must
        // still act on roads.
        tree.getToolTipText(new MouseEvent(tree, MouseEvent.MOUSE_MOVED, 0, 0, x,
                                           tree.getRowBounds(1).y + 3, 0, false));
        // The menu item is matched by the text under this resource key, so the match holds
        // whatever text the key gives.
        String delete = IlvMapUtil.getString(IlvLayerTree.class, "IlvLayerTree.DeleteLayerMenuItem");
        for (Component item : tree.getPopupMenu().getComponents())
            if (delete.equals(((JMenuItem)item).getText()))
                ((JMenuItem)item).doClick();
        assertArrayEquals(new String[] {"cities", "rivers"}, order(manager));
        // The removed layer is also detached from the manager.
        assertNull(roads.getManagerLayer().getManager());
    }

    /** A layer hidden from the tree keeps its place: removing a later sibling removes that one,
     *  a layer added after it shows, and showing all gives back the tree order. */
    @Test
    public void hiddenLayersKeepTheirPlace() {
        IlvManager manager = new IlvManager();
        IlvMapLayer rivers = layer(manager, "rivers");
        IlvMapLayer roads = layer(manager, "roads");
        IlvMapLayer towns = layer(manager, "towns");
        IlvLayerTree tree = new IlvLayerTree();
        tree.setManager(manager);
        IlvMapLayerTreeModel model = tree.getLayerTreeModel();
        // rivers is hidden from the tree only, so it stays in the model and in the manager.
        rivers.getStyle().setVisibleInTree(false);
        IlvLayerTree.updateNodesVisibility(model);
        model.reload();
        model.removeChild(towns);
        // With rivers hidden, removing towns must remove towns itself and not the child at a
        // shifted index.
        assertArrayEquals(new String[] {"rivers", "roads"}, order(manager));
        layer(manager, "parks");
        assertEquals(2, tree.getRowCount());
        IlvLayerTree.showInTreeRecursive((IlvMapLayerTreeNode)model.getRoot());
        IlvLayerTree.updateNodesVisibility(model);
        model.reload();
        assertEquals("rivers", tree.getPathForRow(0).getLastPathComponent().toString());
        // Once every node is shown again, rivers is back at row 0 and parks comes last.
        assertEquals("parks", tree.getPathForRow(2).getLastPathComponent().toString());
    }

    /** A layer hidden from the tree leaves it and the manager when removed. */
    @Test
    public void hiddenLayerIsRemoved() {
        IlvManager manager = new IlvManager();
        IlvMapLayer rivers = layer(manager, "rivers");
        layer(manager, "roads");
        IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
        rivers.getStyle().setVisibleInTree(false);
        IlvLayerTree.updateNodesVisibility(model);
        model.removeChild(rivers);
        assertArrayEquals(new String[] {"roads"}, order(manager));
        // The real child count includes hidden children, so 1 means rivers left the model and not
        // just the visible rows.
        assertEquals(1, ((IlvMapLayerTreeNode)model.getRoot()).getRealChildCount());
    }
}
