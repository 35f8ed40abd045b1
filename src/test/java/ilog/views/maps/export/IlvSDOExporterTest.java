/*
 * Exports two layers through IlvMapExportManager with the Oracle exporter, which works on a
 * connection made beforehand. It then reads the tables back with the SDO utilities and a feature
 * iterator. The test checks the table names derived from the layer names, the attributes and
 * geometry that come back, the spatial index, and that a second export adds rows instead of
 * replacing the table.
 */
package ilog.views.maps.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOFeatureIterator;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOUtil;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvSDOExporterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A layer becomes a table named after it in Oracle's way; exporting again adds its rows. */
    @Test
    public void exportsLayersToOracleTables() throws Exception {
        IlvManager manager = new IlvManager();
        String in = dir.getRoot().getPath();
        // The integer goes with the name as the feature's attribute values; this town is exported
        // twice below.
        IlvMapLayer towns = ExportLayers.load(manager, in + "/towns",
            new IlvMapGeometry[] {new IlvMapPoint(new IlvCoordinate(2.35, 48.85))}, new String[] {"Paris"}, new int[] {2148});
        IlvMapLayer rivers = ExportLayers.load(manager, in + "/rivers",
            new IlvMapGeometry[] {ExportLayers.line(2, 48, 3, 49, 4, 49.5)}, new String[] {"Seine"}, new int[] {0});
        towns.setName("towns");
        rivers.setName("Main rivers");
        // The connection must be created before the exporter is given it, since the export runs
        // its statements on it right away.
        IlvSDOConnection con = new IlvSDOConnection("jdbc:oracle:thin:@localhost:1521:EXPORT", "scott", "tiger");
        con.createConnection();
        IlvSDOExporter exporter = new IlvSDOExporter();
        exporter.setConnection(con);
        exporter.setSRID(8307L);
        IlvMapExportManager export = new IlvMapExportManager();
        export.setVectorialExporter(exporter);
        // Both layers are exported in one call; each becomes its own table.
        export.exportMapLayers(new IlvMapLayer[] {towns, rivers});

        Connection c = con.getConnection();
        // The lower-case layer name "towns" gives the upper-case table TOWNS.
        assertTrue(IlvObjectSDOUtil.CheckLayerExistence(con, "TOWNS"));
        // "Main rivers" is read from the table MAINRIVERS, so the space is dropped and the name
        // upper-cased. GEOMETRY is the column the iterator turns back into geometries.
        IlvObjectSDOFeatureIterator it = new IlvObjectSDOFeatureIterator(
            c.createStatement().executeQuery("select * from MAINRIVERS"), "GEOMETRY", null, null, null);
        IlvMapFeature f = it.getNextFeature();
        assertEquals("Seine", IlvStringAttribute.StringValue(f.getAttributes(), "NAME"));
        IlvMapLineString l = (IlvMapLineString) f.getGeometry();
        // The three vertices of the exported line come back in order; the last one keeps its y of
        // 49.5.
        assertEquals(3, l.getPointCount());
        assertEquals(49.5, l.getPoint(2).y, 0);
        // The rivers table holds exactly the one feature exported.
        assertNull(it.getNextFeature());
        // the spatial index was rebuilt
        PreparedStatement s = c.prepareStatement("select count(*) from SYS.ALL_OBJECTS where OBJECT_NAME = ? and OBJECT_TYPE = 'INDEX'");
        s.setString(1, "TOWNS_IDX");
        ResultSet rs = s.executeQuery();
        rs.next();
        assertEquals(1, rs.getInt(1));

        // a second export appends to the tables
        export.exportMapLayers(new IlvMapLayer[] {towns});
        // Exporting towns again gives 2 rows, the first export's row plus this one, so the table
        // is not recreated.
        assertEquals(2, IlvObjectSDOUtil.GetGeometriesCount(c, "TOWNS"));
    }
}
