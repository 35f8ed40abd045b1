/*
 * Builds three graphic-layer data sources, each with one marker, and checks that the manager's
 * layers follow the map layer tree as layers are added, moved and removed. order() maps manager
 * layer indices back to map layer names, bottom first, so each assertion compares the manager's
 * stacking with the tree. The data source model is checked on its own: insertion order, lookup by
 * name, and clearing.
 */
package ilog.views.maps.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvPoint;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.graphic.IlvMapMarker;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

public class IlvMapLayerTreeModelTest {

    /**
     * Names both the source and its insertion layer, so the source can be looked up by name and
     * its layer shows in order().
     */
    private static IlvGraphicLayerDataSource source(IlvManager manager, String name) {
        IlvGraphicLayerDataSource s = new IlvGraphicLayerDataSource();
        s.setName(name);
        s.setManager(manager);
        s.add(new IlvMapMarker(new IlvPoint(1, 2)));
        s.getInsertionLayer().setName(name);
        return s;
    }

    /** The names of the map layers of the manager, bottom first. */
    private static String[] order(IlvManager manager) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        // Index 0 is the bottom layer; manager layers not owned by a map layer are skipped.
        for (int i = 0; i < manager.getLayersCount(); i++) {
            IlvMapLayer l = IlvMapLayer.get(manager.getManagerLayer(i));
            if (l != null)
                names.add(l.getName());
        }
        return names.toArray(new String[0]);
    }

    /** Sources and their layers are added, moved and removed; the manager layers follow
     *  the tree order, parents below children and earlier siblings below later ones. */
    @Test
    public void managerLayersFollowTree() throws Exception {
        IlvManager manager = new IlvManager();
        IlvMapDataSourceModel sources = IlvMapDataSourceProperty.GetMapDataSourceModel(manager);
        IlvMapLayerTreeModel tree = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
        IlvGraphicLayerDataSource roads = source(manager, "roads");
        IlvGraphicLayerDataSource towns = source(manager, "towns");
        IlvGraphicLayerDataSource rivers = source(manager, "rivers");
        // Towns is inserted first, so it is the first child of the sources root, whatever the tree
        // order.
        for (IlvGraphicLayerDataSource s : new IlvGraphicLayerDataSource[] {towns, roads, rivers})
            sources.insert(s);
        tree.addChild(null, roads.getInsertionLayer());
        tree.addChild(null, towns.getInsertionLayer());
        // Index 0 puts rivers below roads and towns, giving rivers, roads, towns from the bottom.
        tree.addChild(null, rivers.getInsertionLayer(), 0);
        // Starting the sources loads each one's single marker into its insertion layer.
        sources.start();
        assertSame(roads, sources.getDataSource("roads"));
        assertSame(towns.getNode(), ((DefaultMutableTreeNode)sources.getRoot()).getFirstChild());
        assertArrayEquals(new String[] {"rivers", "roads", "towns"}, order(manager));
        assertEquals(1, roads.getInsertionLayer().getManagerLayer().getCardinal());

        // a child layer goes right above its parent
        IlvMapLayer bridges = new IlvMapLayer();
        bridges.setName("bridges");
        bridges.insert(new IlvManagerLayer());
        tree.addChild(roads.getInsertionLayer(), bridges);
        // Adding a layer to the tree attaches it to the manager of its parent.
        assertSame(manager, bridges.getManager());
        assertArrayEquals(new String[] {"rivers", "roads", "bridges", "towns"}, order(manager));

        // moving roads on top takes its child along
        tree.removeNodeFromParent(roads.getInsertionLayer().getNode());
        // After the removal the root has two children, so index 2 is the end of the list, the top;
        // bridges moves with its parent.
        tree.insertNodeInto(roads.getInsertionLayer().getNode(), (DefaultMutableTreeNode)tree.getRoot(), 2);
        assertArrayEquals(new String[] {"rivers", "towns", "roads", "bridges"}, order(manager));

        // removing a layer removes its subtree from the manager
        tree.removeChild(roads.getInsertionLayer());
        assertArrayEquals(new String[] {"rivers", "towns"}, order(manager));
        // Bridges is gone from the tree with its parent, which leaves two top-level layers.
        assertNull(tree.findNode(bridges, false));
        assertEquals(2, tree.getChildren(null).length);

        sources.clear();
        // clear empties the data source model, so no name finds a source.
        assertNull(sources.getDataSource("towns"));
    }
}
