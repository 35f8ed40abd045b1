/*
 * Runs the export dialog against the Oracle exporter, end to end. The connection is entered in the
 * dialog's settings box, one layer is checked, and Export is pressed. The test then reads the
 * database through the connection held by the exporter's panel to see which layer became a table.
 * The lookup and modal-answer helpers come from IlvMapExportDialogDisplayTest, and all Swing work
 * runs on the event thread.
 */
package ilog.views.maps.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.beans.IlvLayerTree;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeNode;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOUtil;
import ilog.views.maps.geometry.IlvMapPoint;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvSDOExporterDisplayTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** From the export dialog, the user connects to Oracle and exports the checked layer. */
    @Test(timeout = 60000)
    public void exportsTheCheckedLayerToOracle() throws Exception {
        IlvManager manager = new IlvManager();
        // (a line: the export region drops points, whose bounds are empty)
        IlvMapLayer roads = ExportLayers.load(manager, dir.getRoot() + "/roads",
            new IlvMapGeometry[] {ExportLayers.line(0.1, 0.1, 0.2, 0.3)}, new String[] {"R1"}, new int[] {1});
        // This second layer stays unchecked and is never named; it is there to show that only the
        // checked layer reaches the database.
        ExportLayers.load(manager, dir.getRoot() + "/wells",
            new IlvMapGeometry[] {new IlvMapPoint(new IlvCoordinate(1, 2))}, new String[] {"W1"}, new int[] {1});
        roads.setName("roads");
        IlvSDOExporter oracle = new IlvSDOExporter();
        IlvMapExportDialog[] d = new IlvMapExportDialog[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                d[0] = new IlvMapExportDialog(new IlvManagerView(manager));
                d[0].registerVectorExporter(oracle);
                d[0].setVisible(true);
            });
            // Two items are the "Do not export" entry and the single registered Oracle exporter.
            JComboBox combo = IlvMapExportDialogDisplayTest.find(d[0], JComboBox.class, b -> b.getItemCount() == 2);
            SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(oracle));
            // For this exporter the settings button reads "Connection..." once it is selected,
            // which is why it is looked up after the combo change.
            JButton settings = IlvMapExportDialogDisplayTest.find(d[0], JButton.class, b -> "Connection...".equals(b.getText()));
            // the user enters the connection, connects, and closes the settings with OK
            IlvMapExportDialogDisplayTest.answer(settings, "Oracle connection settings", w -> {
                SDOConnectionPanel p = IlvMapExportDialogDisplayTest.find(w, SDOConnectionPanel.class, null);
                p.setUser("scott");
                p.setPassword("tiger");
                p.setSid("DIALOG");
                IlvMapExportDialogDisplayTest.find(p, JButton.class, b -> "Connect".equals(b.getText())).doClick();
                IlvMapExportDialogDisplayTest.find(w, JButton.class,
                    b -> b.getText().equals(UIManager.getString("OptionPane.okButtonText"))).doClick();
            });
            // the user checks the roads layer and exports
            JButton export = IlvMapExportDialogDisplayTest.find(d[0], JButton.class, b -> "Export".equals(b.getText()));
            IlvLayerTree tree = IlvMapExportDialogDisplayTest.find(d[0], IlvLayerTree.class, null);
            // As in the dialog test, the press targets the check box area at the row's left edge,
            // and Export runs in the same event-thread task, after the row is checked.
            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < tree.getRowCount(); i++)
                    if (((IlvMapLayerTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject() == roads) {
                        Rectangle r = tree.getRowBounds(i);
                        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                                                          r.x + 3, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
                    }
                export.doClick();
            });
            // The exporter's panel keeps the connection the dialog made, and the test reads the
            // database through it.
            Connection c = oracle.getConnectionPanel().getConnection().getConnection();
            // Only the SID was typed, so the host and port in the URL are the panel's defaults.
            assertEquals("jdbc:oracle:thin:@localhost:1521:DIALOG", oracle.getConnectionPanel().getConnection().getUrl());
            // Only the roads layer has a table, in upper case with its GEOMETRY column; the
            // unchecked wells layer has none.
            assertArrayEquals(new String[] {"ROADS.GEOMETRY"}, IlvObjectSDOUtil.GetAllLayers(c, "scott", true));
            // One geometry row matches the single line the roads layer holds.
            assertEquals(1, IlvObjectSDOUtil.GetGeometriesCount(c, "ROADS"));
        } finally {
            // The dialog is disposed on the event thread even when an assertion fails.
            SwingUtilities.invokeAndWait(() -> {
                if (d[0] != null)
                    d[0].dispose();
            });
        }
    }
}
