/*
 * Starts an embedded Jetty server with JSP support on a free local port. It serves the test pages
 * plus a folder of map files written at startup. The tests then fetch the faces pages over HTTP,
 * pull the servlet URL and settings out of the generated script with regular expressions, and ask
 * that servlet for images, capabilities and selection lists. Servlet requests carry the session
 * cookie of the page, and the pixels read from the returned images are checked against the colored
 * rectangles drawn into the maps.
 */
package ilog.views.maps.faces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JSP pages of src/test/resources/ilog/views/maps/faces/webapp in a Jetty web application
 * (JSP, Mojarra), with the maps of the pages written in a folder added to the application.
 */
public class IlvFacesMapsTest {

    /**
     * A class-level folder lives for all the tests, because the maps written in start are served
     * until stop.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * The server and its base URL are set once in start and read by every request helper.
     */
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        File maps = dir.newFolder("maps");
        // Europe in degrees: "land" over lon -10..30, lat 30..60, "rivers" over lon 0..10,
        // lat 40..50 on top.
        IlvManager m = new IlvManager();
        // The manager's default layer is removed so that the rectangles added next become layers 0
        // and 1, listed as land,rivers.
        m.removeLayer(0, false);
        // y is latitude negated, since y grows downward: y -60..-30 is lat 60..30, and the rivers
        // rectangle y -50..-40 is lat 50..40.
        addRect(m, "land", new Rectangle2D.Double(-10, -60, 40, 30), Color.green);
        addRect(m, "rivers", new Rectangle2D.Double(0, -50, 10, 10), Color.blue);
        write(m, new File(maps, "europe.ivl"));
        // The land rectangle over lon -10..30, lat 45..60 in a spherical Mercator system.
        m = new IlvManager();
        m.removeLayer(0, false);
        // a is the top-left corner (lon -10, lat 60, the more negative y) and b is the
        // bottom-right (lon 30, lat 45), so both differences are positive.
        double[] a = mercator(-10, 60), b = mercator(30, 45);
        addRect(m, "land", new Rectangle2D.Double(a[0], a[1], b[0] - a[0], b[1] - a[1]),
                Color.green);
        // The coordinate system property is saved with the map.
        m.setNamedProperty(new IlvCoordinateSystemProperty(
            new IlvProjectedCoordinateSystem("Mercator", new IlvMercatorProjection())));
        write(m, new File(maps, "mercator.ivl"));

        // Jasper's EL (the EL API looks for the GlassFish one otherwise).
        System.setProperty("javax.el.ExpressionFactory", "org.apache.el.ExpressionFactoryImpl");
        // Port 0 lets the system choose a free port, which is read back once the server has
        // started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext ctx = new WebAppContext();
        ctx.setContextPath("/maps");
        // The web application sees the test pages from the class path and the map folder as one
        // root, so the pages can load europe.ivl and mercator.ivl.
        ctx.setBaseResource(new ResourceCollection(
            Resource.newClassPathResource("ilog/views/maps/faces/webapp"), Resource.newResource(maps)));
        // The tag libraries of the pages, found on the class path (whatever its form).
        Set<URL> tlds = new HashSet<URL>();
        // The tag library descriptors are found as class path resources, so they work whether they
        // come from a folder or a jar.
        for (String tld : new String[] { "jsf_core", "maps-faces", "diagrammer-faces" })
            tlds.add(IlvFacesMapsTest.class.getResource("/META-INF/" + tld + ".tld"));
        ctx.setAttribute("org.eclipse.jetty.tlds", tlds);
        // This initializer sets up Jasper for the JSP pages when the context starts.
        ctx.setAttribute("org.eclipse.jetty.containerInitializers", Collections.singletonList(
            new ContainerInitializer(new JettyJasperInitializer(), null)));
        // Jasper reads its instance manager from this context attribute to create tag handlers.
        ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        // The starter bean runs the registered container initializers as the context starts.
        ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
        server.setHandler(ctx);
        server.start();
        // The connector is asked for the port it really bound to.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * The object is added at the index one past the last layer, and the layer that is then last
     * receives the name, so each call names the layer holding its rectangle.
     */
    private static void addRect(IlvManager m, String layer, Rectangle2D r, Color color) {
        IlvGeneralPath p = new IlvGeneralPath(r);
        p.setFillPaint(color);
        p.setFillOn(true);
        m.addObject(p, m.getLayersCount(), false);
        m.getManagerLayer(m.getLayersCount() - 1).setName(layer);
    }

    private static void write(IlvManager m, File file) throws Exception {
        // The map is written with its objects included, so the pages can load it.
        IlvMapOutputStream out = new IlvMapOutputStream(file.getPath(), false);
        out.setWritingObjects(true);
        out.write(m, true);
        out.close();
    }

    /** Spherical Mercator (Snyder 7-1, 7-2) of lon, lat in degrees, y down as in a manager. */
    private static double[] mercator(double lon, double lat) {
        // Uses the radius of IlvEllipsoid.SPHERE. The latitude term is negated to match the
        // manager's downward y: lat 0 gives y 0, and lat 45 gives -r × ln(tan 67.5°) ≈ -0.8814 r.
        double r = IlvEllipsoid.SPHERE.getA();
        return new double[] { r * Math.toRadians(lon),
                              -r * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) };
    }

    private static HttpURLConnection get(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + url).openConnection();
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        // Every request must answer 200, and a failure names the URL.
        assertEquals(url, 200, c.getResponseCode());
        return c;
    }

    private static String text(HttpURLConnection c) throws Exception {
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /**
     * Returns the first capture group of the first match, and fails with the pattern and the
     * searched text when nothing matches.
     */
    private static String group(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        assertTrue(regex + " in " + s, m.find());
        return m.group(1);
    }

    /**
     * The Google view page shows its div and the script that makes the view, centered on
     * the map it loads (lon 10, lat 53.1491: the latitude of the mean Mercator y of lat 45 and
     * 60, Snyder 7-2 and 7-4); the overlay image the view asks for over lon -30..10, lat 30..60
     * shows that map, with the marker of the city the bean added before the load at its place
     * (lon 2.35, lat 48.85: x 64.7, y 26.4), listed as a symbol of the map.
     */
    @Test
    public void googleViewShowsItsMap() throws Exception {
        HttpURLConnection c = get("/maps/google.faces", null);
        // Only the name=value part of the cookie is kept, so the servlet requests share the page's
        // session.
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        String page = text(c);
        assertTrue(page, page.contains("style=\"border:1px solid gray;width:600px;height:400px\" "
                                       + "id=\"gview_div\""));
        assertTrue(page, page.contains("src=\"http://maps.google.com/maps/api/js?sensor=false\""));
        assertTrue(page, page.contains("var gview = new IlvGoogleMapViewV3(\"gview_div\");"));
        // The arguments are split on a comma with an optional space into latitude, longitude and
        // zoom.
        String[] center = group("gview\\.setCenter\\(([^)]*)\\)", page).split(", ?");
        assertEquals(53.1491, Double.parseDouble(center[0]), 1e-4);
        assertEquals(10, Double.parseDouble(center[1]), 1e-4);
        assertEquals("4", center[2]);
        assertTrue(page, page.contains(
            "gview.setServletClass(\"ilog.views.maps.servlet.IlvFacesGoogleViewServlet\");"));
        assertTrue(page, page.contains("window.addEventListener(\"load\", IlvGoogleMapViewV3.onload);"));
        // The servlet URL is taken from the page rather than assumed, and all image and selection
        // requests are built on it.
        String servlet = group("gview\\.setServletURL\\(\"([^\"]*)\"\\)", page);

        // The request maps.js makes (in 80 x 60 pixels: y 0..34 is lat 45..60).
        BufferedImage img = ImageIO.read(get(servlet + "?servletClass="
            + "ilog.views.maps.servlet.IlvFacesGoogleViewServlet&facesComponentId=gview"
            + "&request=image&format=PNG&width=80&height=60&bbox=-30,-60,40,30", cookie)
            .getInputStream());
        // The image spans 40 units over 80 columns, 0.5 per column, so column 60 is lon -30 + 30 =
        // 0, inside the land.
        assertEquals(Color.green.getRGB(), img.getRGB(60, 32));
        // The marker's lon 2.35 falls at column (2.35 + 30) / 0.5 = 64.7, so column 65 is read.
        assertEquals(Color.red.getRGB(), img.getRGB(65, 26));
        // The selection answer comes gzip-compressed, so it is inflated before being read as text.
        String list = new String(new GZIPInputStream(get(servlet + "?servletClass="
            + "ilog.views.maps.servlet.IlvFacesGoogleViewServlet&facesComponentId=gview"
            + "&request=selection&selectionType=list&layer=land&bbox=0,-50,5,5&width=256"
            + "&height=256", cookie).getInputStream()).readAllBytes(), "UTF-8");
        assertTrue(list, list.startsWith("[{ sId: 'paris'"));
    }

    /**
     * The query prefix shared by the map view requests: the servlet class, the faces component id
     * and a 40 × 30 pixel image.
     */
    private static final String MAPS_SERVLET = "?servletClass="
        + "ilog.views.maps.servlet.IlvFacesMapsServlet&facesComponentId=map&width=40&height=30";

    /**
     * The DHTML map view page makes a view that asks IlvFacesMapsServlet for the images
     * of the map it loads.
     */
    @Test
    public void mapViewAsksTheMapsServlet() throws Exception {
        HttpURLConnection c = get("/maps/mapview.faces", null);
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        String page = text(c);
        assertTrue(page, page.contains("var map = new IlvDiagrammerView(\"map_div\", 400, 300);\n"
            + "map.setServletClass(\"ilog.views.maps.servlet.IlvFacesMapsServlet\");"));
        String servlet = group("map\\.setServletURL\\(\"([^\"]*)\"\\)", page);
        // The box -10,-60,40,30 over 40 × 30 pixels is one unit per pixel. Pixel (5,5) is lon -5,
        // lat 55, inside the land only. Pixel (15,15) is lon 5, lat 45, inside the rivers drawn
        // above it.
        BufferedImage img = ImageIO.read(get(servlet + MAPS_SERVLET
            + "&request=image&format=PNG&bbox=-10,-60,40,30&layer=land,rivers", cookie)
            .getInputStream());
        assertEquals(Color.green.getRGB(), img.getRGB(5, 5));
        assertEquals(Color.blue.getRGB(), img.getRGB(15, 15));
    }

    /**
     * The layer tool is given the map view and lists the layers the view reads from the
     * servlet; the image it asks for once "rivers" is unchecked no longer shows them.
     */
    @Test
    public void layerToolHidesALayer() throws Exception {
        HttpURLConnection c = get("/maps/mapview.faces", null);
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        String page = text(c);
        assertTrue(page, page.contains("<div id=\"layers_layers\">"));
        assertTrue(page, page.contains(
            "var layers = new IlvFacesLayerVisibilityTool(\"layers_layers\");\n"
            + "layers.setTitle(\"Map layers\");\nlayers.setView(map);\n"));
        String servlet = group("map\\.setServletURL\\(\"([^\"]*)\"\\)", page);
        // The capabilities text lists the map's layers in order, as the layer tool reads them.
        String caps = text(get(servlet + MAPS_SERVLET + "&request=capabilities", cookie));
        assertTrue(caps, caps.contains("\nlayers=land,rivers\n"));
        // Leaving rivers out of the layer list stands for the unchecked box, so pixel (15,15),
        // blue above, shows the land.
        BufferedImage img = ImageIO.read(get(servlet + MAPS_SERVLET
            + "&request=image&format=PNG&bbox=-10,-60,40,30&layer=land", cookie)
            .getInputStream());
        assertEquals(Color.green.getRGB(), img.getRGB(15, 15));
    }

    /** The pages load the maps script bundle, with its messages first. */
    @Test
    public void servesTheMapsScripts() throws Exception {
        String page = text(get("/maps/mapview.faces", null));
        // The three script positions are compared as indexes in the page, so the messages must
        // load after diagrammer.js and before maps.js.
        int messages = page.indexOf("src=\"/maps/_contr/res/maps-messages.js\"");
        assertTrue(page, page.indexOf("src=\"/maps/_contr/res/diagrammer.js\"") < messages
                   && messages < page.indexOf("src=\"/maps/_contr/res/maps.js\""));
        HttpURLConnection c = get("/maps/_contr/res/maps-messages.js", null);
        assertTrue(c.getContentType().startsWith("text/javascript"));
        assertTrue(text(c).contains("\"layerTool.title\": \"Layers\""));
        String js = text(get("/maps/_contr/res/maps.js", null));
        assertTrue(js.contains("function IlvFacesLayerVisibilityTool(divId)"));
    }
}
