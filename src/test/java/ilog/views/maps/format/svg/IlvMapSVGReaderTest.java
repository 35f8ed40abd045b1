/*
 * Writes a small SVG document to a temporary file and checks the features the map reader builds
 * from it. reader() creates the shared document: a group whose fill and style cover a rectangle
 * and a circle, a path with its own stroke and transform, a text and an image. Each feature's id
 * holds its graphic path, and a Style attribute names the style it shares with other features.
 */
package ilog.views.maps.format.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.graphic.IlvMapGeneralPath;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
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
 * Reads SVG shapes into features named by their style.
 */
public class IlvMapSVGReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IlvMapSVGReader reader() throws Exception {
        // The group's fill attribute and style attribute apply to both of its children, which is
        // why the rectangle and the circle share a style.
        String svg = "<svg xmlns='http://www.w3.org/2000/svg'"
            + " xmlns:xlink='http://www.w3.org/1999/xlink' width='100' height='100'>"
            + "<g fill='red' style='stroke:blue;stroke-width:2.7'>"
            + "<rect x='10' y='10' width='20' height='10'/><circle cx='50' cy='50' r='5'/></g>"
            + "<path d='M0,0 L10,0 L10,10 z' fill='none' stroke='#0f0' transform='translate(5,5)'/>"
            + "<text x='0' y='90' font-size='12'>Hi</text>"
            + "<image x='0' y='0' width='10' height='10' xlink:href='a.png'/></svg>";
        File f = folder.newFile("map.svg");
        Files.write(f.toPath(), svg.getBytes(StandardCharsets.UTF_8));
        return new IlvMapSVGReader(f.getPath());
    }

    private static void assertBounds(double x, double y, double w, double h, Rectangle2D r) {
        assertEquals(x, r.getX(), 1e-6);
        assertEquals(y, r.getY(), 1e-6);
        assertEquals(w, r.getWidth(), 1e-6);
        assertEquals(h, r.getHeight(), 1e-6);
    }

    @Test
    public void readsShapesWithTheirStyles() throws Exception {
        IlvMapSVGReader r = reader();
        List<IlvMapFeature> l = new ArrayList<IlvMapFeature>();
        List<String> styles = new ArrayList<String>();
        // Reading stops at the first null; every feature must carry a Style string attribute, or
        // the call chain throws NullPointerException.
        for (IlvMapFeature f; (f = r.getNextFeature()) != null; ) {
            l.add(f);
            styles.add(((IlvStringAttribute) f.getAttributes().getAttribute("Style")).getString());
        }
        // The image is left out; the rectangle and the circle share their group's style.
        assertEquals(Arrays.asList("Style1", "Style1", "Style2", "Style3"), styles);
        // The feature's id is the graphic path itself, which carries the shape and the paint
        // settings.
        IlvMapGeneralPath rect = (IlvMapGeneralPath) l.get(0).getId();
        assertBounds(10, 10, 20, 10, rect.getShape().getBounds2D());
        assertEquals(Color.red, rect.getFillPaint());
        assertEquals(Color.blue, rect.getStrokePaint());
        assertEquals(2, rect.getStrokeWidth(), 0); // widths above 1 are truncated
        IlvMapGeneralPath path = (IlvMapGeneralPath) l.get(2).getId();
        // The path covers 0..10 on both axes; translate(5,5) moves it to 5..15, so its bounds are
        // (5, 5, 10, 10).
        assertBounds(5, 5, 10, 10, path.getShape().getBounds2D());
        assertFalse(path.isFillOn());
        // The short form #0f0 expands to #00ff00, which equals Color.green.
        assertEquals(Color.green, path.getStrokePaint());
    }

    @Test
    public void destinationBoundsPlaceTheDrawing() throws Exception {
        IlvMapSVGReader r = reader();
        // One feature is read before the destination bounds are set.
        r.getNextFeature();
        Rectangle2D.Double lonLat = new Rectangle2D.Double(0.1, 0.6, 0.04, 0.02);
        // The rectangle spans longitudes 0.1 to 0.14 and latitudes 0.6 to 0.62.
        r.setDestinationBounds(lonLat);
        // The bounds of all the graphics map onto the given longitudes and latitudes.
        assertBounds(0.1, 0.6, 0.04, 0.02, r.getLatLonBounds());
    }

    /** A text element with no text gives no feature, and the other shapes are still read. */
    @Test
    public void skipsAnEmptyText() throws Exception {
        File f = folder.newFile("empty.svg");
        Files.write(f.toPath(), ("<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>"
            + "<text x='0' y='90'></text><rect x='10' y='10' width='20' height='10'/></svg>")
            .getBytes(StandardCharsets.UTF_8));
        // The empty text gives no feature, so the first feature is the rectangle and the next call
        // returns null.
        IlvMapSVGReader r = new IlvMapSVGReader(f.getPath());
        assertBounds(10, 10, 20, 10,
                     ((IlvMapGeneralPath) r.getNextFeature().getId()).getShape().getBounds2D());
        assertEquals(null, r.getNextFeature());
    }
}
