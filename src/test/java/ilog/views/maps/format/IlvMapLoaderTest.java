/*
 * Tests the loader that either picks a reader for a file or takes a given reader, and adds the
 * features it reads to a manager. write puts ISO-8859-1 text into the temporary folder and returns
 * the file so its path can be passed on. One test loads a MIF/MID pair and checks the markers and
 * attributes. The other loads a DXF and an SVG drawing mapped onto given geographic bounds.
 */
package ilog.views.maps.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.graphic.IlvMarker;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.dxf.IlvMapDXFReader;
import ilog.views.maps.format.svg.IlvMapSVGReader;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvMapLoaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Overwrites any earlier file of that name; ISO-8859-1 keeps one byte per character, so the
     * text lands byte for byte as written.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }

    /** A .MIF file, found by its suffix whatever its case, with its .MID companion. */
    @Test
    public void loadsFileBySuffix() throws Exception {
        File mif = write("towns.MIF", "Version 300\nCharset \"WindowsLatin1\"\nDelimiter \",\"\n"
            + "CoordSys Earth Projection 1, 104\nColumns 1\n  Name Char(20)\nData\n\n"
            + "Point 2.35 48.85\nPoint 4.83 45.76\n");
        write("towns.MID", "\"Paris\"\n\"Lyon\"\n");
        IlvManager manager = new IlvManager();
        // load returns the count of objects added, one per Point line of the MIF data.
        assertEquals(2, new IlvMapLoader(manager).load(mif.getPath()));
        // Objects come in file order, so index 1 of layer 0 is the second point, paired with the
        // MID file's second line, Lyon.
        IlvGraphic lyon = manager.getManagerLayer(0).getObject(1);
        // the default renderer of MIF files makes markers
        assertTrue(lyon instanceof IlvMarker);
        // a manager without coordinate system keeps the longitude and the latitude, y down
        assertEquals(4.83, ((IlvMarker)lyon).getPoint().x, 1e-5);
        assertEquals(-45.76, ((IlvMarker)lyon).getPoint().y, 1e-5);
        assertEquals("Lyon", IlvStringAttribute.StringValue((IlvFeatureAttributeProperty)
            lyon.getNamedProperty(IlvAttributeProperty.NAME), "Name"));
        try {
            // A suffix no reader claims must throw IlvMapFormatException; reaching fail() means
            // the loader accepted the file.
            new IlvMapLoader(manager).load(write("towns.txt", "").getPath());
            fail();
        } catch (IlvMapFormatException e) {
            // unknown suffix
        }
    }

    /** DXF and SVG drawings placed on given longitudes and latitudes, loaded into a manager. */
    @Test
    public void georeferencedLoadKeepsTheBounds() throws Exception {
        // x from 0.1 to 0.14 and y from 0.6 to 0.62: both drawings are mapped onto this rectangle,
        // whatever their own coordinates.
        Rectangle2D.Double lonLat = new Rectangle2D.Double(0.1, 0.6, 0.04, 0.02);
        IlvMapDXFReader dxf = new IlvMapDXFReader(write("m.dxf", String.join("\n", "0", "SECTION",
            "2", "ENTITIES", "0", "LINE", "8", "0", "10", "0", "20", "0", "11", "10", "21", "5",
            "0", "ENDSEC", "0", "EOF", "")).getPath());
        dxf.setDestinationBounds(lonLat);
        IlvMapSVGReader svg = new IlvMapSVGReader(write("m.svg",
            "<svg xmlns='http://www.w3.org/2000/svg'><rect x='10' y='10' width='20' height='10'/>"
            + "</svg>").getPath());
        svg.setDestinationBounds(lonLat);
        // Both readers are region-of-interest iterators, so one loop runs the same check on each.
        // A fresh WGS84 manager each time keeps the first load's object out of the second count.
        for (IlvMapRegionOfInterestIterator r : new IlvMapRegionOfInterestIterator[] {dxf, svg}) {
            IlvManager manager = new IlvManager();
            manager.setNamedProperty(
                new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
            // The DXF holds one LINE entity and the SVG one rect, so each load must add exactly
            // one object.
            assertEquals(1, new IlvMapLoader(manager).load(r));
            // The bounds must equal the destination rectangle, not the drawing's own extent, such
            // as the line's 10 by 5.
            Rectangle2D b = r.getLatLonBounds();
            assertEquals(0.1, b.getX(), 1e-9);
            assertEquals(0.6, b.getY(), 1e-9);
            assertEquals(0.04, b.getWidth(), 1e-9);
            assertEquals(0.02, b.getHeight(), 1e-9);
        }
    }
}
