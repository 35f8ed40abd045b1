/*
 * Starts an embedded Jetty server on a free loopback port with two servlets that share one map
 * project, then runs the same image and capabilities checks against each. writeMap builds a
 * two-layer map and saves it in the temporary folder. Its file URL reaches both servlets through
 * the context init parameter "project", which is set before the server starts. check sends the
 * HTTP requests through get, which fails the test on any status other than 200.
 */
package ilog.views.maps.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.diagrammer.faces.dhtml.servlet.IlvFacesDiagrammerServlet;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.sdm.servlet.IlvSDMServletSupport;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvMapServletTest {

    /**
     * The map file is written here; JUnit creates the folder before each test and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A map of two named map layers: red land on x 0..50, blue sea on x 50..100 (y 0..50);
     * only land is visible in the overview.
     */
    private File writeMap() throws Exception {
        IlvManager manager = new IlvManager();
        // Drops the layer the manager starts with, so that loop index i is also the manager layer
        // that holds shape i.
        manager.removeLayer(0, false);
        String[] names = { "land", "sea" };
        Color[] colors = { Color.red, Color.blue };
        for (int i = 0; i < 2; i++) {
            // i = 0 gives the rectangle x 0..50 and i = 1 gives x 50..100, both on y 0..50, so the
            // whole map is 100 x 50 units.
            IlvGeneralPath p = new IlvGeneralPath(new Rectangle2D.Float(50 * i, 0, 50, 50));
            p.setFillPaint(colors[i]);
            p.setFillOn(true);
            manager.addObject(p, i, false);
            // These names are what the layer= query parameter selects and what the capabilities
            // lists report.
            manager.getManagerLayer(i).setName(names[i]);
            IlvMapLayer ml = new IlvMapLayer();
            ml.setManager(manager);
            ml.insert(manager.getManagerLayer(i));
            IlvMapStyle style = new IlvMapStyle();
            // Only land (i == 0) is shown in the overview, which is why check expects
            // overviewLayers to be "land" alone.
            style.setVisibleInOverview(i == 0);
            ml.setStyle(style);
            // Adds each map layer as a top-level child in loop order, so check expects the lists
            // to read "land,sea".
            IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, ml);
        }
        File file = new File(dir.getRoot(), "map.ivl");
        IlvMapOutputStream out = new IlvMapOutputStream(file.getPath(), false);
        out.setWritingObjects(true);
        out.write(manager, true);
        out.close();
        return file;
    }

    /**
     * Because the status is asserted before the connection is returned, callers only ever read
     * bodies of successful responses.
     */
    private static HttpURLConnection get(String base, String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "?" + query).openConnection();
        assertEquals(200, c.getResponseCode());
        return c;
    }

    /**
     * Image requests in PNG and JPEG, and the capabilities request, over HTTP, to
     * IlvFacesMapsServlet and to a servlet on IlvMapServletSupport.
     */
    @Test
    public void servesImagesAndCapabilities() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back from the first
        // connector when the URLs are built.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Sessions are enabled, and check expects a non-empty jsessionid in the capabilities
        // answer.
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setDisplayName("maps");
        ctx.setInitParameter("project", writeMap().toURI().toURL().toString());
        ctx.addServlet(IlvFacesMapsServlet.class, "/faces");
        // The plain (non-Faces) support, as a user's own diagrammer servlet would return it.
        ctx.addServlet(new ServletHolder(new IlvFacesDiagrammerServlet() {
            protected IlvSDMServletSupport createServletSupport(ServletContext context) {
                return new IlvMapServletSupport(context);
            }
        }), "/map");
        server.setHandler(ctx);
        try {
            server.start();
            // Both paths must give the same answers to every request in check.
            for (String path : new String[] { "/faces", "/map" }) {
                check("http://127.0.0.1:"
                      + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
            }
        } finally {
            // Stopping in finally frees the port and the server threads even when an assertion
            // fails.
            server.stop();
        }
    }

    /**
     * The bbox 0..100 x 0..50 drawn into 200 x 100 pixels gives 2 pixels per map unit on both
     * axes. Row 50 therefore lies at map y 25, the middle of both rectangles.
     */
    private static void check(String base) throws Exception {
        // Only the land layer, for the whole map fitted into 200 x 100 pixels.
        HttpURLConnection c = get(base, "request=image&bbox=0,0,100,50&width=200&height=100"
                                  + "&layer=land&format=PNG");
        assertEquals("image/png", c.getContentType());
        BufferedImage png = ImageIO.read(c.getInputStream());
        assertEquals(200, png.getWidth());
        // Pixel x 50 maps to map x 25, which lies inside land (0..50).
        assertEquals(Color.red.getRGB(), png.getRGB(50, 50));
        // Pixel x 150 maps to map x 75, which lies in sea; sea is not requested here, so the pixel
        // is expected to be white.
        assertEquals(Color.white.getRGB(), png.getRGB(150, 50));

        // Both layers in JPEG: a lower quality gives a smaller file.
        String q = "request=image&bbox=0,0,100,50&width=200&height=100&layer=land,sea"
            + "&format=JPEG&quality=";
        c = get(base, q + "0.95");
        assertEquals("image/jpeg", c.getContentType());
        byte[] high = c.getInputStream().readAllBytes();
        BufferedImage jpg = ImageIO.read(new ByteArrayInputStream(high));
        // JPEG is lossy, so the sea pixel is only required to be mostly blue, not exactly
        // Color.blue.
        assertTrue(new Color(jpg.getRGB(150, 50)).getBlue() > 200);
        // The same request is sent at quality 0.1, and its byte count must be below that of the
        // 0.95 answer.
        assertTrue(get(base, q + "0.1").getInputStream().readAllBytes().length < high.length);

        // The capabilities answer is parsed as a Java properties file.
        Properties caps = new Properties();
        try (InputStream in = get(base, "request=capabilities&width=200&height=100")
                 .getInputStream()) {
            caps.load(in);
        }
        assertEquals("land,sea", caps.getProperty("layers"));
        assertEquals("land", caps.getProperty("overviewLayers"));
        assertEquals("land,sea", caps.getProperty("dynamicLayers"));
        assertEquals("100.0", caps.getProperty("maxZoomLevel"));
        assertTrue(caps.getProperty("jsessionid").length() > 0);
    }
}
