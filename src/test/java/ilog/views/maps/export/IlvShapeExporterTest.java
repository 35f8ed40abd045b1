/*
 * Exports map layers to shapefiles through IlvShapeExporter, either driven by IlvMapExportManager
 * or by calling its initExport, exportFeature and finishExport steps directly. The first test
 * reads the files back with IlvShapeFileReader and checks geometry and the NAME and POP
 * attributes. The second shows that a layer whose features mix geometry types leaves no files,
 * that an existing file pushes the output to a suffixed name, and that the same exporter can run
 * again afterwards.
 */
package ilog.views.maps.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ilog.views.IlvManager;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.shapefile.IlvShapeFileReader;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvShapeExporterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The chosen layers go to name.shp/.shx/.dbf and read back equal. */
    @Test
    public void exportsChosenLayersWithAttributes() throws Exception {
        // The out folder is not created here; the assertion on its listing shows the export makes
        // it.
        File in = dir.newFolder("in"), out = new File(dir.getRoot(), "out");
        IlvManager manager = new IlvManager();
        // The names and integers become the NAME and POP attributes read back below.
        IlvMapLayer towns = ExportLayers.load(manager, in + "/towns",
            new IlvMapGeometry[] {new IlvMapPoint(new IlvCoordinate(2.35, 48.85)),
                                  new IlvMapPoint(new IlvCoordinate(4.83, 45.76))},
            new String[] {"Paris", "Lyon"}, new int[] {2148, 513});
        IlvMapLayer rivers = ExportLayers.load(manager, in + "/rivers",
            new IlvMapGeometry[] {ExportLayers.line(2, 48, 3, 49, 4, 49.5)}, new String[] {"Seine"}, new int[] {0});
        // a layer named like its file loses the ".shp"
        towns.setName("towns.shp");
        rivers.setName("rivers");
        // This layer is loaded into the same manager but not passed to the export, so no roads
        // files may appear.
        ExportLayers.load(manager, in + "/roads", new IlvMapGeometry[] {ExportLayers.line(0, 0, 1, 1)}, new String[] {"A6"}, new int[] {0});

        IlvShapeExporter exporter = new IlvShapeExporter();
        exporter.setExportDirectory(out.getPath());
        IlvMapExportManager export = new IlvMapExportManager();
        export.setVectorialExporter(exporter);
        // The export writes one .shp/.shx/.dbf triple per layer passed, named after the layer.
        export.exportMapLayers(new IlvMapLayer[] {towns, rivers});

        String[] files = out.list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("rivers.dbf", "rivers.shp", "rivers.shx", "towns.dbf", "towns.shp", "towns.shx"),
                     Arrays.asList(files));
        // The reader takes the geometry file and the attribute file separately; features come back
        // in the order they were loaded.
        IlvShapeFileReader r = new IlvShapeFileReader(out + "/towns.shp", out + "/towns.dbf");
        IlvMapFeature f = r.getNextFeature();
        IlvCoordinate c = ((IlvMapPoint) f.getGeometry()).getPoint();
        assertEquals(2.35, c.x, 0);
        assertEquals(48.85, c.y, 0);
        assertEquals("Paris", ((IlvStringAttribute) f.getAttributes().getAttribute("NAME")).getString());
        // POP comes back as a double, so 2148 is compared with a zero delta.
        assertEquals(2148, IlvDoubleAttribute.DoubleValue(f.getAttributes(), "POP"), 0);
        f = r.getNextFeature();
        assertEquals(4.83, ((IlvMapPoint) f.getGeometry()).getPoint().x, 0);
        assertEquals("Lyon", ((IlvStringAttribute) f.getAttributes().getAttribute("NAME")).getString());
        assertEquals(513, IlvDoubleAttribute.DoubleValue(f.getAttributes(), "POP"), 0);
        assertNull(r.getNextFeature());
        r = new IlvShapeFileReader(out + "/rivers.shp", out + "/rivers.dbf");
        IlvMapLineString l = (IlvMapLineString) r.getNextFeature().getGeometry();
        assertEquals(3, l.getPointCount());
        assertEquals(49.5, l.getPoint(2).y, 0);
        assertNull(r.getNextFeature());
    }

    /** A layer whose features cannot share one shapefile leaves no file behind. */
    @Test
    public void rejectedLayerFilesAreDeleted() throws Exception {
        // The temporary root is the output folder here; it holds only the mixed.shp created next.
        File out = dir.getRoot();
        // An existing mixed.shp makes the exporter write to mixed_0 instead of overwriting it.
        new File(out, "mixed.shp").createNewFile();
        IlvMapLayer mixed = new IlvMapLayer();
        mixed.setName("mixed");
        IlvShapeExporter exporter = new IlvShapeExporter();
        exporter.setExportDirectory(out.getPath());
        // initExport, the exportFeature calls and finishExport must come in this order; here they
        // are called without the export manager.
        exporter.initExport(new IlvMapLayer[] {mixed});
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(new IlvMapPoint(new IlvCoordinate(1, 2)));
        // The same feature object is reused: first it carries a point, then a line, so the layer
        // gets two geometry types.
        exporter.exportFeature(f, mixed);
        f.setGeometry(ExportLayers.line(0, 0, 1, 1));
        exporter.exportFeature(f, mixed);
        // finishExport is where the mixed layer is rejected and its mixed_0 files are deleted.
        exporter.finishExport();
        // the existing mixed.shp is kept, the new mixed_0 files are gone
        assertEquals(Arrays.asList("mixed.shp"), Arrays.asList(out.list()));
        // the next export on the same exporter writes mixed_0 again and keeps it
        exporter.initExport(new IlvMapLayer[] {mixed});
        // f still holds the line, so this run writes a single-type layer and the files stay.
        exporter.exportFeature(f, mixed);
        exporter.finishExport();
        String[] files = out.list();
        Arrays.sort(files);
        // Only mixed_0.shp and mixed_0.shx are expected; the pre-existing mixed.shp is untouched.
        assertEquals(Arrays.asList("mixed.shp", "mixed_0.shp", "mixed_0.shx"), Arrays.asList(files));
    }
}
