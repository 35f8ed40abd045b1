// Stand-in for a WMS (OGC Web Map Service 1.1.1 / 1.3.0) server, on 127.0.0.1 with the JDK's HttpServer.
package wms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A WMS server on a port the system chooses. Its layers, all in EPSG:4326 (and CRS:84 in
 * 1.3.0), show one georeferenced source image. GetCapabilities describes them (1.3.0 when
 * VERSION=1.3.0 is asked, 1.1.1 otherwise); GetMap cuts the source image to the BBOX and scales
 * it to WIDTH x HEIGHT (nearest pixel; outside the image the pixels are transparent, or white
 * with TRANSPARENT=FALSE) and returns it as PNG or JPEG; a bad request gets a ServiceException
 * document (HTTP 200, type application/vnd.ogc.se_xml).
 */
public class WMSServer {
    private final HttpServer http;
    private final BufferedImage source;
    private final double west, south, east, north;
    private final String[] layers;

    /**
     * Starts a server.
     * @param source The image, north up, covering west..east and south..north in degrees.
     * @param layers The names of the layers.
     */
    public WMSServer(BufferedImage source, double west, double south, double east, double north,
                     String... layers) throws IOException {
        this.source = source;
        this.west = west;
        this.south = south;
        this.east = east;
        this.north = north;
        this.layers = layers;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/wms", this::handle);
        http.start();
    }

    /** Returns the base URL of the service. */
    public URL getURL() throws IOException {
        return new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/wms");
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = x.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0)
                q.put(kv.substring(0, i).toUpperCase(Locale.ROOT),
                      URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        // Anything other than exactly 1.3.0, a missing VERSION included, gets a 1.1.1 answer. A
        // WMS server answers a request with no version using the highest version it offers, which
        // here would be 1.3.0.
        boolean v13 = "1.3.0".equals(q.get("VERSION"));
        String request = q.get("REQUEST");
        try {
            if ("GetCapabilities".equalsIgnoreCase(request))
                reply(x, v13 ? "text/xml" : "application/vnd.ogc.wms_xml",
                      capabilities(v13).getBytes(StandardCharsets.UTF_8));
            else if ("GetMap".equalsIgnoreCase(request))
                getMap(x, q, v13);
            else
                throw new IllegalArgumentException("OperationNotSupported|Unknown request " + request);
        } catch (IllegalArgumentException e) {
            String[] m = String.valueOf(e.getMessage()).split("\\|", 2);
            if (m.length < 2)
                m = new String[] {"MissingParameterValue", m[0]};
            String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\""
                + (v13 ? "1.3.0" : "1.1.1") + "\"><ServiceException code=\"" + m[0] + "\">"
                + m[1] + "</ServiceException></ServiceExceptionReport>";
            // The same MIME type is sent for both versions, while in WMS 1.3.0 the default XML
            // exception format is sent as text/xml.
            reply(x, "application/vnd.ogc.se_xml", doc.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String capabilities(boolean v13) {
        String rsTag = v13 ? "CRS" : "SRS";
        String geo = v13
            ? "<EX_GeographicBoundingBox><westBoundLongitude>" + west + "</westBoundLongitude><eastBoundLongitude>"
              + east + "</eastBoundLongitude><southBoundLatitude>" + south + "</southBoundLatitude><northBoundLatitude>"
              + north + "</northBoundLatitude></EX_GeographicBoundingBox>"
              + "<BoundingBox CRS=\"CRS:84\" minx=\"" + west + "\" miny=\"" + south + "\" maxx=\"" + east
              + "\" maxy=\"" + north + "\"/>"
            : "<LatLonBoundingBox minx=\"" + west + "\" miny=\"" + south + "\" maxx=\"" + east + "\" maxy=\""
              + north + "\"/>";
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        s.append(v13 ? "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\""
                       + " xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
                     : "<WMT_MS_Capabilities version=\"1.1.1\">");
        s.append("<Service><Name>").append(v13 ? "WMS" : "OGC:WMS")
         .append("</Name><Title>Stand-in WMS</Title></Service><Capability><Request>")
         .append("<GetCapabilities><Format>text/xml</Format></GetCapabilities><GetMap>")
         .append("<Format>image/png</Format><Format>image/jpeg</Format><DCPType><HTTP><Get>")
         .append("<OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\"")
         .append("http://127.0.0.1:").append(http.getAddress().getPort()).append("/wms?")
         .append("\"/></Get></HTTP></DCPType></GetMap></Request>")
         .append("<Exception><Format>").append(v13 ? "XML" : "application/vnd.ogc.se_xml")
         .append("</Format></Exception><Layer><Title>All layers</Title><").append(rsTag)
         .append(">EPSG:4326</").append(rsTag).append(">").append(geo);
        if (v13)
            s.append("<CRS>CRS:84</CRS>");
        for (String name : layers)
            s.append("<Layer queryable=\"0\"><Name>").append(name).append("</Name><Title>")
             .append(name).append(" layer</Title>").append(geo).append("<Style><Name>default</Name>")
             .append("<Title>Default</Title></Style></Layer>");
        return s.append("</Layer></Capability></").append(v13 ? "WMS_Capabilities" : "WMT_MS_Capabilities")
                .append(">").toString();
    }

    private static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null)
            throw new IllegalArgumentException("MissingParameterValue|Parameter " + key + " is missing");
        return v;
    }

    private void getMap(HttpExchange x, Map<String, String> q, boolean v13) throws IOException {
        // STYLES is never checked or read here, though WMS 1.1.1 and 1.3.0 both make it a required
        // GetMap parameter.
        for (String name : need(q, "LAYERS").split(","))
            if (!Arrays.asList(layers).contains(name))
                throw new IllegalArgumentException("LayerNotDefined|Layer " + name + " is not defined");
        String rs = need(q, v13 ? "CRS" : "SRS");
        if (!rs.equals("EPSG:4326") && !(v13 && rs.equals("CRS:84")))
            throw new IllegalArgumentException((v13 ? "InvalidCRS" : "InvalidSRS") + "|" + rs + " is not offered");
        String format = need(q, "FORMAT");
        if (!format.equals("image/png") && !format.equals("image/jpeg"))
            throw new IllegalArgumentException("InvalidFormat|" + format + " is not offered");
        String[] b = need(q, "BBOX").split(",");
        int w, h;
        double[] bb = new double[4];
        try {
            for (int i = 0; i < 4; i++)
                bb[i] = Double.parseDouble(b[i]);
            w = Integer.parseInt(need(q, "WIDTH"));
            h = Integer.parseInt(need(q, "HEIGHT"));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("InvalidParameterValue|Bad BBOX, WIDTH or HEIGHT");
        }
        boolean latFirst = v13 && rs.equals("EPSG:4326");
        double minx = latFirst ? bb[1] : bb[0], miny = latFirst ? bb[0] : bb[1];
        double maxx = latFirst ? bb[3] : bb[2], maxy = latFirst ? bb[2] : bb[3];
        if (w <= 0 || h <= 0 || minx >= maxx || miny >= maxy)
            throw new IllegalArgumentException("InvalidParameterValue|Empty BBOX or image");
        boolean png = format.equals("image/png");
        // BGCOLOR is ignored, so opaque output always uses white outside the source image; in WMS,
        // white is only the default for when BGCOLOR is absent.
        int outside = png && !"FALSE".equalsIgnoreCase(q.get("TRANSPARENT")) ? 0 : 0xffffffff;
        BufferedImage out = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        int sw = source.getWidth(), sh = source.getHeight();
        for (int j = 0; j < h; j++) {
            double lat = maxy - (j + 0.5) * (maxy - miny) / h;
            int sy = (int) Math.floor((north - lat) / (north - south) * sh);
            for (int i = 0; i < w; i++) {
                double lon = minx + (i + 0.5) * (maxx - minx) / w;
                int sx = (int) Math.floor((lon - west) / (east - west) * sw);
                out.setRGB(i, j, sx < 0 || sy < 0 || sx >= sw || sy >= sh ? outside : source.getRGB(sx, sy));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, png ? "png" : "jpeg", bytes);
        reply(x, format, bytes.toByteArray());
    }

    private static void reply(HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }
}
