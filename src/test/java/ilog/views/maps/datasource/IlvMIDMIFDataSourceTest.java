/*
 * Loads MID/MIF and TIGER/Line files that the tests write into a temporary folder. A MID/MIF
 * source puts its objects in one map sublayer per MIF style under its insertion layer, and each
 * object carries its MID row as attributes. A TIGER source, painted once through a view, gives one
 * sublayer per feature class code and kind of geometry. A last test saves a MID/MIF map to IVL
 * with and without its objects, reads it back, and compares a text dump of the layer tree, the
 * manager layer count and the data source count.
 */
package ilog.views.maps.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeNode;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MID/MIF and TIGER/Line data sources. */
public class IlvMIDMIFDataSourceTest {

    /**
     * A new temporary folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        // ISO-8859-1 writes one byte per character, so the fixed TIGER columns built by rec stay
        // at their byte offsets.
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }

    /**
     * Reads the named attribute from the graphic's NAME attribute property.
     */
    private static String name(IlvGraphic g, String attribute) {
        return IlvStringAttribute.StringValue((IlvFeatureAttributeProperty)
            g.getNamedProperty(IlvAttributeProperty.NAME), attribute);
    }

    /** A record of the given length, each value placed from its 1-based column. */
    private static String rec(int length, Object... columnsAndValues) {
        // The record starts as blanks, then each value is copied from its 1-based column, so
        // column 6 is index 5; a value running past the end makes getChars throw.
        char[] c = new char[length];
        Arrays.fill(c, ' ');
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            String v = (String)columnsAndValues[i + 1];
            v.getChars(0, v.length(), c, (Integer)columnsAndValues[i] - 1);
        }
        return new String(c);
    }

    /** TIGER/Line record type 1: a chain from (x1, y1) to (x2, y2), in microdegrees. */
    private static String rt1(int tlid, String name, String cfcc,
                              double x1, double y1, double x2, double y2) {
        // Record type 1 goes in column 1, the TLID right-aligned in ten columns from 6, the name
        // at 20, the code at 56 and the four coordinates at 191, 201, 210 and 220. Longitude -122
        // becomes "-122000000" in ten columns and latitude 37 becomes "+37000000" in nine, filling
        // the 228 columns; each record ends with CR LF.
        return rec(228, 1, "1", 6, String.format("%10d", tlid), 20, name, 56, cfcc,
                   191, String.format("%+010d", Math.round(x1 * 1e6)),
                   201, String.format("%+09d", Math.round(y1 * 1e6)),
                   210, String.format("%+010d", Math.round(x2 * 1e6)),
                   220, String.format("%+09d", Math.round(y2 * 1e6))) + "\r\n";
    }

    @Test
    public void loadsMidMifByStyleAndTigerByFeatureClass() throws Exception {
        // MIF: two red points and a blue line; one sublayer per MIF style
        File mif = write("towns.mif", "Version 300\nCharset \"WindowsLatin1\"\nDelimiter \",\"\n"
            + "CoordSys Earth Projection 1, 104\nColumns 1\n  Name Char(20)\nData\n\n"
            + "Point 2.35 48.85\n    Symbol (35,16711680,12)\n"
            + "Point 4.83 45.76\n    Symbol (35,16711680,12)\n"
            + "Pline 2\n2.35 48.85\n4.83 45.76\n    Pen (2,2,255)\n");
        // One MID row per MIF object, in order: the two points, then the line.
        write("towns.mid", "\"Paris\"\n\"Lyon\"\n\"A6\"\n");
        IlvManager manager = new IlvManager();
        IlvMIDMIFDataSource source = new IlvMIDMIFDataSource(mif.getPath());
        source.setManager(manager);
        source.start();
        IlvMapLayer[] layers = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager)
            .getChildren(source.getInsertionLayer());
        // Both points share one Symbol and so one style sublayer, and the line's Pen gives the
        // second; Symbol colour 16711680 is 0xFF0000, red, and Pen colour 255 is 0x0000FF, blue.
        assertEquals(2, layers.length);
        assertEquals("MID/MIF towns Point style0", layers[0].getName());
        assertEquals(Color.red, ((IlvPointStyle)layers[0].getStyle()).getForeground());
        // Lyon is the second point, so it is object 1 of the point sublayer.
        assertEquals("Lyon", name(layers[0].getManagerLayer().getObject(1), "Name"));
        assertEquals("MID/MIF towns Line style1", layers[1].getName());
        assertEquals(Color.blue, ((IlvPolylineStyle)layers[1].getStyle()).getForeground());
        assertEquals("A6", name(layers[1].getManagerLayer().getObject(0), "Name"));

        // TIGER: a straight east-west road (A41), a stream (H11) across many of the 10 x 10 tiles
        // and a highway (A15) left out of the code list
        File tiger = write("TGR06075.RT1", rt1(1, "Main", "A41", -122, 37, -121.99, 37)
            + rt1(2, "Creek", "H11", -121.995, 37, -121.99, 37.01)
            + rt1(3, "Highway 1", "A15", -122, 37.01, -121.99, 37.02));
        IlvManagerView view = new IlvManagerView(new IlvManager());
        view.getManager().setNamedProperty(
            new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        view.setSize(100, 100);
        // 1000 pixels a degree on 122.05..121.95 W, 36.95..37.05 N
        view.setTransformer(new IlvTransformer(1000, 0, 0, 1000, 122050, 37050));
        IlvTigerDataSource tigerSource = new IlvTigerDataSource(tiger.getPath());
        // Only A41 and H11 are loaded, so Highway 1 (A15) appears in no layer.
        tigerSource.setCFCCCodeList(new String[] {"A41", "H11"});
        tigerSource.setMultiThreaded(false);
        tigerSource.setManager(view.getManager());
        tigerSource.start();
        // Painting the whole view into an offscreen image makes the source load the tiles the view
        // covers.
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        // one layer per code and kind of geometry, named after the feature class: what each shows
        Map<String, List<String>> shown = new TreeMap<String, List<String>>();
        for (IlvMapLayer l : IlvMapLayerTreeProperty.GetMapLayerTreeModel(view.getManager())
                 .getChildren(tigerSource.getInsertionLayer())) {
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < l.getManagerLayer().getCardinal(); i++)
                names.add(name(l.getManagerLayer().getObject(i), "FENAME"));
            shown.put(l.getName(), names);
            if (l.getName().equals("Local road (Polylines)"))
                assertEquals(new Color(0x606060), ((IlvPolylineStyle)l.getStyle()).getForeground());
        }
        // Each code gets Areas, Points and Polylines layers, with the chains only in Polylines;
        // Creek is listed once although it crosses several tiles.
        assertEquals("{Local road (Areas)=[], Local road (Points)=[], "
                     + "Local road (Polylines)=[Main], Perennial stream or river (Areas)=[], "
                     + "Perennial stream or river (Points)=[], "
                     + "Perennial stream or river (Polylines)=[Creek]}", shown.toString());
        // The insertion layer itself holds no objects.
        assertTrue(tigerSource.getInsertionLayer().getManagerLayer().getCardinal() == 0);
    }

    /** Each map layer by depth, name and graphics, the manager layers and the data sources. */
    private static String tree(IlvManager manager) {
        StringBuilder s = new StringBuilder();
        for (Enumeration<?> e = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager)
                 .getEnumeration(); e.hasMoreElements();) {
            IlvMapLayerTreeNode n = (IlvMapLayerTreeNode)e.nextElement();
            IlvMapLayer l = (IlvMapLayer)n.getUserObject();
            // Nodes without a map layer are left out, so the dump starts at level 1.
            if (l != null)
                s.append(n.getLevel() + " " + l.getName() + " "
                         + (l.getManagerLayer() == null ? -1 : l.getManagerLayer().getCardinal()) + "\n");
        }
        IlvMapDataSourceModel sources = IlvMapDataSourceProperty.GetMapDataSourceModel(manager);
        return s + "layers " + manager.getLayersCount() + ", sources "
            + sources.getChildCount(sources.getRoot());
    }

    /** A MID/MIF map, saved with its objects or its structure only, reads back whole. */
    @Test
    public void savedMidMifMapReadsBackWhole() throws Exception {
        // Two closed four-point regions, a line across both, and a point at each end of the line.
        File mif = write("shapes.mif", "Version 300\nDelimiter \",\"\nColumns 1\n  Name Char(20)\nData\n"
            + "Region 1\n4\n0 0\n1 0\n1 1\n0 0\n    Brush (2,255,0)\n"
            + "Region 1\n4\n2 2\n3 2\n3 3\n2 2\n    Brush (2,255,0)\n"
            + "Pline 2\n0 0\n3 3\n    Pen (2,2,255)\n"
            + "Point 0 0\n    Symbol (35,16711680,12)\nPoint 3 3\n    Symbol (35,16711680,12)\n");
        write("shapes.mid", "\"a\"\n\"b\"\n\"c\"\n\"d\"\n\"e\"\n");
        IlvManager manager = new IlvManager();
        manager.removeLayer(0, false); // the empty default layer would come back as a map layer
        IlvMIDMIFDataSource source = new IlvMIDMIFDataSource(mif.getPath());
        source.setManager(manager);
        // Registered in the data source model, which the dump counts as one source.
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        source.start();
        String tree = tree(manager);
        // Level 1 is the unnamed insertion layer with no objects of its own, and level 2 holds the
        // area, line and point sublayers with 2, 1 and 2 objects; the four manager layers are the
        // insertion layer's and the three sublayers'.
        assertEquals("1 null 0\n2 MID/MIF shapes Area style0 2\n2 MID/MIF shapes Line style1 1\n"
                     + "2 MID/MIF shapes Point style2 2\nlayers 4, sources 1", tree);
        // Saves once with objects and once with structure only; both reads must give the same
        // dump, object counts included.
        for (boolean objects : new boolean[] {true, false}) {
            File ivl = new File(dir.getRoot(), objects + ".ivl");
            IlvMapOutputStream out = new IlvMapOutputStream(ivl.getPath(), false);
            out.setWritingObjects(objects);
            out.write(manager, true);
            out.close();
            IlvManager loaded = new IlvManager();
            new IlvMapInputStream(ivl.getPath()).read(loaded);
            assertEquals(tree, tree(loaded));
        }
    }
}
