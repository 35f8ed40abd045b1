/*
 * Loads map images from a WMS server as raster layers, optionally tiled. The user's choices (layer
 * names, flattening, image format, transparency, reference system, version, image size, bounding
 * box, layer packing) are kept in fields. They are read from and written to a stream, and
 * configureReader copies them into an IlvWMSReader before start and before each per-tile iterator
 * is built. When a choice is unset, its getter falls back to a value derived from the server's
 * capabilities through the reader. After starting, any error response from the reader is parsed as
 * XML and its ServiceException text is shown in a dialog.
 */
package ilog.views.maps.format.wms;

import ilog.views.IlvManager;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeNode;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.format.IlvDefaultFeatureFilter;
import ilog.views.maps.format.IlvDefaultTilableDataSource;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.format.IlvGeometryClassFilter;
import ilog.views.maps.graphic.style.IlvMapCompositeStyle;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.util.internal.IlvURLUtil;
import ilog.views.util.xml.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IlvWMSDataSource extends IlvDefaultTilableDataSource {
    private static final String imageSizeKey = "imageSize";
    private static final String versionKey = "version";
    private static final String rsKey = "rs";
    private static final String transparencyKey = "transparency";
    private static final String formatKey = "format";
    private static final String flattenKey = "flatten";
    private static final String layersKey = "layers";
    private static final String bboxKey = "bbox";
    private static final String urlKey = "url";
    private static final String packLayersKey = "packLayers";
    /**
     * Individual layer names as chosen, kept unflattened even when the accepted code list holds
     * one flattened name.
     */
    private String[] layers;
    private boolean flattenLayers;
    private String imageFormat;
    /**
     * Defaults to true and is written only when false, so a missing field restores the default on
     * reading.
     */
    private boolean transparency = true;
    private String rs;
    private String version;
    /**
     * Defaults to 0.5, which write leaves out; setImageSize keeps it within 0 to 1.
     */
    private float imageSize = 0.5F;
    private boolean packingLayers;
    /**
     * Region of interest as {x0, y0, x1, y1}, or null to use the default region in
     * configureReader.
     */
    private double[] boundingBox;
    /**
     * Loaded by the static block at class initialization, before any constructor builds a filter
     * from it.
     */
    private static String imageLayersLabel;
    /**
     * One filter per data source, selecting raster geometries under the image-layers label.
     */
    IlvGeometryClassFilter[] geometryClassFilters;

    /**
     * Each field is optional in the stream. A missing field leaves the default in place, and a
     * malformed URL is printed and leaves the URL unset.
     */
    public IlvWMSDataSource(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        this.geometryClassFilters = new IlvGeometryClassFilter[]{new IlvGeometryClassFilter(IlvMapRasterGeometry.class, imageLayersLabel, 0)};

        try {
            String urlString = stream.readString("url");
            this.setURL(new URL(urlString));
        } catch (IlvFieldNotFoundException e) {
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            this.layers = stream.readStringArray("layers");
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            this.flattenLayers = stream.readBoolean("flatten");
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            this.imageFormat = stream.readString("format");
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            this.transparency = stream.readBoolean("transparency");
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            this.rs = stream.readString("rs");
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            this.version = stream.readString("version");
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            this.imageSize = stream.readFloat("imageSize");
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            this.boundingBox = stream.readDoubleArray("bbox");
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            this.packingLayers = stream.readBoolean("packLayers");
        } catch (IlvFieldNotFoundException e) {
        }

    }

    /**
     * Only values that differ from the defaults are written, which matches the optional reads in
     * the stream constructor. The URL is taken from the reader, which getReader creates if needed.
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        URL aURL = this.getReader().getURL();
        if (aURL != null) {
            stream.write("url", aURL.toExternalForm());
        }

        if (this.layers != null) {
            stream.write("layers", this.layers);
        }

        if (this.flattenLayers) {
            stream.write("flatten", true);
        }

        if (this.imageFormat != null) {
            stream.write("format", this.imageFormat);
        }

        if (!this.transparency) {
            stream.write("transparency", false);
        }

        if (this.rs != null) {
            stream.write("rs", this.rs);
        }

        if (this.version != null) {
            stream.write("version", this.version);
        }

        if ((double)this.imageSize != 0.5D) {
            stream.write("imageSize", this.imageSize);
        }

        if (this.getBBox() != null) {
            stream.write("bbox", this.getBBox());
        }

        if (this.isPackingLayers()) {
            stream.write("packLayers", true);
        }

    }

    /**
     * The given reader becomes the feature iterator, so getFeatureIterator does not create a new
     * one.
     */
    public IlvWMSDataSource(IlvWMSReader aReader) throws IOException {
        super(aReader.getURL());
        this.geometryClassFilters = new IlvGeometryClassFilter[]{new IlvGeometryClassFilter(IlvMapRasterGeometry.class, imageLayersLabel, 0)};
        this.featureIterator = aReader;
    }

    public IlvWMSDataSource(URL serverURL) throws IOException {
        super(serverURL);
        this.geometryClassFilters = new IlvGeometryClassFilter[]{new IlvGeometryClassFilter(IlvMapRasterGeometry.class, imageLayersLabel, 0)};
    }

    protected IlvMapReusableFeatureIterator createFeatureIterator(URL serverURL) {
        return new IlvWMSReader(serverURL);
    }

    /**
     * The reader is created lazily from the data source URL and reused on later calls.
     */
    public IlvMapReusableFeatureIterator getFeatureIterator() {
        if (this.featureIterator == null) {
            this.featureIterator = new IlvWMSReader(this.getURL());
        }

        return this.featureIterator;
    }

    public IlvWMSReader getReader() {
        return (IlvWMSReader)this.getFeatureIterator();
    }

    /**
     * When packing, the first map layer in the layer tree whose name equals this data source's
     * name is reused, so all images go into one layer. Without packing, a manager or a name, or
     * when no layer matches, the inherited insertion layer is used.
     */
    public IlvMapLayer getInsertionLayer() {
        if (this.isPackingLayers()) {
            IlvManager fManager = this.getManager();
            String dsName = this.getName();
            if (fManager != null && dsName != null) {
                Enumeration layers = IlvMapLayerTreeProperty.GetMapLayerTreeModel(fManager).getEnumeration();

                while(layers.hasMoreElements()) {
                    IlvMapLayerTreeNode n = (IlvMapLayerTreeNode)layers.nextElement();
                    Object o = n.getUserObject();
                    if (o instanceof IlvMapLayer) {
                        IlvMapLayer l = (IlvMapLayer)o;
                        if (dsName.equals(l.getName())) {
                            return l;
                        }
                    }
                }
            }
        }

        return super.getInsertionLayer();
    }

    public boolean isPackingLayers() {
        return this.packingLayers;
    }

    public void setPackingLayers(boolean packingLayers) {
        this.packingLayers = packingLayers;
    }

    protected IlvGeometryClassFilter[] getGeometryClassFilters() {
        return this.geometryClassFilters;
    }

    protected void createTiledLayers() {
        // The insertion layer gets a composite style before the inherited code builds the tiled
        // layers.
        this.getInsertionLayer().setStyle(new IlvMapCompositeStyle());
        super.createTiledLayers();
    }

    public void start() throws Exception {
        // The reader is configured before the inherited start runs, so the first request already
        // uses these settings.
        IlvWMSReader reader = this.getReader();
        this.configureReader(reader, this.getLayers());
        super.start();
        if (reader.getErrorStream() != null) {
            InputStream es = reader.getErrorStream();
            // Only what a single read returns, at most 2048 bytes, is parsed as the error
            // document.
            byte[] bytes = new byte[2048];
            int bytesRead = es.read(bytes);
            ByteArrayOutputStream theOutput = new ByteArrayOutputStream();
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setValidating(false);
            // the error response comes from the server: do not resolve external entities
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(bytes, 0, bytesRead), (String)null);
            NodeList serviceExceptionList = doc.getElementsByTagName("ServiceException");
            String html = null;
            if (serviceExceptionList != null) {
                // The text children of each ServiceException are joined after an html/body
                // opening. Children of the second and later exceptions each get a line break
                // first, and all text is escaped so JLabel shows it as text.
                for(int exceptionID = 0; exceptionID < serviceExceptionList.getLength(); ++exceptionID) {
                    Node exceptionNode = serviceExceptionList.item(exceptionID);
                    NodeList children = exceptionNode.getChildNodes();

                    for(int childID = 0; childID < children.getLength(); ++childID) {
                        Node xchild = children.item(childID);
                        if (html == null) {
                            html = "<html> <body> ";
                        }

                        String nodeText = xchild == null ? "" : xchild.getNodeValue();
                        html = html + (exceptionID == 0 ? "" : " <br />") + escapeHTML(nodeText);
                    }
                }
            }

            // With no ServiceException text, the whole document is serialized and shown. Since
            // this does not start with <html>, JLabel shows it as plain text.
            if (html == null) {
                XMLUtil.WriteDocument(doc, theOutput);
                html = theOutput.toString();
            } else {
                html = html + " </body> </html>";
            }

            JOptionPane.showMessageDialog(null, new JLabel(html));
        }

    }

    /**
     * Escapes the five HTML-special characters, and null is returned as is. For example, "a<b & c"
     * becomes "a&lt;b &amp; c".
     */
    private static String escapeHTML(String text) {
        if (text == null) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Pushes every setting into the reader, resolving defaults through the getters. The
     * transformation goes from the manager's coordinate system to the geographic kernel system.
     */
    private void configureReader(IlvWMSReader reader, String[] layerList) {
        IlvCoordinateSystem coordSys = IlvCoordinateSystemProperty.GetCoordinateSystem(this.getManager());
        reader.setLayerNames(layerList);
        reader.setImageFormat(this.getImageFormat());
        reader.setTransparency(this.getTransparency());
        reader.setRS(this.getRS());
        reader.setTransformation(IlvCoordinateTransformation.CreateTransformation(coordSys, IlvGeographicCoordinateSystem.KERNEL));
        reader.setVersion(this.getVersion());
        reader.setImageSize(this.getImageSize());
        reader.setFlatteningLayers(this.isFlatteningLayers());
        if (this.boundingBox != null) {
            reader.setRegionOfInterest(this.boundingBox[0], this.boundingBox[1], this.boundingBox[2], this.boundingBox[3]);
        } else {
            // With no bounding box set, the fixed default bounds are used: ±6.283185307179586 in x
            // and ±3.141592653589793 in y.
            reader.setRegionOfInterest(-6.283185307179586D, -3.141592653589793D, 6.283185307179586D, 3.141592653589793D);
        }

    }

    /**
     * With tiling, each feature class gets its own fresh reader that requests just its layer code,
     * or all layers when flattening. Without tiling, the shared reader is returned unchanged.
     */
    protected IlvMapRegionOfInterestIterator createTiledIterator(IlvFeatureClassInformation info, IlvGeometryClassFilter filter) {
        IlvWMSReader it = (IlvWMSReader)this.getFeatureIterator();
        if (this.isUsingTiling()) {
            it = (IlvWMSReader)this.createFeatureIterator(this.getURL());
            String[] layerList = new String[]{info.getCode()};
            if (this.isFlatteningLayers()) {
                layerList = this.getLayers();
            }

            this.configureReader(it, layerList);
        }

        return it;
    }

    protected IlvDefaultFeatureFilter createDefaultFilter() {
        return new IlvDefaultFeatureFilter("WMSLayers", this);
    }

    public boolean acceptsCode(Object aCode) {
        return true;
    }

    protected void initFeatureList() {
    }

    protected IlvMapReusableFeatureIterator createFeatureIterator(String filename) {
        return null;
    }

    /**
     * When flattening, the accepted codes are the single name built by
     * IlvWMSReader.flattenLayerNames. Otherwise they are the names themselves.
     */
    public void setLayers(String[] layers) {
        String[] layerList = layers;
        if (this.isFlatteningLayers()) {
            layerList = new String[]{IlvWMSReader.flattenLayerNames(layers)};
        }

        this.setAcceptedCodeList(layerList);
        this.layers = layers;
    }

    public String[] getLayers() {
        return this.layers;
    }

    public boolean isFlatteningLayers() {
        return this.flattenLayers;
    }

    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }

    /**
     * With no explicit format, capabilities are loaded if needed and the first supported format is
     * chosen in order: JPEG (only without transparency), PNG, GIF. If none applies, JPEG is
     * returned. For example, with transparency on and a server offering JPEG and PNG, the result
     * is "image/png".
     */
    public String getImageFormat() {
        if (this.imageFormat != null) {
            return this.imageFormat;
        } else {
            String format = null;
            if (this.getReader().getServer() == null) {
                this.getReader().restart();
            }

            IlvWMSServerNode server = this.getReader().getServer();
            if (server != null) {
                if (!this.getTransparency() && server.supportsMapFormat("image/jpeg")) {
                    format = "image/jpeg";
                }

                if (format == null && server.supportsMapFormat("image/png")) {
                    format = "image/png";
                }

                if (format == null && server.supportsMapFormat("image/gif")) {
                    format = "image/gif";
                }
            }

            if (format == null) {
                format = "image/jpeg";
            }

            return format;
        }
    }

    /**
     * Only a change from off to on re-applies setLayers, so the accepted codes turn into the
     * flattened name.
     */
    public void setFlatteningLayers(boolean flattenLayers) {
        boolean flatteningChanged = !this.flattenLayers && flattenLayers;
        this.flattenLayers = flattenLayers;
        if (flatteningChanged && this.layers != null) {
            this.setLayers(this.getLayers());
        }

    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }

    public boolean getTransparency() {
        return this.transparency;
    }

    /**
     * An explicit value wins. When flattening, the result is the reference systems common to all
     * chosen layers, preferring EPSG:4326 and otherwise the first remaining one. Without
     * flattening, it comes from the reader's next layer. EPSG:4326 is the final fallback.
     */
    public String getRS() {
        if (this.rs != null) {
            return this.rs;
        } else {
            if (this.isFlatteningLayers()) {
                ArrayList availableRS = new ArrayList();
                String[] names = this.getLayers();
                if (names != null) {
                    for(int i = 0; i < names.length; ++i) {
                        String theName = names[i];
                        IlvWMSLayerNode node = this.getReader().getLayerNode(theName);
                        if (node != null) {
                            String[] rs = node.getAvailableRS();
                            if (rs == null) {
                                continue;
                            }
                            // The first layer that has a list seeds the intersection. If the
                            // intersection later becomes empty, the next layer's list seeds it
                            // again.
                            if (availableRS.size() == 0) {
                                for(int j = 0; j < rs.length; ++j) {
                                    availableRS.add(rs[j]);
                                }
                            } else {
                                // keep only the reference systems common to all layers; restart after each removal
                                for(int index = 0; index < availableRS.size(); ++index) {
                                    String rsAl = (String)availableRS.get(index);
                                    boolean match = false;

                                    for(int k = 0; k < rs.length; ++k) {
                                        if (rs[k].equals(rsAl)) {
                                            match = true;
                                            break;
                                        }
                                    }

                                    if (!match) {
                                        availableRS.remove(rsAl);
                                        // Setting index to -1 restarts the scan at 0 after a
                                        // removal. For example, {EPSG:4326, EPSG:3857} against a
                                        // layer offering {EPSG:3857} removes EPSG:4326 and then
                                        // keeps EPSG:3857.
                                        index = -1;
                                    }
                                }
                            }
                        }
                    }

                    if (availableRS.contains("EPSG:4326")) {
                        return "EPSG:4326";
                    }

                    if (availableRS.size() > 0) {
                        return (String)availableRS.get(0);
                    }
                }
            } else {
                String theName = this.getReader().getNextLayerName();
                IlvWMSLayerNode node = this.getReader().getLayerNode(theName);
                if (node != null) {
                    String[] rs = node.getAvailableRS();
                    if (rs != null) {
                        for(int i = 0; i < rs.length; ++i) {
                            if (rs[i].equals("EPSG:4326")) {
                                return "EPSG:4326";
                            }
                        }

                        if (rs.length > 0) {
                            return rs[0];
                        }
                    }
                }
            }

            return "EPSG:4326";
        }
    }

    public void setRS(String rs) {
        this.rs = rs;
    }

    /**
     * Without an explicit version, the reader's version is returned.
     */
    public String getVersion() {
        if (this.version != null) {
            return this.version;
        } else {
            IlvWMSReader reader = this.getReader();
            return reader.getVersion();
        }
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setImageSize(float imageSize) {
        // Both bounds are inclusive, so 0 and 1 are accepted. Any value outside that range throws
        // IllegalArgumentException.
        if (!(imageSize < 0.0F) && !(imageSize > 1.0F)) {
            this.imageSize = imageSize;
        } else {
            throw new IllegalArgumentException("Image size should be between 0 and 1 (and not " + imageSize + ")");
        }
    }

    public float getImageSize() {
        // A size of 0 defers to the reader's image size.
        return this.imageSize > 0.0F ? this.imageSize : this.getReader().getImageSize();
    }

    public String makeLayerName(String layerName, IlvGeometryClassFilter filter) {
        return super.makeLayerName(IlvWMSReader.toLayerName(layerName), filter);
    }

    protected boolean isSourceDataAvailable() {
        try {
            // The source counts as available when the capabilities URL can be opened. The stream
            // is closed at once, and any IOException means unavailable.
            InputStream stream = IlvURLUtil.openStream(this.getReader().getCapabilityURL());
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void setBBox(double[] bboxArray) {
        this.boundingBox = bboxArray;
    }

    public void setAreaOfinterest(double x0, double y0, double x1, double y1) {
        super.setAreaOfinterest(x0, y0, x1, y1);
        // The area is also stored as the bounding box, so write saves it and configureReader uses
        // it as the region of interest.
        this.setBBox(new double[]{x0, y0, x1, y1});
    }

    public double[] getBBox() {
        return this.boundingBox;
    }

    static {
        imageLayersLabel = IlvMapUtil.getString(IlvHierarchicalDataSource.class, "IlvHierarchicalDataSource.ImageLayers");
    }
}
