/*
 * Tests the KML reader on documents written to a temporary folder. Network resources come from a
 * local JDK HTTP server that each test starts and stops. The server answers /linked.kml and
 * /overlay.png and records every requested path, so a test can see whether the overlay image was
 * fetched. kml() builds a document with a point, a line inside a folder, a ground overlay and a
 * network link. The tests check names, folders, geometry and layer-based derived readers, then a
 * KMZ archive and a placemark with empty coordinates.
 */
package ilog.views.maps.format.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Reads KML and KMZ placemarks, ground overlays and network links (served on 127.0.0.1).
 */
public class IlvKMLReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private HttpServer server;
    /**
     * Filled on server handler threads and read on the test thread, hence the synchronized add.
     */
    private final List<String> requests = new ArrayList<String>();
    /**
     * The reader's name for the top-level section, formatted with index 0; placemarks directly
     * under the document carry it as their folder.
     */
    private static final String SECTION = MessageFormat.format(IlvKMLReader.mainLayerName, 0);

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4x2 PNG; only that it decodes matters, not its content.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private void serve(String path, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange e) throws IOException {
                synchronized (requests) {
                    requests.add(e.getRequestURI().getPath());
                }
                // Sending the exact length gives a fixed-length body that the client reads to its
                // end.
                e.sendResponseHeaders(200, body.length);
                OutputStream out = e.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which kml() reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/linked.kml", ("<kml><Placemark><name>Lyon</name><Point>"
            + "<coordinates>4.83,45.76</coordinates></Point></Placemark></kml>")
            .getBytes(StandardCharsets.UTF_8));
        serve("/overlay.png", png());
        server.start();
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for exchanges to finish.
        server.stop(0);
    }

    private static String overlay(String href) {
        // The LatLonBox from 40 to 50 north and 0 to 10 east becomes the raster's corners: upper
        // left (west, north) and lower right (east, south).
        return "<GroundOverlay><name>Scan</name><Icon><href>" + href + "</href></Icon><LatLonBox>"
            + "<north>50</north><south>40</south><east>10</east><west>0</west></LatLonBox>"
            + "</GroundOverlay>";
    }

    private static List<IlvMapFeature> features(IlvMapRegionOfInterestIterator r) throws IOException {
        List<IlvMapFeature> l = new ArrayList<IlvMapFeature>();
        // Drains the reader until getNextFeature returns null.
        for (IlvMapFeature f; (f = r.getNextFeature()) != null; )
            l.add(f);
        return l;
    }

    private static String attribute(IlvMapFeature f, String name) {
        // The cast fails if the attribute is not a string, and the call fails if the attribute is
        // absent.
        return ((IlvStringAttribute) f.getAttributes().getAttribute(name)).getString();
    }

    private IlvKMLReader kml() throws IOException {
        // The port is known only after startServer has run, so the URLs are built on each call.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String kml = "<kml xmlns='http://www.opengis.net/kml/2.2'><Document><name>Doc</name>"
            + "<Placemark><name>Paris</name><Point><coordinates>2.35,48.85,0</coordinates></Point>"
            + "</Placemark><Folder><name>Rivers</name><Placemark><name>Seine</name><LineString>"
            + "<coordinates>2,48 3,49</coordinates></LineString></Placemark></Folder>"
            + overlay(base + "/overlay.png")
            + "<NetworkLink><Link><href>" + base + "/linked.kml</href></Link></NetworkLink>"
            + "</Document></kml>";
        File f = folder.newFile("map.kml");
        Files.write(f.toPath(), kml.getBytes(StandardCharsets.UTF_8));
        return new IlvKMLReader(f.getPath());
    }

    @Test
    public void readsPlacemarksOverlayAndNetworkLink() throws IOException {
        List<IlvMapFeature> l = features(kml());
        List<String> names = new ArrayList<String>(), folders = new ArrayList<String>();
        for (IlvMapFeature f : l) {
            names.add(attribute(f, "name"));
            folders.add(attribute(f, "folder"));
        }
        // The linked document's placemark comes first, then this document's in order.
        assertEquals(Arrays.asList("Lyon", "Paris", "Seine", "Scan"), names);
        // Only Seine sits in a folder; the others, including the linked Lyon, carry the section
        // name.
        assertEquals(Arrays.asList(SECTION, SECTION, "Rivers", SECTION), folders);
        // KML coordinates are longitude, latitude in degrees.
        IlvCoordinate paris = ((IlvMapPoint) l.get(1).getGeometry()).getPoint();
        assertEquals(2.35, paris.x, 0);
        assertEquals(48.85, paris.y, 0);
        // The LineString's two coordinate tuples become two points.
        assertEquals(2, ((IlvMapLineString) l.get(2).getGeometry()).getPointCount());
        IlvMapRasterGeometry scan = (IlvMapRasterGeometry) l.get(3).getGeometry();
        assertEquals(0, scan.upperLeftCorner.x, 0);
        assertEquals(50, scan.upperLeftCorner.y, 0);
        assertEquals(10, scan.lowerRightCorner.x, 0);
        assertEquals(40, scan.lowerRightCorner.y, 0);
        // Shows that the overlay image itself was fetched over HTTP, not only its bounds read.
        assertTrue(requests.contains("/overlay.png"));
    }

    @Test
    public void readsKmzWithItsImage() throws IOException {
        File kmz = folder.newFile("map.kmz");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz));
        // The image entry precedes doc.kml in the archive, and the overlay's relative href
        // images/o.png refers to it.
        zip.putNextEntry(new ZipEntry("images/o.png"));
        zip.write(png());
        zip.putNextEntry(new ZipEntry("doc.kml"));
        zip.write(("<kml><Document><Placemark><name>Nice</name><Point><coordinates>7.27,43.7"
            + "</coordinates></Point></Placemark>" + overlay("images/o.png") + "</Document></kml>")
            .getBytes(StandardCharsets.UTF_8));
        zip.close();
        List<IlvMapFeature> l = features(new IlvKMLReader(kmz.getPath()));
        assertEquals(2, l.size());
        assertEquals("Nice", attribute(l.get(0), "name"));
        assertTrue(l.get(1).getGeometry() instanceof IlvMapRasterGeometry);
    }

    private static List<String> names(IlvMapRegionOfInterestIterator r) throws IOException {
        List<String> names = new ArrayList<String>();
        for (IlvMapFeature f : features(r))
            names.add(attribute(f, "name"));
        return names;
    }

    @Test
    public void derivedReadersKeepOneClass() throws IOException {
        IlvKMLReader r = kml();
        assertTrue(r.getLayerNames().containsKey(SECTION));
        // Seine is the only placemark in the Rivers folder, so the class ("Rivers", "Rivers")
        // yields it alone.
        assertEquals(Arrays.asList("Seine"),
                     names(r.deriveReader(new IlvFeatureClassInformation("Rivers", "Rivers"), null)));
        // Placemarks right under the document belong to their kml section.
        assertTrue(names(r.deriveReader(new IlvFeatureClassInformation(SECTION, SECTION), null))
                   .containsAll(Arrays.asList("Paris", "Scan")));
    }

    /** A placemark with empty coordinates is skipped, and the next one is still read. */
    @Test
    public void skipsAPlacemarkWithEmptyCoordinates() throws IOException {
        File f = folder.newFile("empty.kml");
        Files.write(f.toPath(), ("<kml><Document><Placemark><name>Nowhere</name><Point><coordinates>"
            + "</coordinates></Point></Placemark><Placemark><name>Nice</name><Point><coordinates>"
            + "7.27,43.7</coordinates></Point></Placemark></Document></kml>")
            .getBytes(StandardCharsets.UTF_8));
        // Nowhere has no coordinates and is dropped, and the reader goes on to Nice.
        assertEquals(Arrays.asList("Nice"), names(new IlvKMLReader(f.getPath())));
    }
}
