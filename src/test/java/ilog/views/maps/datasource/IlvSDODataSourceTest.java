/*
 * Creates a small Oracle spatial table of towns through an IlvSDOConnection, loads it with an
 * IlvSDODataSource into a manager whose view covers part of France, paints the view and reads back
 * the graphics produced. The helper start sets the source single-threaded, gives it the manager
 * and registers it in the manager's data source model before starting it. The helper shown then
 * paints and reads the markers from the first child of the source's insertion layer in the layer
 * tree. The tests differ in the layer they load: points, a keyed line table, and a map saved to an
 * .ivl stream and read back into a fresh view.
 */
package ilog.views.maps.datasource;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvMarker;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class IlvSDODataSourceTest {

    /** The towns of table TOWNS the view shows: markers at (longitude, -latitude) with their names. */
    private static final Set<String> PARIS_LYON =
        new TreeSet<String>(Arrays.asList("Lyon 4.83,-45.76", "Paris 2.35,-48.85"));

    /** A table TOWNS of 3 towns (SRID 8307) in the database of the SID. */
    private static IlvSDOConnection towns(String sid) throws Exception {
        // Only the SID varies between tests; each test asks for its own.
        IlvSDOConnection con = new IlvSDOConnection("jdbc:oracle:thin:@localhost:1521:" + sid, "scott", "tiger");
        con.createConnection();
        Connection c = con.getConnection();
        c.createStatement().execute("CREATE TABLE TOWNS (NAME VARCHAR2(20), GEOMETRY MDSYS.SDO_GEOMETRY)");
        // Parameters 1 to 3 take name, longitude and latitude in that order; the point goes in
        // SDO_POINT_TYPE with element info and ordinates left NULL.
        PreparedStatement s = c.prepareStatement(
            "INSERT INTO TOWNS VALUES (?, MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(?, ?, NULL), NULL, NULL))");
        // Marseille, at 43.30 N, lies below the 44.5 N lower edge of the view, so it is the one
        // row shown() must not find.
        Object[][] towns = {{"Paris", 2.35, 48.85}, {"Lyon", 4.83, 45.76}, {"Marseille", 5.37, 43.30}};
        for (Object[] t : towns) {
            // setObject binds the String and the two Doubles of each row without a setter per
            // column type.
            for (int i = 0; i < 3; i++)
                s.setObject(i + 1, t[i]);
            s.executeUpdate();
        }
        // Registers the column's X and Y bounds, tolerance and SRID in the spatial metadata view,
        // so the column is known as a spatial layer.
        c.createStatement().execute("INSERT INTO USER_SDO_GEOM_METADATA VALUES ('TOWNS', 'GEOMETRY', MDSYS.SDO_DIM_ARRAY("
            + "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.005), MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.005)), 8307)");
        return con;
    }

    /** A 100 x 100 view of a new geographic map, 20 pixels a degree on 1..6 E, 44.5..49.5 N. */
    private static IlvManagerView view() {
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(100, 100);
        // Worked check: pixel x = 20 * lon - 20, so 1 E maps to 0 and 6 E to 100; pixel y = 20 *
        // (-lat) + 990, so 49.5 N maps to 0 and 44.5 N to 100.
        view.setTransformer(new IlvTransformer(20, 0, 0, 20, -20, 990));
        return view;
    }

    /** The markers of the source the view shows, as "name x,y" (manager coordinates). */
    private static Set<String> shown(IlvManagerView view, IlvSDODataSource source) {
        // The view is painted into a throwaway image first, and the markers are read only after
        // that.
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        // The graphics sit in the first child of the insertion layer in the layer tree, not in the
        // insertion layer itself.
        IlvManagerLayer layer = IlvMapLayerTreeProperty.GetMapLayerTreeModel(view.getManager())
            .getChildren(source.getInsertionLayer())[0].getManagerLayer();
        Set<String> shown = new TreeSet<String>();
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements(); ) {
            // The cast assumes the layer holds only markers, as it does for the point table TOWNS.
            IlvMarker m = (IlvMarker) e.nextElement();
            shown.add(IlvStringAttribute.StringValue((IlvFeatureAttributeProperty)
                m.getNamedProperty(IlvAttributeProperty.NAME), "NAME") + " " + m.getPoint().x + "," + m.getPoint().y);
        }
        return shown;
    }

    /** Puts a source of the layer (table.column) into the manager of the view and starts it. */
    private static IlvSDODataSource start(IlvSDOConnection con, IlvManagerView view, String layer) throws Exception {
        IlvSDODataSource source = new IlvSDODataSource(con, true, layer);
        // Loading stays on the calling thread, so the layer is filled by the time paint returns.
        source.setMultiThreaded(false);
        source.setManager(view.getManager());
        // Registering the source in the data source model is what lets the map read back find it
        // again by name in savesAndLoadsBackInMapFile.
        IlvMapDataSourceProperty.GetMapDataSourceModel(view.getManager()).insert(source);
        source.start();
        return source;
    }

    /** An Oracle object layer put into a manager through its data source shows its rows. */
    @Test
    public void showsTheRowsOfTheLayerTheViewShows() throws Exception {
        IlvManagerView view = view();
        assertEquals(PARIS_LYON, shown(view, start(towns("SOURCE"), view, "TOWNS.GEOMETRY")));
    }

    /** Each row of a keyed table is drawn once, with its attributes, though it meets many tiles. */
    @Test
    public void drawsEachRowOnce() throws Exception {
        IlvSDOConnection con = towns("KEYED");
        Connection c = con.getConnection();
        c.createStatement().execute("CREATE TABLE TRACKS (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20), GEOMETRY MDSYS.SDO_GEOMETRY)");
        // The track runs from (1,44) to (6,49), across the whole 1..6 E, 44.5..49.5 N view, so it
        // meets every tile of it; ID is the key the test relies on to have row 1 drawn once.
        c.createStatement().execute("INSERT INTO TRACKS VALUES (1, 'T1', MDSYS.SDO_GEOMETRY(2002, 8307, NULL,"
            + " MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1), MDSYS.SDO_ORDINATE_ARRAY(1, 44, 6, 49)))");
        // Copies the TOWNS metadata row under the name TRACKS, so both layers share bounds,
        // tolerance and SRID.
        c.createStatement().execute("INSERT INTO USER_SDO_GEOM_METADATA SELECT 'TRACKS', COLUMN_NAME, DIMINFO, SRID"
            + " FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = 'TOWNS'");
        IlvManagerView view = view();
        IlvSDODataSource source = start(con, view, "TRACKS.GEOMETRY");
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        IlvManagerLayer layer = IlvMapLayerTreeProperty.GetMapLayerTreeModel(view.getManager())
            .getChildren(source.getInsertionLayer())[0].getManagerLayer();
        // One graphic although the track crosses several tiles: row 1 was not added once per tile.
        assertEquals(1, layer.getCardinal());
        assertEquals("T1", IlvStringAttribute.StringValue((IlvFeatureAttributeProperty)
            layer.getElements().nextElement().getNamedProperty(IlvAttributeProperty.NAME), "NAME"));
    }

    /** A map holding a source, saved as .ivl and read into a new view: the source shows the same towns. */
    @Test
    public void savesAndLoadsBackInMapFile() throws Exception {
        IlvSDOConnection con = towns("SAVEDSOURCE");
        // The password is saved along with the connection so the map read back can connect again.
        con.setSavingPassword(true);
        IlvManagerView view = view();
        IlvSDODataSource source = start(con, view, "TOWNS.GEOMETRY");
        assertEquals(PARIS_LYON, shown(view, source));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvMapOutputStream out = new IlvMapOutputStream(bytes, null, false);
        out.write(view.getManager(), true);
        out.close();

        IlvManagerView loaded = view();
        // Reading into a fresh view's manager restores its data source model, from which the
        // source is fetched by the name it had when saved.
        new IlvMapInputStream(new ByteArrayInputStream(bytes.toByteArray()), (String) null).read(loaded.getManager());
        IlvSDODataSource read = (IlvSDODataSource) IlvMapDataSourceProperty
            .GetMapDataSourceModel(loaded.getManager()).getDataSource(source.getName());
        // The same two towns show, so the reloaded source reconnected and queried the same layer.
        assertEquals(PARIS_LYON, shown(loaded, read));
    }
}
