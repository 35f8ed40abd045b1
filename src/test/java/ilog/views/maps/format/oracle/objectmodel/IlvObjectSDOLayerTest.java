/*
 * Checks IlvObjectSDOLayer, the tiled layer over an object table, using the towns table that
 * SDOTables builds. A view with a fixed transformer is painted to load the tiles it shows, then
 * moved south and painted again. shown gathers the NAME attribute that the layer attached to each
 * graphic it holds. A window query from GetRequestFromRect, run through
 * IlvObjectSDOFeatureIterator, lists the rows inside a rectangle. The second test saves a whole
 * manager holding the layer and checks that the read-back layer still attaches attributes.
 */
package ilog.views.maps.format.oracle.objectmodel;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.oracle.IlvSDOConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class IlvObjectSDOLayerTest {

    private static Set<String> set(String... names) {
        // A TreeSet makes the comparison ignore order and fold duplicate names.
        return new TreeSet<String>(Arrays.asList(names));
    }

    /** The tiles of an object layer load as the view moves; a window query gives its rows. */
    @Test
    public void tilesLoadAsTheViewMoves() throws Exception {
        IlvSDOConnection con = SDOTables.connect("LAYER");
        Connection c = con.getConnection();
        SDOTables.towns(c);
        // 2-degree tiles over the layer extent 0..10 E, 40..50 N
        IlvObjectSDOLayer layer = new IlvObjectSDOLayer(con, "TOWNS", 2, 2, "ID");
        // shown reads NAME from each graphic's attribute property, so the graphics need their
        // attributes attached.
        layer.setAttachingAttributes(true);
        IlvManager manager = new IlvManager();
        manager.addLayer(layer, -1);
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(100, 100);
        // 20 pixels a degree on 1..6 E, 45..50 N (manager coordinates are longitude, -latitude)
        view.setTransformer(new IlvTransformer(20, 0, 0, 20, -20, 1000));
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        // the tiles shown cover 0..6 E, 44..50 N
        assertEquals(set("Lyon", "Paris"), shown(layer));
        // 5 degrees south: Marseille's tile is loaded
        view.translate(0, -100, true);
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        assertEquals(set("Lyon", "Marseille", "Paris"), shown(layer));

        // the rows whose geometry meets 4..6 E, 43..46 N
        IlvObjectSDOFeatureIterator it = new IlvObjectSDOFeatureIterator(IlvObjectSDOUtil.GetRequestFromRect(
            c, "TOWNS", "GEOMETRY", new IlvCoordinate(4, 46), new IlvCoordinate(6, 43)), "GEOMETRY", null, null, null);
        Set<String> names = new TreeSet<String>();
        // Reads until getNextFeature returns null, collecting each row's NAME.
        for (IlvMapFeature f = it.getNextFeature(); f != null; f = it.getNextFeature())
            names.add(IlvStringAttribute.StringValue(f.getAttributes(), "NAME"));
        assertEquals(set("Lyon", "Marseille"), names);
    }

    /** A manager holding a layer attaching attributes, saved and read back: the towns the
     *  layer shows carry their names. */
    @Test
    public void aSavedLayerStillAttachesAttributes() throws Exception {
        IlvSDOConnection con = SDOTables.connect("SAVEDLAYER");
        SDOTables.towns(con.getConnection());
        // Without this flag the password would not travel with the saved layer, and the read-back
        // layer would be expected to reconnect with it.
        con.setSavingPassword(true);
        IlvObjectSDOLayer layer = new IlvObjectSDOLayer(con, "TOWNS", 2, 2, "ID");
        layer.setAttachingAttributes(true);
        IlvManager saved = new IlvManager();
        saved.addLayer(layer, -1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new IlvOutputStream(bytes).write(saved, true);
        IlvManagerView view = new IlvManagerView(new IlvManager());
        // Reads the saved manager into the view's own manager, so the read layer is displayed by
        // this view.
        new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray())).read(view.getManager());
        IlvManager m = view.getManager();
        // The read layer is taken as the top layer of the manager that was read.
        IlvObjectSDOLayer read = (IlvObjectSDOLayer) m.getManagerLayer(m.getLayersCount() - 1);
        view.setSize(100, 100);
        // The same transformer as the first test, so the same two towns are expected.
        view.setTransformer(new IlvTransformer(20, 0, 0, 20, -20, 1000));
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        assertEquals(set("Lyon", "Paris"), shown(read));
    }

    private static Set<String> shown(IlvObjectSDOLayer layer) {
        Set<String> names = new TreeSet<String>();
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements(); ) {
            IlvFeatureAttributeProperty a = (IlvFeatureAttributeProperty)
                e.nextElement().getNamedProperty(IlvAttributeProperty.NAME);
            names.add(IlvStringAttribute.StringValue(a, "NAME"));
        }
        return names;
    }
}
