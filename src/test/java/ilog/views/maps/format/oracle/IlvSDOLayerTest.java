/*
 * Builds a small relational layer of four towns with IlvSDOWriter and checks that IlvSDOLayer
 * loads only the tiles a view shows. towns writes and indexes the points. view puts the layer in a
 * view with a fixed transformer and paints once to trigger loading. shown lists the markers the
 * layer then holds. One test pans the view and expects a second tile to come in; the other saves
 * the layer with its password, reads it back and expects it to reconnect and load. Each test
 * passes its own database name so that their tables never meet.
 */
package ilog.views.maps.format.oracle;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvMarker;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.geometry.IlvMapPoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** A relational layer shown as tiles that load as the view moves. */
public class IlvSDOLayerTest {

    /** A layer of 4 towns on 0..80 x 0..40, tiled at level 1: one town in each 40 x 20 tile. */
    private static IlvSDOConnection towns(String sid) throws Exception {
        IlvSDOConnection sdo =
            new IlvSDOConnection("jdbc:oracle:thin:@dbhost:1521:" + sid, "scott", "tiger");
        sdo.createConnection();
        // The corners (0, 40) and (80, 0) bound the layer, giving the 80 x 40 extent that the
        // tiles split.
        IlvSDOWriter writer = new IlvSDOWriter(sdo.getConnection(), "TOWNS", 2,
                                               new IlvCoordinate(0, 40), new IlvCoordinate(80, 0));
        for (double[] p : new double[][] { { 10, 30 }, { 70, 30 }, { 10, 5 }, { 70, 5 } }) {
            IlvMapFeature f = new IlvMapFeature();
            f.setGeometry(new IlvMapPoint(new IlvCoordinate(p[0], p[1])));
            writer.writeFeature(f);
        }
        // Level 1 halves the extent on each axis, giving the four 40 x 20 tiles whose origin is
        // asserted in the first test.
        writer.populateIndexes(1);
        return sdo;
    }

    /** A 100 x 100 view, 4 pixels a unit, on x 2..27 and y -19..6 (manager y is -y). */
    private static IlvManagerView view(IlvSDOLayer layer) {
        IlvManagerView view = new IlvManagerView(new IlvManager());
        view.getManager().addLayer(layer, -1);
        view.setSize(100, 100);
        // Pixels map as px = 4x - 8 and py = 4y + 76, so pixels 0..100 cover x 2..27 and y -19..6;
        // only the tile at x 0..40, y -20..0 overlaps, and it holds the town at (10, 5), seen as
        // "10,-5".
        view.setTransformer(new IlvTransformer(4, 0, 0, 4, -8, 76));
        // Painting is what makes the layer fetch its visible tiles; without it, shown would find
        // no markers.
        paint(view);
        return view;
    }

    private static void paint(IlvManagerView view) {
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
    }

    /** The points of the markers the layer holds, as "x,y" in manager coordinates. */
    private static Set<String> shown(IlvSDOLayer layer) {
        Set<String> s = new TreeSet<String>();
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements(); ) {
            IlvPoint p = ((IlvMarker) e.nextElement()).getPoint();
            // The points are rounded so that float noise cannot break the string comparison.
            s.add(Math.round(p.x) + "," + Math.round(p.y));
        }
        return s;
    }

    @Test
    public void movingTheViewLoadsTheTilesItShows() throws Exception {
        IlvSDOLayer layer = new IlvSDOLayer(towns("TILES"), "TOWNS");
        // The first tile starts at manager (0, -40) because manager y is the negated latitude and
        // the extent reaches up to 40.
        assertEquals(new IlvRect(0, -40, 40, 20), layer.getTileController().getTileOrigin());
        IlvManagerView view = view(layer);
        // the south-west tile only
        assertEquals(Set.of("10,-5"), shown(layer));
        // 40 units east: the south-east tile comes in
        view.translate(-160, 0, true);
        paint(view);
        assertEquals(Set.of("10,-5", "70,-5"), shown(layer));
    }

    @Test
    public void aSavedLayerReconnectsAndLoads() throws Exception {
        IlvSDOConnection sdo = towns("SAVED");
        // The password is written with the layer only because of this flag; the read-back
        // connection is expected to carry it.
        sdo.setSavingPassword(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        out.write("layer", new IlvSDOLayer(sdo, "TOWNS"));
        out.flush();
        // Reads the object back under the same key "layer" it was written with.
        IlvSDOLayer layer = (IlvSDOLayer) new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("layer");
        assertEquals("tiger", layer.getConnection().getPassword());
        // Painting the read-back layer forces it to reconnect and query, with the same result as
        // the first test's first view.
        view(layer);
        assertEquals(Set.of("10,-5"), shown(layer));
    }
}
