/*
 * Drives the MapViewer example through Swing. It writes one-feature shapefiles into a temporary
 * folder and starts the viewer on them on the event thread. It then finds beans, dialogs and
 * buttons by a depth-first search of the component tree to check what the user would see. The
 * tests cover the joined beans and the read-error message, the printed legend, the rotate button
 * with the annotation layer, and saving after opening. Each disposes the viewer on the event
 * thread in a finally block and has a 60-second timeout, since some poll for windows that appear
 * later.
 */
package ilog.views.maps.example;

import static ilog.views.maps.export.IlvMapExportDialogDisplayTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvJAutomaticScaleBar;
import ilog.views.maps.beans.IlvJCompass;
import ilog.views.maps.beans.IlvJMapLegend;
import ilog.views.maps.beans.IlvJMapsManagerViewControlBar;
import ilog.views.maps.beans.IlvJMouseCoordinateViewer;
import ilog.views.maps.beans.IlvJOverview;
import ilog.views.maps.beans.IlvLayerTreePanel;
import ilog.views.maps.beans.IlvMapLegend;
import ilog.views.maps.beans.IlvMapAnnotationToolBar;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.export.IlvMapExportDialogDisplayTest;
import ilog.views.maps.format.shapefile.IlvDBFAttributeInfo;
import ilog.views.maps.format.shapefile.IlvDBFWriter;
import ilog.views.maps.format.shapefile.IlvSHPWriter;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.interactor.IlvManagerViewRotateInteractor;
import ilog.views.maps.print.IlvMapPageEditor;
import ilog.views.maps.print.IlvMapPrintableDocument;
import ilog.views.maps.print.IlvMapPrintingController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapViewerDisplayTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Searches depth first in component order and returns the first instance of type; a matching
     * component's own children are not searched, and null means no match anywhere below c.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            // A component that is neither of the type nor a container gives null, so the loop
            // moves on to the next sibling.
            T t = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container)k, type) : null;
            if (t != null)
                return t;
        }
        return null;
    }

    /** Writes the shapefile NAME.shp (with its .shx and .dbf) holding one feature of geometry g. */
    String shapefile(String name, IlvMapGeometry g) throws Exception {
        // base is the path without extension, shared by the three files as the shapefile format
        // needs.
        String base = new File(dir.getRoot(), name).getPath();
        // The attribute table has the single string column NAME, so the .dbf row written below
        // holds just "A1".
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] {"NAME"},
            new Class[] {IlvStringAttribute.class}, new boolean[] {true});
        IlvSHPWriter shp = new IlvSHPWriter(base + ".shp", base + ".shx");
        IlvDBFWriter dbf = new IlvDBFWriter(new IlvDBFAttributeInfo(info), base + ".dbf");
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(g);
        shp.writeFeature(f);
        dbf.writeAttributes(new IlvFeatureAttributeProperty(info,
            new IlvFeatureAttribute[] {new IlvStringAttribute("A1")}));
        // Both writers are closed before the path is returned, so the viewer reads complete files.
        shp.close();
        dbf.close();
        return base + ".shp";
    }

    /** A roads shapefile: one line from (-5, 43) to (8, 51). */
    String roads() throws Exception {
        IlvMapLineString line = new IlvMapLineString(new IlvCoordinate(-5, 43));
        line.lineTo(new IlvCoordinate(8, 51));
        return shapefile("roads", line);
    }

    /** A towns shapefile: one point at (2, 48). */
    String towns() throws Exception {
        // The point is stored as a multipoint holding one coordinate.
        IlvMapMultiPoint points = new IlvMapMultiPoint();
        points.addPoint(new IlvCoordinate(2, 48));
        return shapefile("towns", points);
    }

    /** Starts the viewer on the files, as its main does, and returns it once they are open. */
    static MapViewer start(String... files) throws Exception {
        // A one-element array carries the viewer out of the lambda, which cannot assign a local
        // variable; invokeAndWait ensures construction, showing and every open have run on the
        // event thread before it is read.
        MapViewer[] viewer = new MapViewer[1];
        SwingUtilities.invokeAndWait(() -> {
            viewer[0] = new MapViewer();
            viewer[0].setVisible(true);
            for (String file : files)
                viewer[0].open(file);
        });
        return viewer[0];
    }

    /** The viewer shows a shapefile in its view with every bean joined to that view, and tells
     *  the user about a file it cannot read. */
    @Test(timeout = 60000)
    public void showsShapefileWithBeans() throws Exception {
        // Eight arbitrary bytes, too short to be a shapefile, make the viewer fail on open.
        File bad = dir.newFile("bad.shp");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        }

        MapViewer v = start(roads());
        try {
            IlvJOverview overview = find(v, IlvJOverview.class);
            IlvManagerView view = overview.getView();
            assertTrue(view.isShowing());
            IlvMapLayer[] layers = IlvMapLayerTreeProperty.GetMapLayerTreeModel(view.getManager())
                .getChildren(null);
            assertEquals(1, layers.length);
            assertEquals("roads.shp", layers[0].getName());
            // The layer holds one graphic, the single line written by roads().
            assertEquals(1, layers[0].getManagerLayer().getCardinal());
            // the map is centred in the view and fits inside it
            IlvRect r = view.getManager().computeBBox(view.getTransformer());
            assertTrue(r.x >= 0 && r.y >= 0 && r.x + r.width <= view.getWidth()
                && r.y + r.height <= view.getHeight());
            assertEquals(view.getWidth() / 2.0, r.getCenterX(), 1);
            assertEquals(view.getHeight() / 2.0, r.getCenterY(), 1);
            // Each bean is found anywhere in the frame and must hold the very same view object as
            // the overview.
            assertSame(view, find(v, IlvJMapsManagerViewControlBar.class).getView());
            assertSame(view, find(v, IlvMapAnnotationToolBar.class).getView());
            assertSame(view, find(v, IlvLayerTreePanel.class).getView());
            assertSame(view, find(v, IlvJMapLegend.class).getView());
            assertSame(view, find(v, IlvJCompass.class).getView());
            assertSame(view, find(v, IlvJAutomaticScaleBar.class).getView());
            assertSame(view, find(v, IlvJMouseCoordinateViewer.class).getView());

            // invokeLater leaves the test thread free to look for the message while the open runs
            // on the event thread; waiting for the open could block if the dialog is modal.
            SwingUtilities.invokeLater(() -> v.open(bad.getPath()));
            JDialog message = null;
            // Polls every 100 ms until some JDialog is showing; if none ever shows, the test's
            // timeout ends it.
            while (message == null) {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing())
                        message = (JDialog)w;
            }
            JOptionPane pane = find(message, JOptionPane.class);
            assertNotNull(pane);
            // The message text must begin with the path of the bad file.
            assertTrue(pane.getMessage().toString().startsWith("Cannot read " + bad.getPath()));
            JDialog shown = message;
            // Disposed on the event thread, and waited for, before the layers are counted.
            SwingUtilities.invokeAndWait(shown::dispose);
            // The failed open adds no layer: roads.shp is still the only one.
            assertEquals(1, IlvMapLayerTreeProperty.GetMapLayerTreeModel(view.getManager())
                .getChildren(null).length);
        } finally {
            SwingUtilities.invokeAndWait(v::dispose);
        }
    }

    /** Printing with "Show legend" prints a legend row for each of the layers opened (a line, a
     *  point and a MIF region), here on a page of its own. */
    @Test(timeout = 60000)
    public void printedLegendHasARowPerLayer() throws Exception {
        File mif = dir.newFile("zones.mif");
        // A MIF header with one character column and a single region of four points, the last
        // repeating the first; the .mid file gives that region the value Z.
        Files.write(mif.toPath(), ("Version 300\nCharset \"WindowsLatin1\"\nDelimiter \",\"\n"
            + "CoordSys Earth Projection 1, 104\nColumns 1\n  Name Char(20)\nData\n\n"
            + "Region 1\n 4\n-4 44\n6 44\n6 50\n-4 44\n").getBytes("ISO-8859-1"));
        Files.write(dir.newFile("zones.mid").toPath(), "\"Z\"\n".getBytes("ISO-8859-1"));
        // Three files in one start: a line, a point and a region layer, in that order.
        MapViewer v = start(roads(), towns(), mif.getPath());
        try {
            IlvManagerView view = find(v, IlvJOverview.class).getView();
            // the legend printed is a map legend of the view: one row per layer
            IlvMapLegend legend = new IlvMapLegend();
            legend.setView(view);
            assertEquals(Arrays.asList("roads.shp", "towns.shp", "zones.mif"), labels(legend, new ArrayList<>()));
            // and the legend page is not blank
            IlvMapPrintableDocument doc = (IlvMapPrintableDocument)
                new IlvMapPrintingController(view).getDocument();
            IlvMapPageEditor editor = new IlvMapPageEditor(doc);
            editor.setShowLegend(true);
            // With a separate legend page, page index 1 is the legend: the second page, as
            // Printable counts pages from 0.
            editor.setSeparateLegendPage(true);
            PageFormat f = doc.getPageFormat();
            BufferedImage page = new BufferedImage((int) f.getWidth(), (int) f.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            // The page is filled white first so that only printed marks can count as dark.
            g.setColor(Color.white);
            g.fillRect(0, 0, page.getWidth(), page.getHeight());
            assertEquals(Printable.PAGE_EXISTS, doc.print(g, f, 1));
            g.dispose();
            int dark = 0;
            // A pixel counts as dark when its green component is below 100; white has 255, so any
            // dark line or text of the legend raises the count.
            for (int y = 0; y < page.getHeight(); y++)
                for (int x = 0; x < page.getWidth(); x++)
                    dark += new Color(page.getRGB(x, y)).getGreen() < 100 ? 1 : 0;
            assertTrue(dark > 0);
        } finally {
            SwingUtilities.invokeAndWait(v::dispose);
        }
    }

    /** The texts of the labels in c, in order. */
    static List<String> labels(Container c, List<String> texts) {
        // Collects label texts depth first in component order, so the list follows the layout; a
        // JLabel's own children are not searched.
        for (Component k : c.getComponents())
            if (k instanceof JLabel)
                texts.add(((JLabel)k).getText());
            else if (k instanceof Container)
                labels((Container)k, texts);
        return texts;
    }

    /** The rotate button of the control bar gives the view the rotate cursor, and the first
     *  annotation makes a root layer named from the messages. */
    @Test(timeout = 60000)
    public void rotateCursorAndAnnotationRootName() throws Exception {
        MapViewer v = start(roads());
        try {
            IlvManagerView view = find(v, IlvJOverview.class).getView();
            // The click and the annotation both run on the event thread and have finished when
            // invokeAndWait returns, so the assertions see their effects.
            SwingUtilities.invokeAndWait(() -> {
                IlvJMapsManagerViewControlBar bar = find(v, IlvJMapsManagerViewControlBar.class);
                // Finds the rotate button by its tooltip text among the bar's direct children.
                for (Component b : bar.getComponents())
                    if ("Rotate the view".equals(((AbstractButton)b).getToolTipText()))
                        ((AbstractButton)b).doClick();
                // Adds a marker annotation named Paris with an empty second string; being the
                // first annotation, it creates the annotations root layer.
                find(v, IlvMapAnnotationToolBar.class).addAnnotation(
                    new IlvMapAnnotationToolBar.MapMarker(new IlvPoint(2, -48)), "Paris", "");
            });
            assertTrue(view.getInteractor() instanceof IlvManagerViewRotateInteractor);
            assertEquals(Cursor.CUSTOM_CURSOR, view.getCursor().getType());
            // Index 1 because roads.shp stays the first root layer and the annotations root is
            // expected after it.
            assertEquals("Annotations",
                IlvMapLayerTreeProperty.GetMapLayerTreeModel(view.getManager()).getChildren(null)[1].getName());
        } finally {
            SwingUtilities.invokeAndWait(v::dispose);
        }
    }

    /** File > Save as .ivl after File > Open offers a chooser of one file and writes the file
     *  named there. */
    @Test(timeout = 60000)
    public void savesAfterOpen() throws Exception {
        // Written before the viewer starts, so the open chooser can be pointed at it.
        String towns = towns();
        MapViewer v = start(roads());
        try {
            JMenu file = v.getJMenuBar().getMenu(0);
            // answer gets the File > Open item, the title the open chooser has under the current
            // look and feel, and what to do in that dialog: type the towns path and press Open.
            answer(file.getItem(0), UIManager.getString("FileChooser.openDialogTitleText"),
                w -> type(w, towns, "FileChooser.openButtonText"));
            // the save chooser takes one file
            boolean[] multiple = new boolean[1];
            // The save chooser's multi-selection flag is recorded from inside the dialog callback,
            // then the name saved is typed without extension.
            answer(file.getItem(1), UIManager.getString("FileChooser.saveDialogTitleText"), w -> {
                multiple[0] = find(w, JFileChooser.class).isMultiSelectionEnabled();
                type(w, new File(dir.getRoot(), "saved").getPath(), "FileChooser.saveButtonText");
            });
            // An empty task run with invokeAndWait returns only after the events queued before it,
            // the save among them, have run on the event thread.
            SwingUtilities.invokeAndWait(() -> { });
            assertFalse(multiple[0]);
            IlvManager read = new IlvManager();
            // The viewer is expected to add .ivl to the typed name.
            new IlvMapInputStream(new File(dir.getRoot(), "saved.ivl").getPath()).read(read);
            // Two root layers: roads from start() and towns from File > Open.
            assertEquals(2, IlvMapLayerTreeProperty.GetMapLayerTreeModel(read).getChildren(null).length);
        } finally {
            SwingUtilities.invokeAndWait(v::dispose);
        }
    }

    /** Types name in the file chooser of dialog w and presses its button labelled by key. */
    static void type(Window w, String name, String key) {
        // The first text field found is taken as the chooser's file name field.
        find(w, JTextField.class).setText(name);
        // The button is picked by comparing its text with the look-and-feel string for key, so no
        // label text is written into the test.
        IlvMapExportDialogDisplayTest.find(w, JButton.class, b -> UIManager.getString(key).equals(b.getText())).doClick();
    }
}
