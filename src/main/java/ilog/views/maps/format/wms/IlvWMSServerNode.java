/*
 * Roots the tree of a WMS server's layers in a Swing tree node. The capabilities parsing sets the
 * GetMap URL, the image formats and the title, and adds the top-level layers as children.
 * IlvWMSReader sends GetMap requests to getMapURL when it is set, and to its own base URL
 * otherwise.
 */
package ilog.views.maps.format.wms;

import java.net.URL;
import java.util.HashSet;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The root of the tree of a WMS server's layers, as its capabilities describe them. It keeps the
 * capabilities URL, the GetMap URL and the image formats GetMap can return; its children are
 * the top-level {@link IlvWMSLayerNode}s. The service title is the node's user object, so a
 * tree shows it.
 */
public class IlvWMSServerNode extends DefaultMutableTreeNode {
    private final URL url;
    private String mapURL;
    /**
     * The formats are a set, so repeats are ignored. supportsMapFormat matches exact strings, case
     * included.
     */
    private final HashSet mapFormats = new HashSet();

    /**
     * Creates the node of a server.
     * @param url The URL of the server's capabilities document.
     */
    public IlvWMSServerNode(URL url) {
        this.url = url;
    }

    /** Returns the URL of the capabilities document. */
    public URL getURL() {
        return url;
    }

    /** Sets the URL GetMap requests go to. */
    public void setMapURL(String mapURL) {
        this.mapURL = mapURL;
    }

    /** Returns the URL GetMap requests go to, or <code>null</code> if the server named none. */
    public String getMapURL() {
        return mapURL;
    }

    /** Adds a MIME type GetMap can return, such as "image/png". */
    public void addMapFormat(String format) {
        mapFormats.add(format);
    }

    /** Returns whether GetMap can return the given MIME type. */
    public boolean supportsMapFormat(String format) {
        return mapFormats.contains(format);
    }

    /** Sets the title of the service. */
    public void setTitle(String title) {
        // Surrounding whitespace from the document is trimmed before the title is shown, and a
        // null title clears it.
        setUserObject(title == null ? null : title.trim());
    }
}
