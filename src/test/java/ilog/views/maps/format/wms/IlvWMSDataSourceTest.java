/*
 * Tests the WMS data source and reader against a WMSServer that runs in the test and serves a 4 by
 * 2 pixel image of the whole world with two layers. startServer builds a fresh server before each
 * test, and stopServer stops it afterwards. The source helpers register a data source in a
 * manager's data source model and layer tree before any test starts it. The tests cover reading
 * the capabilities in the default version and in 1.3.0, painting tiled and flattened layers into a
 * view and checking the pixels per cell, and turning a server error into an IlvWMSException.
 */
package ilog.views.maps.format.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import wms.WMSServer;

public class IlvWMSDataSourceTest {

    // the whole world in 4 x 2 cells of 90 degrees, north up
    private static final int[][] CELLS = {
        {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00},
        {0xff00ffff, 0xffff00ff, 0xff808080, 0xff000000}};
    /**
     * Each test gets a new server from startServer and stops it in stopServer, so no test sees
     * state left by another.
     */
    private WMSServer server;

    @Before
    public void startServer() throws Exception {
        // Each pixel is one 90 degree cell, and the server is told the image spans -180..180 by
        // -90..90. Pixel (1, 0) therefore covers longitudes -90 to 0 and, with row 0 at the top,
        // latitudes 0 to 90.
        BufferedImage world = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        for (int j = 0; j < 2; j++)
            for (int i = 0; i < 4; i++)
                world.setRGB(i, j, CELLS[j][i]);
        // The server serves only the layers "coast" and "roads"; serviceExceptionIsThrown relies
        // on "rivers" being absent.
        server = new WMSServer(world, -180, -90, 180, 90, "coast", "roads");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private IlvWMSDataSource source(IlvManager manager) throws Exception {
        // Builds the data source from the server URL and then wires it in as the two-argument form
        // does.
        return source(new IlvWMSDataSource(server.getURL()), manager);
    }

    /**
     * The manager is set on ds before ds is inserted in the data source model and before its
     * insertion layer is added at the root (null parent) of the layer tree.
     */
    private static IlvWMSDataSource source(IlvWMSDataSource ds, IlvManager manager) {
        ds.setManager(manager);
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(ds);
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, ds.getInsertionLayer());
        return ds;
    }

    /** The server's capabilities become the tree of its layers. */
    @Test
    public void capabilitiesGiveLayerTree() throws Exception {
        IlvWMSReader reader = new IlvWMSReader(server.getURL());
        // restart fetches and parses the capabilities; the node queries below read what it built.
        reader.restart();
        IlvWMSServerNode root = reader.getServer();
        assertEquals("Stand-in WMS", root.toString());
        assertTrue(root.supportsMapFormat("image/png"));
        // A single top layer encloses both named layers, which is why roads is child 1 of child 0.
        assertEquals(1, root.getChildCount());
        assertEquals(2, root.getChildAt(0).getChildCount());
        IlvWMSLayerNode roads = reader.getLayerNode("roads");
        assertEquals("roads layer", roads.getProperty("title"));
        assertEquals(roads, root.getChildAt(0).getChildAt(1));
        // SRS inherited from the enclosing layer
        assertEquals(Arrays.asList("EPSG:4326"), Arrays.asList(roads.getAvailableRS()));
        assertEquals(new Rectangle2D.Float(-180, -90, 360, 180), roads.getLatLonBoundingBox());
    }

    /**
     * WMS 1.3.0 capabilities: the geographic box comes from EX_GeographicBoundingBox and the
     * BoundingBox's reference system from its CRS attribute.
     */
    @Test
    public void capabilities130() throws Exception {
        IlvWMSReader reader = new IlvWMSReader(server.getURL());
        // The version is set on the reader before the data source wraps it, so the capabilities
        // the data source sees are the 1.3.0 ones.
        reader.setVersion("1.3.0");
        IlvWMSDataSource ds = source(new IlvWMSDataSource(reader), new IlvManager());
        ds.setLayers(new String[] {"coast"});
        assertEquals("image/png", ds.getImageFormat());
        IlvWMSLayerNode coast = ds.getReader().getLayerNode("coast");
        assertEquals(Arrays.asList("CRS:84", "EPSG:4326"), Arrays.asList(coast.getAvailableRS()));
        // The data source chooses EPSG:4326 even though coast lists CRS:84 first.
        assertEquals("EPSG:4326", ds.getRS());
        assertEquals(new Rectangle2D.Float(-180, -90, 360, 180), coast.getLatLonBoundingBox());
    }

    /**
     * A tiled WMS layer shows in a view; the tiles the view shows are asked from the
     * server and their images lie at their longitudes and latitudes. Flattening, set before the
     * layers, asks both layers in one image.
     */
    @Test
    public void layerShowsInView() throws Exception {
        IlvManager manager = new IlvManager();
        IlvWMSDataSource ds = source(manager);
        ds.setFlatteningLayers(true);
        ds.setLayers(new String[] {"coast", "roads"});
        // The layer is cut into a 2 by 2 grid of tiles, so the 360 by 180 view asks the server for
        // several tiles rather than one image.
        ds.setTilingParameters(true, 2, 2);
        // Loading runs without extra threads, so the single paint below does not depend on loads
        // done elsewhere.
        ds.setMultiThreaded(false);
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(360, 180);
        // manager coordinates are degrees of longitude and minus latitude: 1 pixel a degree
        view.setTransformer(new IlvTransformer(1, 0, 0, 1, 180, 90));
        ds.start();
        BufferedImage screen = new BufferedImage(360, 180, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = screen.createGraphics();
        view.paint(g);
        g.dispose();
        // With flattening, both layers come back as one image, so the insertion layer holds a
        // single child layer.
        assertEquals(1, IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager)
                     .getChildren(ds.getInsertionLayer()).length);
        for (int j = 0; j < 2; j++)
            for (int i = 0; i < 4; i++)
                for (int k = 0; k < 2; k++) {
                    // 10 degrees inside the two opposite corners of each cell
                    int x = i * 90 + (k == 0 ? 10 : 80), y = j * 90 + (k == 0 ? 10 : 80);
                    assertEquals("at " + x + "," + y, CELLS[j][i], screen.getRGB(x, y));
                }
    }

    /** A service exception from the server reaches the caller as an IlvWMSException. */
    @Test
    public void serviceExceptionIsThrown() throws Exception {
        IlvWMSDataSource ds = source(new IlvManager());
        ds.setLayers(new String[] {"rivers"});
        try {
            // start sends the request, and the server's service exception surfaces here. Reaching
            // fail means nothing was thrown.
            ds.start();
            fail();
        } catch (IlvWMSException e) {
            assertEquals("Layer rivers is not defined", e.getMessage());
        }
        // After the exception, the reader still holds the error stream it read.
        assertNotNull(ds.getReader().getErrorStream());
    }
}
