/*
 * Drives the map export dialog on the Swing event thread the way a user would. It picks a format
 * in the combo box, answers the modal boxes and the file chooser, checks a layer row in the tree,
 * and presses Export. Each click that opens a modal dialog goes through answer. That method starts
 * a watcher thread first, because the click does not return while the dialog is open. press also
 * records each option pane message in the shared errors list. find is the depth-first component
 * lookup that the other display tests in this package reuse.
 */
package ilog.views.maps.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.beans.IlvLayerTree;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeNode;
import ilog.views.maps.geometry.IlvMapPoint;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The export dialog lists the exporters, exports the layers the user checks to the folder
 * the user picks, and tells the user what is missing. */
public class IlvMapExportDialogDisplayTest {

    /**
     * The rule makes a new temporary folder for each test and deletes it afterwards, so the in and
     * out folders start empty.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The messages of the error boxes answered. */
    private final List<Object> errors = new ArrayList<>();

    /**
     * The timeout ends the run if a modal dialog is never answered, because the blocked
     * invokeAndWait would otherwise wait forever.
     */
    @Test(timeout = 60000)
    public void exportsTheCheckedLayersToThePickedFolder() throws Exception {
        IlvManager manager = new IlvManager();
        String in = dir.newFolder("in").getPath();
        // Each layer holds one point with a name and an integer value; both layers go into the
        // same manager that the dialog's view shows.
        IlvMapLayer towns = ExportLayers.load(manager, in + "/towns",
            new IlvMapGeometry[] {new IlvMapPoint(new IlvCoordinate(2.35, 48.85))}, new String[] {"Paris"}, new int[] {1});
        IlvMapLayer wells = ExportLayers.load(manager, in + "/wells",
            new IlvMapGeometry[] {new IlvMapPoint(new IlvCoordinate(0, 0))}, new String[] {"W1"}, new int[] {1});
        towns.setName("towns");
        wells.setName("wells");
        File out = dir.newFolder("out");
        IlvShapeExporter shape = new IlvShapeExporter();
        // A one-element array lets the event-thread lambdas assign the dialog and lets the finally
        // block dispose of it.
        IlvMapExportDialog[] d = new IlvMapExportDialog[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                d[0] = new IlvMapExportDialog(new IlvManagerView(manager));
                d[0].registerVectorExporter(shape);
                d[0].registerVectorExporter(new IlvKMLExporter());
                d[0].setVisible(true);
            });
            // Three items means the "Do not export" entry plus the two registered exporters, which
            // tells this combo apart from any other in the dialog.
            JComboBox combo = find(d[0], JComboBox.class, c -> c.getItemCount() == 3);
            assertEquals(Arrays.asList("Do not export", "ESRI shapefile", "KML / KMZ"),
                Arrays.asList(combo.getItemAt(0).toString(), combo.getItemAt(1).toString(), combo.getItemAt(2).toString()));
            JButton export = find(d[0], JButton.class, b -> "Export".equals(b.getText()));
            JButton settings = find(d[0], JButton.class, b -> "Settings...".equals(b.getText()));
            // With no format chosen the Settings button starts disabled; it becomes usable once an
            // exporter is selected.
            assertFalse(settings.isEnabled());

            // no format chosen: an error box says so and the dialog stays open
            press(export, "Export error", w -> find(w, JButton.class, b -> b.getText().equals(UIManager.getString("OptionPane.okButtonText"))).doClick());
            // The dialog must still be showing after the error, so Export validates before
            // closing.
            assertTrue(d[0].isShowing());

            // The user picks the shapefile format, then its folder in the chooser behind the button.
            SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(shape));
            assertEquals("Folder...", settings.getText());
            // The chooser dialog has no option pane, so press records nothing here and errors
            // keeps only the two export errors.
            press(settings, "Choose the export folder", w -> {
                JFileChooser fc = find(w, JFileChooser.class, null);
                fc.setSelectedFile(out);
                fc.approveSelection();
            });
            // Approving the chooser stores the chosen folder in the exporter, which is where the
            // files are later written.
            assertEquals(out.getPath(), shape.getExportDirectory());

            // no layer checked: another error box
            press(export, "Export error", w -> find(w, JButton.class, b -> b.getText().equals(UIManager.getString("OptionPane.okButtonText"))).doClick());
            // The list holds the messages in the order the two error boxes appeared.
            assertEquals(Arrays.asList("Choose an export format.", "Check at least one layer to export."), errors);

            // The user clicks the check box of the wells row, and Export writes that layer only.
            IlvLayerTree tree = find(d[0], IlvLayerTree.class, null);
            // The press and the Export click run in one event-thread task; dispatchEvent handles
            // the press synchronously, so the row is checked before Export reads the tree.
            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < tree.getRowCount(); i++)
                    if (((IlvMapLayerTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject() == wells) {
                        Rectangle r = tree.getRowBounds(i);
                        // The press lands 3 pixels inside the row's left edge at half its height,
                        // the spot the row's check box takes.
                        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                                                          r.x + 3, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
                    }
                export.doClick();
            });
            // A successful export closes the dialog, unlike the two failed attempts above.
            assertFalse(d[0].isShowing());
            String[] files = out.list();
            Arrays.sort(files);
            // Only the wells layer is written, and its files are named after the layer; the
            // unchecked towns layer leaves nothing.
            assertEquals(Arrays.asList("wells.dbf", "wells.shp", "wells.shx"), Arrays.asList(files));
            // The well lies in the export region: 100 header bytes and one 28-byte point record.
            assertEquals(128, new File(out, "wells.shp").length());
        } finally {
            // Disposal runs on the event thread even when an assertion failed, so no dialog
            // outlives the test.
            SwingUtilities.invokeAndWait(() -> {
                if (d[0] != null)
                    d[0].dispose();
            });
        }
    }

    /** Presses b and answers the modal dialog titled title, noting the message of its option pane. */
    private void press(JButton b, String title, Consumer<Window> answer) throws Exception {
        // The option pane is looked up before answering, since answering may close the dialog;
        // windows without one, such as a file chooser, are answered but not recorded.
        answer(b, title, w -> {
            JOptionPane p = find(w, JOptionPane.class, null);
            if (p != null)
                errors.add(p.getMessage());
            answer.accept(w);
        });
    }

    /**
     * Presses b on the event thread; a second thread waits (10 s at most) for the modal dialog
     * titled title and answers it on the event thread.
     */
    public static void answer(AbstractButton b, String title, Consumer<Window> answer) throws Exception {
        // The watcher polls every window title rather than a reference, because the dialog is
        // created inside the click and cannot be known beforehand.
        new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                        // The answer is queued on the event thread; the modal dialog's own event
                        // loop runs it while doClick below is still blocked.
                        SwingUtilities.invokeLater(() -> answer.accept(w));
                        return;
                    }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // On interruption, or after the last try, the thread just ends; a dialog that
                    // shows up later is left unanswered and only the test timeout ends the wait.
                    return;
                }
            }
        }).start();
        // The watcher is started before the click because invokeAndWait does not return until the
        // modal dialog opened by doClick is closed.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /**
     * Searches the tree in pre-order: each child is tested before its own children and before its
     * next sibling, so the first match in that order is returned. A null predicate accepts any
     * component of class k, and the result is null when nothing matches.
     */
    public static <T extends Component> T find(Container c, Class<T> k, Predicate<T> p) {
        for (Component x : c.getComponents()) {
            if (k.isInstance(x) && (p == null || p.test(k.cast(x))))
                return k.cast(x);
            // Only containers are searched further; a match found deeper ends the search at once.
            T t = x instanceof Container ? find((Container) x, k, p) : null;
            if (t != null)
                return t;
        }
        return null;
    }
}
