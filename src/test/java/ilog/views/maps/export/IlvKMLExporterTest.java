/*
 * Exports map layers through the KML exporter and reads the written files back with the KML
 * reader. export() hands the exporter to an export manager, which runs it over the layers. read()
 * turns each feature read into folder/name lon lat, so whole exports compare as lists. The second
 * test calls initExport, exportFeature and finishExport itself, in that order, for a single
 * feature.
 */
package ilog.views.maps.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.kml.IlvKMLReader;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.graphic.style.IlvPolylineStyle;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvKMLExporterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static String text(IlvMapFeature f, String name) {
        // The cast expects both the folder and the name attribute to be strings.
        return ((IlvStringAttribute) f.getAttributes().getAttribute(name)).getString();
    }

    private static File export(IlvMapLayer[] layers, File file) {
        IlvKMLExporter kml = new IlvKMLExporter();
        // The extension is the only difference between the two exports below: .kml gives a plain
        // file, .kmz an archive.
        kml.setFileName(file.getPath());
        IlvMapExportManager export = new IlvMapExportManager();
        export.setVectorialExporter(kml);
        export.exportMapLayers(layers);
        return file;
    }

    /** Reads the placemarks back: "folder/name lon lat" of the first point of each. */
    private static List<String> read(File file) throws Exception {
        List<String> l = new ArrayList<String>();
        IlvKMLReader r = new IlvKMLReader(file.getPath());
        for (IlvMapFeature f; (f = r.getNextFeature()) != null; ) {
            IlvMapGeometry g = f.getGeometry();
            // A point gives its coordinate; any other geometry is cast to a line string and gives
            // the vertex at index 1, which for the Seine line (2 48, 3 49) is 3 49.
            IlvCoordinate c = g instanceof IlvMapPoint ? ((IlvMapPoint) g).getPoint()
                : ((IlvMapLineString) g).getPoint(1);
            // Coordinates go through Java's double formatting, so 3 prints as 3.0 while 2.35 stays
            // 2.35.
            l.add(text(f, "folder") + "/" + text(f, "name") + " " + c.x + " " + c.y);
        }
        return l;
    }

    /** A point and a line layer to KML and to KMZ, read back with the KML reader. */
    @Test
    public void exportsToKmlAndKmz() throws Exception {
        IlvManager manager = new IlvManager();
        String in = dir.newFolder("in").getPath();
        IlvMapLayer towns = ExportLayers.load(manager, in + "/towns",
            new IlvMapGeometry[] {new IlvMapPoint(new IlvCoordinate(2.35, 48.85)),
                                  new IlvMapPoint(new IlvCoordinate(6.14, 46.2))},
            new String[] {"Paris", "Geneva"}, new int[] {2148, 203});
        IlvMapLayer rivers = ExportLayers.load(manager, in + "/rivers",
            new IlvMapGeometry[] {ExportLayers.line(2, 48, 3, 49)}, new String[] {"Seine"}, new int[] {0});
        // The layer names become the folder values read back.
        towns.setName("Towns");
        rivers.setName("Rivers");
        ((IlvPolylineStyle) rivers.getStyle()).setForeground(new Color(255, 128, 0));
        IlvMapLayer[] layers = {towns, rivers};
        List<String> expected = Arrays.asList("Towns/Paris 2.35 48.85", "Towns/Geneva 6.14 46.2",
                                              "Rivers/Seine 3.0 49.0");

        File kml = export(layers, new File(dir.newFolder("kml"), "map.kml"));
        assertEquals(expected, read(kml));
        String doc = new String(Files.readAllBytes(kml.toPath()), "UTF-8");
        // KML colors are aabbggrr: opaque orange (r 255, g 128, b 0) is ff0080ff
        assertTrue(doc.contains("<LineStyle><color>ff0080ff</color></LineStyle>"));
        // The integer population appears as 2148.0 in the description table.
        assertTrue(doc.contains("<td>POP</td><td>2148.0</td>"));
        // The point layer's icon is written as a PNG next to the .kml file and must decode as an
        // image.
        assertNotNull(ImageIO.read(new File(kml.getParentFile(), "icon0.png")));

        File kmz = export(layers, new File(dir.newFolder("kmz"), "map.kmz"));
        ZipFile zip = new ZipFile(kmz);
        // The archive holds the document as doc.kml, with the icon beside it.
        assertNotNull(zip.getEntry("doc.kml"));
        assertNotNull(ImageIO.read(zip.getInputStream(zip.getEntry("icon0.png"))));
        zip.close();
        // Nothing else is left in the kmz folder: the icon lives only inside the archive.
        assertEquals(Arrays.asList("map.kmz"), Arrays.asList(kmz.getParentFile().list()));
        // The reader reads the archive back to the same placemarks as the plain file.
        assertEquals(expected, read(kmz));
    }

    /** A feature whose attribute values are all missing is still written, without a description. */
    @Test
    public void featureWithoutAttributeValues() throws Exception {
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(new IlvMapPoint(new IlvCoordinate(1, 2)));
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] {"DEPTH"},
            new Class[] {IlvDoubleAttribute.class}, new boolean[] {true});
        // The one-slot array leaves the DEPTH value null.
        f.setAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[1]));
        // An empty layer only lends its name, which becomes the folder.
        IlvMapLayer wells = new IlvMapLayer();
        wells.setName("Wells");
        IlvKMLExporter kml = new IlvKMLExporter();
        File file = new File(dir.getRoot(), "wells.kml");
        kml.setFileName(file.getPath());
        kml.initExport(new IlvMapLayer[] {wells});
        kml.exportFeature(f, wells);
        kml.finishExport();
        // The name part is empty since the feature has none, giving "Wells/" before the
        // coordinates.
        assertEquals(Arrays.asList("Wells/ 1.0 2.0"), read(file));
    }
}
