/*
 * Stores one layer's capabilities in a Swing tree node. Parents are other layers or the server
 * node, so inherited bounds and reference systems are found by walking up getParent until a parent
 * is not a layer. Properties, reference systems and styles are filled by the capabilities parsing.
 * Lookups by name are done elsewhere, through the property "name".
 */
package ilog.views.maps.format.wms;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A layer of a WMS server, as its capabilities describe it. Its properties are the text of the
 * layer's elements, keyed by lower-case element name ("name", "title", "abstract",
 * "minscaledenominator", "maxscaledenominator"). As WMS says, a layer inherits the reference
 * systems and the geographic bounds of the layers it is nested in. The title is the node's user
 * object, so a tree shows it.
 */
public class IlvWMSLayerNode extends DefaultMutableTreeNode {
    private final HashMap properties = new HashMap();
    private final ArrayList rs = new ArrayList();
    private final ArrayList styles = new ArrayList();
    private Rectangle2D latLonBox;

    /** Sets the geographic bounds of the layer, in degrees. */
    public void setLatLonBoundingBox(float minLon, float minLat, float maxLon, float maxLat) {
        // Width and height come from the min and max values. For example, longitudes -10 to 30
        // give a width of 40.
        latLonBox = new Rectangle2D.Float(minLon, minLat, maxLon - minLon, maxLat - minLat);
    }

    /**
     * Returns the geographic bounds of the layer in degrees, its own or those of the nearest
     * enclosing layer that has some, or <code>null</code>.
     */
    public Rectangle2D getLatLonBoundingBox() {
        TreeNode p = getParent();
        // The recursion stops at the first parent that is not a layer, such as the server node. A
        // layer with no bounds of its own and no layer ancestor with bounds returns null.
        return latLonBox != null || !(p instanceof IlvWMSLayerNode)
            ? latLonBox : ((IlvWMSLayerNode) p).getLatLonBoundingBox();
    }

    /**
     * Adds the bounds of the layer in a reference system. A bounding box is given in a system
     * the layer can be asked in, so that system is added to the layer's ones.
     */
    public void addBoundingBox(String rs, float minX, float minY, float maxX, float maxY) {
        // Only the reference system is recorded. The coordinates of the box are not kept.
        addRS(rs);
    }

    /** Sets a property of the layer. The title is also made the user object. */
    public void setProperty(String key, String value) {
        properties.put(key, value);
        // The key comparison is exact, so only the lower-case "title" updates what a tree shows.
        if ("title".equals(key))
            setUserObject(value);
    }

    /** Returns a property of the layer, or <code>null</code>. */
    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    /** Adds a reference system the layer can be asked in, such as "EPSG:4326". */
    public void addRS(String code) {
        // Duplicates are ignored, so a system listed both in a bounding box and on its own is kept
        // once, in first-seen order.
        if (!rs.contains(code))
            rs.add(code);
    }

    /**
     * Returns the reference systems the layer can be asked in: its own, then those it inherits.
     */
    public String[] getAvailableRS() {
        // The layer's own systems come first, then each ancestor's in turn, skipping any already
        // listed.
        ArrayList all = new ArrayList(rs);
        if (getParent() instanceof IlvWMSLayerNode) {
            String[] inherited = ((IlvWMSLayerNode) getParent()).getAvailableRS();
            for (int i = 0; i < inherited.length; i++)
                if (!all.contains(inherited[i]))
                    all.add(inherited[i]);
        }
        return (String[]) all.toArray(new String[all.size()]);
    }

    /** Adds a style of the layer: its "name", "title" and "abstract". */
    public void addStyle(HashMap style) {
        // Styles are kept in the order they are added.
        styles.add(style);
    }
}
