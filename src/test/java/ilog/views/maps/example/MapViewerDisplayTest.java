package ilog.views.maps.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvJAutomaticScaleBar;
import ilog.views.maps.beans.IlvJCompass;
import ilog.views.maps.beans.IlvJMapLegend;
import ilog.views.maps.beans.IlvJMapsManagerViewControlBar;
import ilog.views.maps.beans.IlvJMouseCoordinateViewer;
import ilog.views.maps.beans.IlvJOverview;
import ilog.views.maps.beans.IlvLayerTreePanel;
import ilog.views.maps.beans.IlvMapAnnotationToolBar;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.shapefile.IlvDBFAttributeInfo;
import ilog.views.maps.format.shapefile.IlvDBFWriter;
import ilog.views.maps.format.shapefile.IlvSHPWriter;
import ilog.views.maps.geometry.IlvMapLineString;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapViewerDisplayTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            T t = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container)k, type) : null;
            if (t != null)
                return t;
        }
        return null;
    }

    /** The viewer shows a shapefile in its view with every bean joined to that view, and tells
     *  the user about a file it cannot read. */
    @Test(timeout = 60000)
    public void showsShapefileWithBeans() throws Exception {
        String base = new File(dir.getRoot(), "roads").getPath();
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] {"NAME"},
            new Class[] {IlvStringAttribute.class}, new boolean[] {true});
        IlvSHPWriter shp = new IlvSHPWriter(base + ".shp", base + ".shx");
        IlvDBFWriter dbf = new IlvDBFWriter(new IlvDBFAttributeInfo(info), base + ".dbf");
        IlvMapLineString line = new IlvMapLineString(new IlvCoordinate(-5, 43));
        line.lineTo(new IlvCoordinate(8, 51));
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(line);
        shp.writeFeature(f);
        dbf.writeAttributes(new IlvFeatureAttributeProperty(info,
            new IlvFeatureAttribute[] {new IlvStringAttribute("A1")}));
        shp.close();
        dbf.close();
        File bad = dir.newFile("bad.shp");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        }

        MapViewer[] viewer = new MapViewer[1];
        SwingUtilities.invokeAndWait(() -> {
            viewer[0] = new MapViewer();
            viewer[0].setVisible(true);
            viewer[0].open(base + ".shp");
        });
        try {
            MapViewer v = viewer[0];
            IlvJOverview overview = find(v, IlvJOverview.class);
            IlvManagerView view = overview.getView();
            assertTrue(view.isShowing());
            IlvMapLayer[] layers = IlvMapLayerTreeProperty.GetMapLayerTreeModel(view.getManager())
                .getChildren(null);
            assertEquals(1, layers.length);
            assertEquals("roads.shp", layers[0].getName());
            assertEquals(1, layers[0].getManagerLayer().getCardinal());
            // the map is centred in the view and fits inside it
            IlvRect r = view.getManager().computeBBox(view.getTransformer());
            assertTrue(r.x >= 0 && r.y >= 0 && r.x + r.width <= view.getWidth()
                && r.y + r.height <= view.getHeight());
            assertEquals(view.getWidth() / 2.0, r.getCenterX(), 1);
            assertEquals(view.getHeight() / 2.0, r.getCenterY(), 1);
            assertSame(view, find(v, IlvJMapsManagerViewControlBar.class).getView());
            assertSame(view, find(v, IlvMapAnnotationToolBar.class).getView());
            assertSame(view, find(v, IlvLayerTreePanel.class).getView());
            assertSame(view, find(v, IlvJMapLegend.class).getView());
            assertSame(view, find(v, IlvJCompass.class).getView());
            assertSame(view, find(v, IlvJAutomaticScaleBar.class).getView());
            assertSame(view, find(v, IlvJMouseCoordinateViewer.class).getView());

            SwingUtilities.invokeLater(() -> v.open(bad.getPath()));
            JDialog message = null;
            while (message == null) {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing())
                        message = (JDialog)w;
            }
            JOptionPane pane = find(message, JOptionPane.class);
            assertNotNull(pane);
            assertTrue(pane.getMessage().toString().startsWith("Cannot read " + bad.getPath()));
            JDialog shown = message;
            SwingUtilities.invokeAndWait(shown::dispose);
            assertEquals(1, IlvMapLayerTreeProperty.GetMapLayerTreeModel(view.getManager())
                .getChildren(null).length);
        } finally {
            SwingUtilities.invokeAndWait(() -> viewer[0].dispose());
        }
    }
}
