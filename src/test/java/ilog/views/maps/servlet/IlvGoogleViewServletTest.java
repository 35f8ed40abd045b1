/*
 * Starts an embedded Jetty server on a free loopback port, with three map servlets in one
 * session-enabled context. It writes map files into a temporary folder and drives the servlets
 * over plain HTTP. The server, the temp folder and the green project URL are set up once per class
 * and shared by both tests. Each test keeps the session cookie from its first response, so later
 * project switches and model edits land in that same session. writeMap builds the maps, mercator
 * gives the expected projected coordinates, get checks status codes and files counts cached tiles.
 */
package ilog.views.maps.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.sdm.IlvSDMModel;
import ilog.views.sdm.IlvSDMView;
import ilog.views.sdm.servlet.IlvSDMServletSupport;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvGoogleViewServletTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static Server server;
    private static String base, green;
    private static File tmp;

    /**
     * Deploys IlvFacesMapsServlet, IlvFacesGoogleViewServlet, and the latter at /symbols with two
     * cities in each session's model, on a map in degrees.
     */
    @BeforeClass
    public static void start() throws Exception {
        // This folder becomes the context's temp directory, and the tile cache lives under it.
        tmp = dir.newFolder("tmp");
        // Port 0 lets the system choose a free port, which is read back from the connector once
        // the server has started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The display name appears URL-encoded as "my+maps" in the cache path the first test
        // checks.
        ctx.setDisplayName("my maps");
        ctx.setAttribute("javax.servlet.context.tempdir", tmp);
        green = writeMap("green.ivl", Color.green, false);
        // The default project is the green map's file URL.
        ctx.setInitParameter("project", green);
        ctx.addServlet(IlvFacesMapsServlet.class, "/faces");
        ctx.addServlet(IlvFacesGoogleViewServlet.class, "/google");
        // This servlet at /symbols overrides getSDMView so that each session's model gets two
        // cities.
        ctx.addServlet(new ServletHolder(new IlvFacesGoogleViewServlet() {
            protected IlvSDMServletSupport createServletSupport(ServletContext c) {
                return new IlvFacesGoogleViewServletSupport(c) {
                    public IlvSDMView getSDMView(HttpServletRequest request) {
                        IlvSDMView view = super.getSDMView(request);
                        IlvSDMModel model = view.getModel();
                        // Once the map is loaded (setProject calls back here before).
                        if (view.getManager().getLayer("europe") >= 0
                            && model.getObject("paris") == null) {
                            // Longitude comes before latitude, both as strings in degrees.
                            addCity(model, "paris", "Paris", "2.35", "48.85");
                            addCity(model, "oslo", "Oslo", "10.75", "59.91");
                        }
                        return view;
                    }
                };
            }
        }), "/symbols");
        server.setHandler(ctx);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private static void addCity(IlvSDMModel model, String id, String name, String lon,
                                String lat) {
        Object node = model.createNode("city");
        model.setObjectProperty(node, "id", id);
        model.setObjectProperty(node, "name", name);
        model.setObjectProperty(node, "longitude", lon);
        model.setObjectProperty(node, "latitude", lat);
        model.addObject(node, null, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Spherical Mercator (Snyder 7-1, 7-2) of lon, lat in degrees, y down as in a manager. */
    private static double[] mercator(double lon, double lat) {
        // r is the sphere's radius, x = r·λ and y = −r·ln tan(π/4 + φ/2). For example, latitude 45
        // gives y = −0.8814·r.
        double r = IlvEllipsoid.SPHERE.getA();
        return new double[] { r * Math.toRadians(lon),
                              -r * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) };
    }

    /**
     * A one-layer map "europe": a rectangle of the color over lon -10..30, lat 30..60 in
     * degrees, or over lon -10..30, lat 45..60 in a spherical Mercator system.
     */
    private static String writeMap(String name, Color color, boolean projected) throws Exception {
        IlvManager manager = new IlvManager();
        // Removing the default layer leaves the rectangle's layer as layer 0, which is then named
        // "europe".
        manager.removeLayer(0, false);
        // Manager y is −latitude, so y −60..−30 covers latitude 60..30.
        Rectangle2D.Double r = new Rectangle2D.Double(-10, -60, 40, 30);
        if (projected) {
            // a is the north-west corner (−10, 60) and b the south-east corner (30, 45). a[1] is
            // more negative than b[1], so the height comes out positive.
            double[] a = mercator(-10, 60), b = mercator(30, 45);
            r.setRect(a[0], a[1], b[0] - a[0], b[1] - a[1]);
            manager.setNamedProperty(new IlvCoordinateSystemProperty(
                new IlvProjectedCoordinateSystem("Mercator", new IlvMercatorProjection())));
        }
        IlvGeneralPath p = new IlvGeneralPath(r);
        p.setFillPaint(color);
        p.setFillOn(true);
        manager.addObject(p, 0, false);
        manager.getManagerLayer(0).setName("europe");
        File file = new File(dir.getRoot(), name);
        IlvMapOutputStream out = new IlvMapOutputStream(file.getPath(), false);
        out.setWritingObjects(true);
        out.write(manager, true);
        out.close();
        // The file URL is returned so it can serve as a project parameter.
        return file.toURI().toURL().toString();
    }

    private static HttpURLConnection get(String url, String cookie, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        // Reading the response code sends the request, and the status is checked before the
        // connection is handed back.
        assertEquals(status, c.getResponseCode());
        return c;
    }

    private static int files(File d) {
        String[] names = d.list();
        // File.list gives null for a folder that does not exist yet, which counts as 0.
        return names == null ? 0 : names.length;
    }

    /**
     * The tile cache and project switch of IlvFacesMapsServlet, the WGS84
     * overlay image and the hitmap of IlvFacesGoogleViewServlet.
     */
    @Test
    public void servesTilesOverlayAndHitmap() throws Exception {
        // A tile is cached under <tempdir>/<encoded context name><project path>.
        String tile = base + "/faces?request=image&bbox=-10,-60,40,30&width=40&height=30"
            + "&layer=europe&format=PNG";
        // No cookie is sent, so this first request starts the session.
        HttpURLConnection c = get(tile, null, 200);
        // Only the name=value part of the cookie is kept, for reuse as a Cookie header.
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        File cache = new File(tmp, "my+maps" + new URL(green).getPath());
        assertEquals(1, files(cache));
        byte[] first = c.getInputStream().readAllBytes();
        // The same tile in the same session comes back byte for byte, and there is still one file,
        // so it was served from the cache.
        byte[] cached = get(tile, cookie, 200).getInputStream().readAllBytes();
        assertTrue(java.util.Arrays.equals(first, cached));
        assertEquals(1, files(cache));
        // The project switch drops the session's tiles and loads the new map.
        String blue = writeMap("blue.ivl", Color.blue, false);
        get(base + "/faces?request=setProject&project=" + blue, cookie, 200);
        // The switch empties the old project's cache folder.
        assertEquals(0, files(cache));
        BufferedImage img = ImageIO.read(get(tile, cookie, 200).getInputStream());
        // (20, 15) is the middle of the 40 x 30 image, and that image covers exactly the
        // rectangle.
        assertEquals(Color.blue.getRGB(), img.getRGB(20, 15));
        // The new project's tiles are cached under its own path.
        assertEquals(1, files(new File(tmp, "my+maps" + new URL(blue).getPath())));

        // The Mercator map in the session, asked for lon -30..10, lat 30..60 in
        // 80 x 60 pixels: it covers lon -10..10 (x 40..80) and lat 45..60, that is y 0..34
        // (ln tan(67.5) = 0.8814, ln tan(75) = 1.3170, ln tan(60) = 0.5493).
        get(base + "/google?request=setProject&project="
            + writeMap("mercator.ivl", Color.green, true), cookie, 200);
        String area = "&bbox=-30,-60,40,30&width=80&height=60&layer=europe";
        img = ImageIO.read(get(base + "/google?request=image&format=PNG" + area, cookie, 200)
                           .getInputStream());
        // x 20 is longitude −20, west of the rectangle.
        assertEquals(Color.white.getRGB(), img.getRGB(20, 20));
        // The rectangle's bottom row is 60·(1.3170 − 0.8814)/(1.3170 − 0.5493) ≈ 34.04, so row 32
        // is inside and row 36 outside.
        assertEquals(Color.green.getRGB(), img.getRGB(60, 32));
        assertEquals(Color.white.getRGB(), img.getRGB(60, 36));
        // The hitmap (bbox in map units) marks the rectangle with value 1.
        double[] a = mercator(-30, 60), b = mercator(10, 30);
        img = ImageIO.read(get(base + "/google?request=hitmap&width=80&height=60&layer=europe"
                               + "&bbox=" + a[0] + "," + a[1] + "," + (b[0] - a[0]) + ","
                               + (b[1] - a[1]), cookie, 200).getInputStream());
        // Only the low 24 bits carry the value: 0 outside the rectangle and 1 on it.
        assertEquals(0, img.getRGB(20, 20) & 0xffffff);
        assertEquals(1, img.getRGB(60, 32) & 0xffffff);
    }

    /**
     * The symbol list of a bbox and layer, a symbol's properties, setting them by POST,
     * its icon, and an error answer for a request missing its id.
     */
    @Test
    public void answersSelectionRequests() throws Exception {
        String sel = base + "/symbols?request=selection&width=256&height=256&selectionType=";
        // lon 0..5, lat 45..50 holds Paris (2.35, 48.85), not Oslo.
        HttpURLConnection c = get(sel + "list&layer=europe&bbox=0,-50,5,5", null, 200);
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        assertEquals("gzip", c.getHeaderField("Content-Encoding"));
        // The body is gzip-compressed, so it is unpacked before it is read as UTF-8.
        String list = new String(new GZIPInputStream(c.getInputStream()).readAllBytes(), "UTF-8");
        // The message is the body itself. An sWidth of 13 is the 9-pixel marker plus a 2-pixel
        // margin on each side.
        assertTrue(list, list.startsWith("[{ sId: 'paris'") && !list.contains("oslo"));
        assertTrue(list, list.contains("'sLon' : 2.35") && list.contains("'sLat' : 48.85")
                   && list.contains("'sLayer' : 'europe'") && list.contains("'sWidth' : 13"));

        c = (HttpURLConnection) new URL(sel + "setProperties&id=paris").openConnection();
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("Content-Type", "text/plain"); // not a form: the body is read
        c.setDoOutput(true);
        // The property is sent as name=value in the body, and the answer is the literal "true".
        c.getOutputStream().write("name=Lutetia\n".getBytes("ISO-8859-1"));
        assertEquals("true", new String(c.getInputStream().readAllBytes(), "UTF-8"));
        // Reading the properties in the same session shows the new name.
        c = get(sel + "properties&id=paris", cookie, 200);
        String props = new String(new GZIPInputStream(c.getInputStream()).readAllBytes(), "UTF-8");
        assertTrue(props, props.contains("'name' : 'Lutetia'"));

        // The 9-pixel marker with a 2-pixel margin, in a white border when selected.
        c = get(sel + "icon&id=paris&selected=true", cookie, 200);
        assertEquals("image/png", c.getContentType());
        BufferedImage icon = ImageIO.read(c.getInputStream());
        assertEquals(14, icon.getWidth());
        // (6, 6) lies inside the red marker, and the corner (0, 0) lies in the white selection
        // border.
        assertEquals(Color.red.getRGB(), icon.getRGB(6, 6));
        assertEquals(Color.white.getRGB(), icon.getRGB(0, 0));

        get(sel + "icon", cookie, 400);
    }
}
