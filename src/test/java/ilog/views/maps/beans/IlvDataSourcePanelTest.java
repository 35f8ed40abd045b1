/*
 * Writes a one-feature shapefile to a temporary directory and loads it through an
 * IlvShapeDataSource registered in the manager's data source model. It then checks
 * IlvDataSourcePanel against that source. The panel shares the manager with a layer tree. Its
 * source tree must show one row whose label and tooltip come from the source and its layer.
 * Selecting that row must select the layer's node in the layer tree. A Delete key press must
 * remove the source from both the tree and the model.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.datasource.IlvMapDataSourceModel;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.datasource.IlvShapeDataSource;
import ilog.views.maps.format.shapefile.IlvSHPWriter;
import ilog.views.maps.geometry.IlvMapLineString;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTree;

import org.junit.Test;

public class IlvDataSourcePanelTest {

    /** The panel lists the data sources of the manager, shows the layers a source fills,
     *  reveals its layer in the layer tree, and the Delete key removes a source. */
    @Test
    public void panelShowsSourcesAndLayers() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("ds").toFile();
        String shp = new File(dir, "roads.shp").getPath();
        // The writer fills both the .shp file and its .shx index. A single two-point line string
        // gives the layer exactly one object, which the cardinal check confirms.
        IlvSHPWriter writer = new IlvSHPWriter(shp, new File(dir, "roads.shx").getPath());
        IlvMapLineString line = new IlvMapLineString(new IlvCoordinate(0, 0));
        line.lineTo(new IlvCoordinate(1, 1));
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(line);
        writer.writeFeature(f);
        writer.close();

        IlvManager manager = new IlvManager();
        IlvShapeDataSource source = new IlvShapeDataSource(shp);
        source.setManager(manager);
        IlvMapDataSourceModel sources = IlvMapDataSourceProperty.GetMapDataSourceModel(manager);
        sources.insert(source);
        // Starting the model loads the inserted source into its insertion layer; the cardinal of 1
        // shows the single line was read.
        sources.start();
        IlvMapLayer layer = source.getInsertionLayer();
        layer.setName("roads");
        // The layer goes under the root (null parent) of the manager's layer tree model, so the
        // layer tree has a node for the panel to select.
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, layer);
        assertEquals(1, layer.getManagerLayer().getCardinal());

        IlvDataSourcePanel panel = new IlvDataSourcePanel();
        IlvLayerTree layerTree = new IlvLayerTree();
        layerTree.setManager(manager);
        panel.setLayerTree(layerTree);
        panel.setManager(manager);
        // Uses the search helper of IlvLayerTreePanelTest to reach the panel's source tree.
        JTree tree = IlvLayerTreePanelTest.find(panel, IlvDataSourceTree.class);
        assertEquals(1, tree.getRowCount());
        // Asks the renderer for the first row the way the tree would paint it: unselected,
        // collapsed, as a leaf and without focus. The component it returns is a JLabel.
        Component cell = tree.getCellRenderer().getTreeCellRendererComponent(
            tree, tree.getPathForRow(0).getLastPathComponent(), false, false, true, 0, false);
        assertEquals(source.getDescription(), ((JLabel)cell).getText());
        assertTrue(((JLabel)cell).getToolTipText().contains(layer.getName()));

        tree.setSelectionRow(0);
        assertSame(layer.getNode(), layerTree.getSelectionPath().getLastPathComponent());

        // Calling the key listeners directly runs the deletion synchronously, before the row
        // counts are checked.
        KeyEvent delete = new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE,
                                       KeyEvent.CHAR_UNDEFINED);
        for (java.awt.event.KeyListener l : tree.getKeyListeners())
            l.keyPressed(delete);
        assertEquals(0, tree.getRowCount());
        assertEquals(0, ((javax.swing.tree.TreeNode)sources.getRoot()).getChildCount());
        panel.setManager(null);
    }
}
