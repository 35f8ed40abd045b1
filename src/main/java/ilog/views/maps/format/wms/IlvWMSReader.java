/*
 * Fetches WMS map images and wraps each one as a raster feature. restart resets the layer cursor
 * and reads the capabilities into an IlvWMSServerNode tree once. getNextFeature then advances the
 * cursor, clips the region of interest to the world and to the layers' bounds, converts it to
 * request coordinates, and sends GetMap. It decodes the answer in readImage and builds an
 * IlvMapRasterGeometry over the pixels. Settings such as version, reference system and image size
 * are read at each request, so changing them takes effect on the next feature. A service exception
 * keeps its document in errorStream until the next restart.
 */
package ilog.views.maps.format.wms;

import ilog.views.IlvRect;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.IlvRasterImageRenderer;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.raster.IlvRasterTileLoader;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.NodeList;

/**
 * Reads the layers of a WMS server as raster image features. {@link #restart()} reads the
 * server's capabilities into the tree of its layers ({@link #getServer()}); then each call to
 * {@link #getNextFeature()} sends a GetMap request for the region of interest and returns the
 * image as a feature whose geometry is an {@link IlvMapRasterGeometry}, one feature per layer
 * name, or one for all of them when they are flattened.
 * <p>
 * The region is asked in "EPSG:4326" or "CRS:84" as longitudes and latitudes in degrees
 * (latitude first for "EPSG:4326" from WMS 1.3). In any other reference system it is asked in
 * the coordinates of the map, which must then be that system: the region is brought there
 * through the inverse of the transformation set by {@link #setTransformation}. The longer side
 * of the image is the image size times {@link #MAX_IMAGE_SIZE} pixels.
 * <p>
 * A server that answers with a service exception makes {@link #getNextFeature()} throw an
 * {@link IlvWMSException} holding its text; the document stays readable through
 * {@link #getErrorStream()} until the next restart.
 */
public class IlvWMSReader implements IlvMapRegionOfInterestIterator {
    /** The longer side, in pixels, of an image of image size 1. */
    public static final int MAX_IMAGE_SIZE = 1024;
    /**
     * This is the name of the single string attribute every feature carries, holding the layer
     * name it shows.
     */
    private static final String LAYER_ATTRIBUTE = "WMSLayers";

    private final URL url;
    private IlvWMSServerNode server;
    /**
     * layerNames and nextLayer form the cursor. nextLayer indexes the next name to request, and
     * restart sets it back to 0.
     */
    private String[] layerNames;
    private int nextLayer;
    private String imageFormat = CapabilitiesParser.pngMimeType;
    private boolean transparency = true;
    private String rs = "EPSG:4326";
    private IlvCoordinateTransformation transformation;
    private String version = "1.1.1";
    private float imageSize = 0.5F;
    private boolean flatteningLayers;
    /**
     * The default region is the whole world in radians, matching the clamping in getNextFeature.
     */
    private double minLon = -Math.PI, minLat = -Math.PI / 2, maxLon = Math.PI, maxLat = Math.PI / 2;
    private InputStream errorStream;

    /**
     * Creates a reader of a server.
     * @param url The base URL of the server, to which the request parameters are appended.
     */
    public IlvWMSReader(URL url) {
        this.url = url;
    }

    /** Returns the base URL of the server. */
    public URL getURL() {
        return url;
    }

    /** Returns the URL of the GetCapabilities request. */
    public URL getCapabilityURL() throws MalformedURLException {
        return new URL(withQuery(url.toExternalForm())
                       + "SERVICE=WMS&REQUEST=GetCapabilities&VERSION=" + version);
    }

    private static String withQuery(String base) {
        // A base with no '?' gets '?' appended. One already ending with '?' or '&' is left as is.
        // Any other base gets '&', for example "...?map=x" becomes "...?map=x&".
        return base.indexOf('?') < 0 ? base + "?"
            : base.endsWith("?") || base.endsWith("&") ? base : base + "&";
    }

    /** Returns the tree of the server's layers, or <code>null</code> before it is read. */
    public IlvWMSServerNode getServer() {
        return server;
    }

    private void readCapabilities() throws IOException {
        IlvWMSServerNode node = new IlvWMSServerNode(getCapabilityURL());
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            // These settings keep the capabilities document from pulling in external entities or
            // DTDs while it is parsed.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            new CapabilitiesParser(node).parseCapabilities(f.newSAXParser().getXMLReader());
        } catch (IOException e) {
            // I/O errors pass through unchanged. Parser setup and parse errors are wrapped in an
            // IlvWMSException naming the server.
            throw e;
        } catch (Exception e) {
            throw new IlvWMSException("Cannot read the capabilities of " + url, e);
        }
        // server is set only after a successful parse, so a failure leaves it null and the next
        // call tries again.
        server = node;
    }

    /**
     * Returns the layer of the given name, or <code>null</code> if the capabilities are not read
     * or name no such layer.
     */
    public IlvWMSLayerNode getLayerNode(String name) {
        if (server == null || name == null)
            return null;
        // The search is breadth-first, so when two layers share a name the one nearest the root is
        // returned.
        for (Enumeration e = server.breadthFirstEnumeration(); e.hasMoreElements();) {
            Object n = e.nextElement();
            if (n instanceof IlvWMSLayerNode && name.equals(((IlvWMSLayerNode) n).getProperty("name")))
                return (IlvWMSLayerNode) n;
        }
        return null;
    }

    /** Returns the name of the layer the next feature shows, or <code>null</code> at the end. */
    public String getNextLayerName() {
        if (layerNames == null || nextLayer >= layerNames.length)
            return null;
        // When flattened, every name is sent as one comma-joined name, and nextLayer only marks
        // whether that single feature was already given.
        return flatteningLayers ? flattenLayerNames(layerNames) : layerNames[nextLayer];
    }

    /** Joins layer names into the one name GetMap takes for several layers. */
    public static String flattenLayerNames(String[] names) {
        // For example, {"roads","rivers"} becomes "roads,rivers", as GetMap takes it in LAYERS.
        return String.join(",", names);
    }

    /** Returns the name shown for a layer name, that of flattened layers joined by " + ". */
    public static String toLayerName(String name) {
        // "roads,rivers" is shown as "roads + rivers".
        return name == null ? null : name.replace(",", " + ");
    }

    public void setLayerNames(String[] names) {
        layerNames = names;
    }

    /** Sets the MIME type of the images, such as "image/png". */
    public void setImageFormat(String format) {
        imageFormat = format;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }

    /** Sets the reference system the images are asked in, such as "EPSG:4326". */
    public void setRS(String rs) {
        this.rs = rs;
    }

    /** Sets the transformation from the map's coordinate system to the geographic kernel one. */
    public void setTransformation(IlvCoordinateTransformation transformation) {
        this.transformation = transformation;
    }

    /** Returns the WMS version of the requests, "1.1.1" by default. */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** Returns the size of the images, as a fraction of {@link #MAX_IMAGE_SIZE}. */
    public float getImageSize() {
        return imageSize;
    }

    public void setImageSize(float imageSize) {
        this.imageSize = imageSize;
    }

    /** Sets whether all layers are asked at once, in one image. */
    public void setFlatteningLayers(boolean flatten) {
        flatteningLayers = flatten;
    }

    /** Sets the region to show, in radians. */
    public void setRegionOfInterest(double minLon, double minLat, double maxLon, double maxLat) {
        this.minLon = minLon;
        this.minLat = minLat;
        this.maxLon = maxLon;
        this.maxLat = maxLat;
    }

    /**
     * Returns the union of the geographic bounds of the layers, in radians, or <code>null</code>
     * if it is not known.
     */
    public Rectangle2D getLatLonBounds() {
        Rectangle2D r = null;
        // If any layer is unknown or has no bounds, even inherited ones, the whole union is null,
        // and getNextFeature then does not clip to layer bounds.
        for (int i = 0; layerNames != null && i < layerNames.length; i++) {
            IlvWMSLayerNode node = getLayerNode(layerNames[i]);
            Rectangle2D b = node == null ? null : node.getLatLonBoundingBox();
            if (b == null)
                return null;
            if (r == null)
                r = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
            else
                r.add(b);
        }
        // Scaling x, y, width and height alike works because degrees to radians is linear. For
        // example, a width of 180 degrees becomes π.
        if (r != null)
            r.setRect(Math.toRadians(r.getX()), Math.toRadians(r.getY()),
                      Math.toRadians(r.getWidth()), Math.toRadians(r.getHeight()));
        return r;
    }

    /** Returns the server's error document of the last request, or <code>null</code>. */
    public InputStream getErrorStream() {
        return errorStream;
    }

    /**
     * Starts again from the first layer. The capabilities are read the first time; if they
     * cannot be, the next {@link #getNextFeature()} tries again and throws the error.
     */
    public void restart() {
        // The cursor and error document are reset each time. The capabilities are fetched only
        // while server is still null.
        nextLayer = 0;
        errorStream = null;
        if (server == null) {
            try {
                // The failure is dropped here. server stays null, so getNextFeature reads again
                // and lets that error reach the caller.
                readCapabilities();
            } catch (IOException e) {
            }
        }
    }

    private boolean isGeographic() {
        // Without a transformation the region is always sent in degrees, whatever reference system
        // rs names.
        return "EPSG:4326".equalsIgnoreCase(rs) || "CRS:84".equalsIgnoreCase(rs)
            || transformation == null;
    }

    public IlvCoordinateSystem getCoordinateSystem() {
        // In other reference systems, features are in the transformation's source system, the
        // map's own.
        return isGeographic() ? IlvGeographicCoordinateSystem.WGS84 : transformation.getSourceCS();
    }

    /**
     * Returns the image of the next layer for the region of interest, or <code>null</code> at
     * the end, or when the region is outside the layers' bounds.
     * @throws IlvWMSException If the server answers with a service exception.
     */
    public IlvMapFeature getNextFeature() throws IOException {
        String name = getNextLayerName();
        if (name == null)
            return null;
        // The cursor moves before the request. A failing layer is therefore not retried on the
        // next call, and when flattening, the cursor jumps to the end so only one feature is made.
        nextLayer = flatteningLayers ? layerNames.length : nextLayer + 1;
        if (server == null)
            readCapabilities();
        // the region, within the layers' bounds, in the request's coordinates
        Rectangle2D.Double region = new Rectangle2D.Double();
        // The region is clamped to the world in radians: longitudes within ±π and latitudes within
        // ±π/2.
        region.setFrameFromDiagonal(Math.max(minLon, -Math.PI), Math.max(minLat, -Math.PI / 2),
                                    Math.min(maxLon, Math.PI), Math.min(maxLat, Math.PI / 2));
        Rectangle2D bounds = getLatLonBounds();
        if (bounds != null)
            Rectangle2D.intersect(region, bounds, region);
        // A region outside the layers gives null for this layer even though the cursor has already
        // moved past it.
        if (region.isEmpty())
            return null;
        double x1, y1, x2, y2;
        if (isGeographic()) {
            x1 = Math.toDegrees(region.getMinX());
            y1 = Math.toDegrees(region.getMinY());
            x2 = Math.toDegrees(region.getMaxX());
            y2 = Math.toDegrees(region.getMaxY());
        } else {
            // The region is mapped back to the map's coordinates through the inverse
            // transformation. The resulting rectangle's y values are negated: its top r.y gives y2
            // = -r.y and its bottom gives y1 = -r.y - r.height.
            IlvRect r = IlvMapUtil.computeTransformedBounds(transformation.getInverse().getTransform(),
                region.getMinX(), region.getMinY(), region.getMaxX(), region.getMaxY(), true, 10);
            x1 = r.x;
            y1 = -r.y - r.height;
            x2 = r.x + r.width;
            y2 = -r.y;
        }
        // The longer side gets imageSize × MAX_IMAGE_SIZE pixels and the shorter is scaled to keep
        // the aspect ratio. For example, with size 0.5 and a region 40 wide by 20 tall, the image
        // is 512 by 256. Each side is kept at least 1 pixel.
        int w = (int) Math.round(imageSize * MAX_IMAGE_SIZE), h = w;
        if (x2 - x1 > y2 - y1)
            h = (int) Math.round(w * (y2 - y1) / (x2 - x1));
        else
            w = (int) Math.round(h * (x2 - x1) / (y2 - y1));
        w = Math.max(w, 1);
        h = Math.max(h, 1);
        // From WMS 1.3, EPSG:4326 takes the latitude first, so the BBOX becomes
        // minLat,minLon,maxLat,maxLon.
        boolean latFirst = version.startsWith("1.3") && "EPSG:4326".equalsIgnoreCase(rs);
        // The GetMap URL named in the capabilities is used when present. Otherwise the base URL is
        // used.
        String map = server.getMapURL() != null ? server.getMapURL() : url.toExternalForm();
        // An empty STYLES asks for the layers' default styles. The parameter name is CRS from 1.3
        // and SRS before it.
        URL request = new URL(withQuery(map) + "SERVICE=WMS&REQUEST=GetMap&VERSION=" + version
            + "&LAYERS=" + URLEncoder.encode(name, "UTF-8") + "&STYLES="
            + (version.startsWith("1.3") ? "&CRS=" : "&SRS=") + URLEncoder.encode(rs, "UTF-8")
            + "&BBOX=" + (latFirst ? y1 + "," + x1 + "," + y2 + "," + x2
                                   : x1 + "," + y1 + "," + x2 + "," + y2)
            + "&WIDTH=" + w + "&HEIGHT=" + h + "&FORMAT=" + URLEncoder.encode(imageFormat, "UTF-8")
            + "&TRANSPARENT=" + (transparency ? "TRUE" : "FALSE"));
        BufferedImage image = readImage(request);

        // w and h take the decoded image's real size in case the server returned another size. The
        // pixels come as default ARGB ints, row by row.
        int[] pixels = image.getRGB(0, 0, w = image.getWidth(), h = image.getHeight(), null, 0, w);
        IlvRasterProperties p = new IlvRasterProperties(ColorModel.getRGBdefault());
        p.setBaseName(request.toExternalForm());
        p.setColumnPixelCount(w);
        p.setLinePixelCount(h);
        p.setTileWidth(w);
        p.setTileHeight(h);
        // The raster's origin is the upper-left corner (x1, y2). Height and vertical density are
        // negative so rows run downward. For example, x from -20 to 20 over 512 pixels gives
        // 0.078125 per pixel.
        p.setX(x1);
        p.setY(y2);
        p.setWidth(x2 - x1);
        p.setHeight(y1 - y2);
        p.setHorizontalPixelDensity((x2 - x1) / w);
        p.setVerticalPixelDensity((y1 - y2) / h);
        IlvMapRasterGeometry g = new IlvMapRasterGeometry();
        // The whole image is one tile whose buffer holds all the pixels, so nothing is loaded
        // later.
        g.loader = new IlvRasterTileLoader(p, new IlvRasterMappedBuffer(p.getName(), pixels), null);
        g.upperLeftCorner = new IlvCoordinate(x1, y2);
        g.lowerRightCorner = new IlvCoordinate(x2, y1);
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(g);
        f.setCoordinateSystem(getCoordinateSystem());
        f.setAttributeInfo(new IlvAttributeInfoProperty(new String[] {LAYER_ATTRIBUTE},
            new Class[] {IlvStringAttribute.class}, new boolean[] {false}));
        f.setAttributes(new IlvFeatureAttributeProperty(f.getAttributeInfo(),
            new IlvFeatureAttribute[] {new IlvStringAttribute(name)}));
        return f;
    }

    /**
     * Reads the image a request returns; an XML answer, or any that is not an image, is a
     * service exception.
     */
    private BufferedImage readImage(URL request) throws IOException {
        URLConnection c = IlvURLUtil.openConnection(request);
        // For an HTTP status of 400 or more, the body is read from the error stream, which may be
        // null.
        boolean failed = c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400;
        InputStream in = failed ? ((HttpURLConnection) c).getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
            in.close();
        }
        String type = c.getContentType();
        // A failed status or an XML content type is never decoded. ImageIO.read also gives null
        // for bytes it cannot decode, and every such case ends in the exception below.
        BufferedImage image = failed || (type != null && type.contains("xml"))
            ? null : ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        if (image != null)
            return image;
        // errorStream is set only when the answer had a body, and it holds its own copy of the
        // bytes.
        if (bytes.size() > 0)
            errorStream = new ByteArrayInputStream(bytes.toByteArray());
        throw new IlvWMSException(serviceExceptionText(bytes.toByteArray(), request), null);
    }

    private static String serviceExceptionText(byte[] document, URL request) {
        StringBuilder text = new StringBuilder();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setExpandEntityReferences(false);
            // Entity expansion and external DTDs are turned off. The texts of all ServiceException
            // elements are joined by newlines.
            NodeList l = f.newDocumentBuilder().parse(new ByteArrayInputStream(document))
                .getElementsByTagName("ServiceException");
            for (int i = 0; i < l.getLength(); i++)
                text.append(i == 0 ? "" : "\n").append(l.item(i).getTextContent().trim());
        } catch (Exception e) {
        }
        // If the document does not parse or has no ServiceException text, the message just names
        // the request.
        return text.length() > 0 ? text.toString() : "No image from " + request;
    }

    public void dispose() {
    }

    /** Returns an {@link IlvRasterImageRenderer}. */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvRasterImageRenderer();
    }

    /**
     * No fixed corners are given here. Each feature carries its own corners in its raster
     * geometry.
     */
    public IlvCoordinate getUpperLeftCorner() {
        return null;
    }

    public IlvCoordinate getLowerRightCorner() {
        return null;
    }

    public boolean isGeoreferenced() {
        return true;
    }
}
