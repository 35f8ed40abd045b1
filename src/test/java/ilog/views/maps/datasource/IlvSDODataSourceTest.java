package ilog.views.maps.datasource;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvMarker;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class IlvSDODataSourceTest {

    /** Job 3: an Oracle object layer put into a manager through its data source shows its rows. */
    @Test
    public void showsTheRowsOfTheLayerTheViewShows() throws Exception {
        IlvSDOConnection con = new IlvSDOConnection("jdbc:oracle:thin:@localhost:1521:SOURCE", "scott", "tiger");
        con.createConnection();
        Connection c = con.getConnection();
        c.createStatement().execute("CREATE TABLE TOWNS (NAME VARCHAR2(20), GEOMETRY MDSYS.SDO_GEOMETRY)");
        PreparedStatement s = c.prepareStatement(
            "INSERT INTO TOWNS VALUES (?, MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(?, ?, NULL), NULL, NULL))");
        Object[][] towns = {{"Paris", 2.35, 48.85}, {"Lyon", 4.83, 45.76}, {"Marseille", 5.37, 43.30}};
        for (Object[] t : towns) {
            for (int i = 0; i < 3; i++)
                s.setObject(i + 1, t[i]);
            s.executeUpdate();
        }
        c.createStatement().execute("INSERT INTO USER_SDO_GEOM_METADATA VALUES ('TOWNS', 'GEOMETRY', MDSYS.SDO_DIM_ARRAY("
            + "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.005), MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.005)), 8307)");

        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        IlvSDODataSource source = new IlvSDODataSource(con, true, "TOWNS.GEOMETRY");
        source.setMultiThreaded(false);
        source.setManager(manager);
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        source.start();
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(100, 100);
        // 20 pixels a degree on 1..6 E, 44.5..49.5 N: Paris and Lyon
        view.setTransformer(new IlvTransformer(20, 0, 0, 20, -20, 990));
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        IlvManagerLayer layer = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager)
            .getChildren(source.getInsertionLayer())[0].getManagerLayer();
        // markers at (longitude, -latitude)
        Set<IlvPoint> shown = new HashSet<IlvPoint>();
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements(); )
            shown.add(((IlvMarker) e.nextElement()).getPoint());
        assertEquals(new HashSet<IlvPoint>(Arrays.asList(new IlvPoint(2.35f, -48.85f), new IlvPoint(4.83f, -45.76f))),
                     shown);
    }
}
