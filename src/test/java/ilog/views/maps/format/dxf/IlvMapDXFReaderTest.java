/*
 * Tests a DXF reader on one small drawing that reader() writes to a temporary file: a block
 * definition, then a line, an arc, a circle and a polyline on named layers, and an insert of the
 * block. Each test builds a fresh reader and drains it through features(), and layer() turns each
 * feature's Layer attribute into a name, so the checks depend on the entity order in the file. The
 * rendering checks rely on the manager's y axis pointing down, so every expected y is the DXF y
 * negated.
 */
package ilog.views.maps.format.dxf;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads DXF entities into features by layer; DXF y points up, manager y down.
 */
public class IlvMapDXFReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IlvMapDXFReader reader() throws Exception {
        // Lines alternate a group code and its value, and the trailing empty string ends the file
        // with a newline after EOF. The block's circle sits on its base point (1, 1), so the
        // insert at (20, 30) with scale 2 draws a circle of radius 2 centred on (20, 30).
        String dxf = String.join("\n",
            "0", "SECTION", "2", "BLOCKS",
            "0", "BLOCK", "8", "0", "2", "TREE", "10", "1", "20", "1",
            "0", "CIRCLE", "8", "0", "10", "1", "20", "1", "40", "1",
            "0", "ENDBLK", "0", "ENDSEC",
            "0", "SECTION", "2", "ENTITIES",
            "0", "LINE", "8", "Roads", "62", "1", "10", "0", "20", "0", "11", "10", "21", "5",
            "0", "ARC", "8", "Rivers", "10", "0", "20", "0", "40", "10", "50", "0", "51", "90",
            "0", "CIRCLE", "8", "Lakes", "10", "5", "20", "5", "40", "2",
            "0", "LWPOLYLINE", "8", "Roads", "90", "3", "70", "0",
            "10", "0", "20", "0", "10", "5", "20", "5", "10", "10", "20", "0",
            "0", "INSERT", "8", "Trees", "2", "TREE", "10", "20", "20", "30", "41", "2", "42", "2",
            "0", "ENDSEC", "0", "EOF", "");
        File f = folder.newFile("map.dxf");
        Files.write(f.toPath(), dxf.getBytes(StandardCharsets.US_ASCII));
        return new IlvMapDXFReader(f.getPath());
    }

    private static List<IlvMapFeature> features(IlvMapRegionOfInterestIterator r) throws Exception {
        List<IlvMapFeature> l = new ArrayList<IlvMapFeature>();
        // Reads until getNextFeature returns null, which exhausts the reader; each test therefore
        // calls reader() again.
        for (IlvMapFeature f; (f = r.getNextFeature()) != null; )
            l.add(f);
        return l;
    }

    private static String layer(IlvMapDXFReader r, IlvMapFeature f) throws Exception {
        // The Layer attribute holds a key into getLayerNames rather than the name itself, and the
        // map lookup turns it into the name.
        return (String) r.getLayerNames().get(
            ((IlvStringAttribute) f.getAttributes().getAttribute("Layer")).getString());
    }

    @Test
    public void readsEntitiesByLayerAndRendersThem() throws Exception {
        IlvMapDXFReader r = reader();
        IlvFeatureRenderer renderer = r.getDefaultFeatureRenderer();
        List<String> layers = new ArrayList<String>();
        List<IlvGraphic> g = new ArrayList<IlvGraphic>();
        for (IlvMapFeature f : features(r)) {
            layers.add(layer(r, f));
            // Graphics are kept in feature order, so g.get(0) is the line and g.get(4) is the
            // insert.
            g.add(renderer.makeGraphic(f, null));
        }
        assertEquals(Arrays.asList("Roads", "Rivers", "Lakes", "Roads", "Trees"), layers);
        IlvPolyline line = (IlvPolyline) g.get(0);
        // The line's end vertex is DXF (10, 5), which becomes (10, -5) once y is negated.
        assertEquals(new IlvPoint(10, -5), line.getPointAt(1, null));
        assertEquals(Color.red, line.getForeground()); // colour index 1
        // The arc from 0 to 90 degrees ends at (r cos 90, r sin 90) = (0, 10).
        IlvPolyline arc = (IlvPolyline) g.get(1);
        IlvPoint end = arc.getPointAt(arc.getPointsCardinal() - 1, null);
        assertEquals(0, end.x, 1e-5);
        // The expected y is -10 rather than 10 because of the same y flip.
        assertEquals(-10, end.y, 1e-5);
        // The circle is closed: its last point is its first, (5 + 2, 5).
        IlvPolyline circle = (IlvPolyline) g.get(2);
        assertEquals(new IlvPoint(7, -5), circle.getPointAt(0, null));
        assertEquals(new IlvPoint(7, -5), circle.getPointAt(circle.getPointsCardinal() - 1, null));
        // The block's circle around its base point (1, 1), scaled by 2 and placed at (20, 30):
        // its point at angle 0, (2, 1), lands on (22, 30).
        IlvPolyline tree = (IlvPolyline) ((IlvGraphicSet) g.get(4)).getObject(0);
        // The insert renders as a graphic set whose first object is the block's circle.
        IlvPoint p = tree.getPointAt(0, null);
        assertEquals(22, p.x, 1e-5);
        assertEquals(-30, p.y, 1e-5);
    }

    @Test
    public void regionOfInterestKeepsTheFeaturesItTouches() throws Exception {
        IlvMapDXFReader r = reader();
        // The box 15..25 by 25..35 touches only the inserted circle, which spans 18..22 by 28..32;
        // every other entity lies within 0..10 on both axes.
        r.setRegionOfInterest(Math.toRadians(15), Math.toRadians(25),
                              Math.toRadians(25), Math.toRadians(35));
        List<IlvMapFeature> l = features(r);
        assertEquals(1, l.size());
        assertEquals("Trees", layer(r, l.get(0)));
    }

    @Test
    public void derivedReaderKeepsOneLayer() throws Exception {
        IlvMapDXFReader r = reader();
        // The class information needs the layer key, so the loop finds the key that maps to
        // "Roads"; roads stays null if no key does.
        String roads = null;
        for (Object k : r.getLayerNames().keySet())
            if ("Roads".equals(r.getLayerNames().get(k)))
                roads = (String) k;
        List<IlvMapFeature> l = features(r.deriveReader(new IlvFeatureClassInformation("Roads", roads), null));
        // Only the line and the polyline are on Roads, so the derived reader returns exactly two
        // features.
        assertEquals(2, l.size());
        assertEquals(Arrays.asList("Roads", "Roads"), Arrays.asList(layer(r, l.get(0)), layer(r, l.get(1))));
    }
}
