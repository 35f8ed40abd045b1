/*
 * Builds a tree of WMS server capabilities from an XML capabilities document, using SAX callbacks.
 * Each layer element becomes a layer node under the current node, and the parser descends into it,
 * so nested layers become nested tree nodes. Text arrives through characters, is gathered in one
 * buffer and is used and cleared at each end tag. Boolean flags record which section is open
 * (layer, style, GetMap, Service, Map, Attribution), and they decide where each value goes.
 * parseCapabilities opens the server URL and registers this object as both content and error
 * handler before parsing.
 */
package ilog.views.maps.format.wms;

import ilog.views.util.internal.IlvURLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class CapabilitiesParser extends DefaultHandler {
    private static final String srsAttributeName = "SRS";
    private static final String boundingBoxElement = "boundingbox";
    static final String gifMimeType = "image/gif";
    private static final String gifFormatName = "gif";
    static final String pngMimeType = "image/png";
    private static final String pngFormatName = "png";
    static final String jpegMimeType = "image/jpeg";
    private static final String jpegFormatName = "jpeg";
    private static final String onlineResourceAttributeName = "onlineResource";
    private static final String getElement = "get";
    private static final String maxElement = "max";
    private static final String minElement = "min";
    private static final String scaleHintElement = "scalehint";
    static final String maxScaleDenominatorElement = "maxscaledenominator";
    static final String minScaleDenominatorElement = "minscaledenominator";
    private static final String southBoundLatitudeElement = "southboundlatitude";
    private static final String northBoundLatitudeElement = "northboundlatitude";
    private static final String eastBoundLongitudeElement = "eastboundlongitude";
    private static final String westBoundLongitudeElement = "westboundlongitude";
    private static final String formatElement = "format";
    private static final String spaceSeparator = " ";
    private static final String abstractElement = "abstract";
    static final String nameElement = "name";
    static final String mapElement = "map";
    static final String titleElement = "title";
    private static final String xlinkHrefAttributeName = "xlink:href";
    private static final String onlineResourceElement = "onlineresource";
    private static final String serviceElement = "service";
    private static final String exGeographicBoundingBoxElement = "ex_geographicboundingbox";
    private static final String maxYElement = "maxy";
    private static final String maxXElement = "maxx";
    private static final String minYElement = "miny";
    private static final String minXElement = "minx";
    private static final String getMapElement = "getmap";
    private static final String styleElement = "style";
    private static final String srsElement = "srs";
    private static final String crsElement = "crs";
    private static final String latLonBoundingBoxElement = "latlonboundingbox";
    private static final String layerElement = "layer";
    /**
     * Root of the tree being built; server-wide values such as map URL, formats and title are set
     * directly on it.
     */
    private IlvWMSServerNode server;
    /**
     * Cursor into the tree: the node that receives layer values, moved down on a layer start tag
     * and back up on its end tag.
     */
    private DefaultMutableTreeNode currentNode;
    /**
     * Text gathered since the last end tag, or null if none has arrived yet.
     */
    private String textBuffer;
    /**
     * True while values should go to the current layer node; cleared for the duration of a Style
     * element.
     */
    private boolean inLayer;
    private boolean inGetMap;
    private boolean inService;
    private boolean inStyle;
    /**
     * Title, name and abstract of the style being parsed, created at its start tag and handed to
     * the layer at its end tag.
     */
    private HashMap styleProperties;
    /**
     * The four geographic bounds of an EX_GeographicBoundingBox, kept as text until the box
     * closes.
     */
    private String westLongitude;
    private String eastLongitude;
    private String northLatitude;
    private String southLatitude;
    private boolean inMap;
    /**
     * Set inside Attribution so that its title is not stored as the layer's title.
     */
    private boolean inAttribution;

    CapabilitiesParser(IlvWMSServerNode node) {
        this.server = node;
    }

    @Override
    public void startDocument() {
        this.currentNode = this.server;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // Tag names are matched in lower case under Locale.US, so "LatLonBoundingBox" and
        // "latlonboundingbox" are handled alike and the default locale cannot change how letters
        // fold.
        String lowerName = qName.toLowerCase(Locale.US);
        // The new layer node is attached under the current node before it becomes current, so a
        // layer inside a layer becomes its child.
        if (lowerName.equals("layer")) {
            IlvWMSLayerNode newNode = new IlvWMSLayerNode();
            this.currentNode.add(newNode);
            this.currentNode = newNode;
            this.inLayer = true;
        }

        // The instanceof check keeps layer values off the server root.
        if (this.inLayer && this.currentNode instanceof IlvWMSLayerNode) {
            IlvWMSLayerNode wmslNode = (IlvWMSLayerNode)this.currentNode;
            String s0;
            String s1;
            String s2;
            String s3;
            // Attributes are read as minx, miny, maxx, maxy; a missing or non-numeric one makes
            // Float.parseFloat throw.
            if (lowerName.equals("latlonboundingbox")) {
                s0 = atts.getValue("minx");
                s1 = atts.getValue("miny");
                s2 = atts.getValue("maxx");
                s3 = atts.getValue("maxy");
                wmslNode.setLatLonBoundingBox(Float.parseFloat(s0), Float.parseFloat(s1), Float.parseFloat(s2), Float.parseFloat(s3));
            } else if (lowerName.equals("boundingbox")) {
                // The SRS attribute is used when present, otherwise the CRS attribute.
                s0 = atts.getValue(atts.getIndex("SRS") >= 0 ? "SRS" : "CRS");
                s1 = atts.getValue("minx");
                s2 = atts.getValue("miny");
                s3 = atts.getValue("maxx");
                String s4 = atts.getValue("maxy");
                wmslNode.addBoundingBox(s0, Float.parseFloat(s1), Float.parseFloat(s2), Float.parseFloat(s3), Float.parseFloat(s4));
            }

            // ScaleHint min and max are stored under the same keys as the MinScaleDenominator and
            // MaxScaleDenominator elements, so either form gives the layer the same properties.
            if (lowerName.equals("scalehint")) {
                s0 = atts.getValue("min");
                if (s0 != null) {
                    wmslNode.setProperty("minscaledenominator", s0);
                }

                s1 = atts.getValue("max");
                if (s1 != null) {
                    wmslNode.setProperty("maxscaledenominator", s1);
                }
            }
        }

        // Clearing the bounds keeps the values of an earlier box from mixing into this one.
        if (lowerName.equals("ex_geographicboundingbox")) {
            this.westLongitude = null;
            this.eastLongitude = null;
            this.northLatitude = null;
            this.southLatitude = null;
        }

        // Turning inLayer off stops the style's title, name and abstract from overwriting the
        // layer's own.
        if (lowerName.equals("style")) {
            this.inLayer = false;
            this.inStyle = true;
            this.styleProperties = new HashMap(3);
        }

        if (lowerName.equals("getmap")) {
            this.inGetMap = true;
        } else if (lowerName.equals("service")) {
            this.inService = true;
        } else if (lowerName.equals("map")) {
            this.inMap = true;
        } else if (lowerName.equals("attribution")) {
            this.inAttribution = true;
        }

        // The GetMap URL comes from the xlink:href attribute of OnlineResource, but only inside
        // GetMap.
        if (this.inGetMap && lowerName.equals("onlineresource")) {
            this.server.setMapURL(atts.getValue("xlink:href"));
        }

        // In the Map/Get form the URL is held in the onlineResource attribute.
        if (this.inMap && lowerName.equals("get")) {
            this.server.setMapURL(atts.getValue("onlineResource"));
        }

        // In this form the formats are empty JPEG, PNG or GIF elements inside Map, and they are
        // mapped to MIME types.
        if (this.inMap && lowerName.equals("jpeg")) {
            this.server.addMapFormat("image/jpeg");
        } else if (this.inMap && lowerName.equals("png")) {
            this.server.addMapFormat("image/png");
        } else if (this.inMap && lowerName.equals("gif")) {
            this.server.addMapFormat("image/gif");
        }

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        String lowerName = qName.toLowerCase(Locale.US);
        // The cursor moves up before the text is handled, so once the outermost layer closes the
        // cursor is the server root and the layer branch below is skipped.
        if (lowerName.equals("layer")) {
            this.currentNode = (DefaultMutableTreeNode)this.currentNode.getParent();
        }

        String value;
        if (this.inLayer && this.currentNode instanceof IlvWMSLayerNode) {
            IlvWMSLayerNode node = (IlvWMSLayerNode)this.currentNode;
            if (this.textBuffer != null) {
                value = this.textBuffer.trim();
                // SRS or CRS text may hold several space-separated codes. For example, "EPSG:4326
                // EPSG:3857" gives two addRS calls.
                if (!lowerName.equals("srs") && !lowerName.equals("crs")) {
                    if (!this.inAttribution && (lowerName.equals("title") || lowerName.equals("name") || lowerName.equals("abstract") || lowerName.equals("minscaledenominator") || lowerName.equals("maxscaledenominator"))) {
                        node.setProperty(lowerName, value);
                    }
                } else {
                    StringTokenizer customTokenizer = new StringTokenizer(value, " ");

                    while(customTokenizer.hasMoreTokens()) {
                        node.addRS(customTokenizer.nextToken());
                    }
                }
            }
        }

        if (lowerName.equals("getmap")) {
            this.inGetMap = false;
        } else if (lowerName.equals("service")) {
            this.inService = false;
        } else if (lowerName.equals("map")) {
            this.inMap = false;
        } else if (lowerName.equals("attribution")) {
            this.inAttribution = false;
        }

        // Inside a style, title, name and abstract go into the style map and not onto the layer.
        if (this.inStyle && (lowerName.equals("title") || lowerName.equals("name") || lowerName.equals("abstract")) && this.textBuffer != null) {
            value = this.textBuffer.trim();
            this.styleProperties.put(lowerName, value);
        }

        // inLayer is restored and the collected map is attached to the current node, which must be
        // a layer node for the cast.
        if (lowerName.equals("style")) {
            this.inLayer = true;
            this.inStyle = false;
            ((IlvWMSLayerNode)this.currentNode).addStyle(this.styleProperties);
            this.styleProperties = null;
        }

        if (this.inGetMap && lowerName.equals("format") && this.textBuffer != null) {
            value = this.textBuffer.trim();
            this.server.addMapFormat(value);
        }

        // The service title is stored as collected, without trimming, and may be null for an empty
        // element.
        if (this.inService && lowerName.equals("title")) {
            this.server.setTitle(this.textBuffer);
        }

        if (lowerName.equals("westboundlongitude") && this.textBuffer != null) {
            this.westLongitude = this.textBuffer.trim();
        }

        if (lowerName.equals("eastboundlongitude") && this.textBuffer != null) {
            this.eastLongitude = this.textBuffer.trim();
        }

        if (lowerName.equals("northboundlatitude") && this.textBuffer != null) {
            this.northLatitude = this.textBuffer.trim();
        }

        if (lowerName.equals("southboundlatitude") && this.textBuffer != null) {
            this.southLatitude = this.textBuffer.trim();
        }

        // The four bounds are passed in west, south, east, north order, which matches the minx,
        // miny, maxx, maxy order of LatLonBoundingBox.
        if (lowerName.equals("ex_geographicboundingbox") && this.currentNode instanceof IlvWMSLayerNode) {
            ((IlvWMSLayerNode)this.currentNode).setLatLonBoundingBox(Float.parseFloat(this.westLongitude), Float.parseFloat(this.southLatitude), Float.parseFloat(this.eastLongitude), Float.parseFloat(this.northLatitude));
        }

        // The buffer is cleared only at end tags. Text before a child's start tag, such as
        // indentation, is carried into the child's text, and trim removes it.
        this.textBuffer = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // A parser may deliver one text node in several chunks, so chunks are appended rather than
        // replaced.
        if (this.textBuffer != null) {
            this.textBuffer = this.textBuffer + new String(ch, start, length);
        } else {
            this.textBuffer = new String(ch, start, length);
        }

    }

    /**
     * The stream is opened before parsing starts and is closed in the finally block. A
     * SAXException is rethrown as an IlvWMSException with the cause attached.
     */
    void parseCapabilities(XMLReader reader) throws IOException {
        InputStream aStream = IlvURLUtil.openStream(this.server.getURL());
        reader.setContentHandler(this);
        reader.setErrorHandler(this);

        try {
            InputSource source = new InputSource(aStream);
            reader.parse(source);
        } catch (SAXException e) {
            aStream.close();
            throw new IlvWMSException("Error when parsing capabilities ", e);
        } finally {
            aStream.close();
        }

    }
}
