/*
 * Holds an ordered list of geometries and supplies Union, the bounds merge that the curve string,
 * the multi-area and the multi-curve reuse for their own lists.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvMapGeometry;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of geometries of any kind.
 */
public class IlvMapGeometryCollection extends IlvMapGeometry {

    private final ArrayList<IlvMapGeometry> elements = new ArrayList<IlvMapGeometry>();

    /**
     * Creates an empty collection.
     */
    public IlvMapGeometryCollection() {
    }

    /**
     * Appends a geometry.
     */
    public void addGeometry(IlvMapGeometry geometry) {
        elements.add(geometry);
    }

    /**
     * Returns the number of geometries.
     */
    public int getSubElementCount() {
        return elements.size();
    }

    /**
     * Returns the geometry at the given index.
     */
    public IlvMapGeometry getSubElement(int index) {
        return elements.get(index);
    }

    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        return Union(r, elements);
    }

    /**
     * Stores in r (or a new rectangle) the union of the bounds of the geometries; no
     * geometry gives an empty rectangle at (0, 0).
     */
    static Rectangle2D Union(Rectangle2D r, List<? extends IlvMapGeometry> geometries) {
        if (r == null)
            r = new Rectangle2D.Double();
        // Resetting first means an empty list yields an empty rectangle at (0, 0), and nothing
        // earlier in r leaks into the result.
        r.setFrame(0, 0, 0, 0);
        // One scratch rectangle is reused. The return value of getBounds is ignored, so each
        // geometry must write its bounds into the rectangle it is given, as every getBounds here
        // does.
        Rectangle2D b = new Rectangle2D.Double();
        for (int i = 0; i < geometries.size(); i++) {
            geometries.get(i).getBounds(b);
            // The first bounds replace r instead of being added, so (0, 0) is not pulled into the
            // union.
            if (i == 0)
                r.setFrame(b);
            else
                r.add(b);
        }
        return r;
    }
}
