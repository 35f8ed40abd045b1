/*
 * Combines an exterior area with a list of hole areas. A point is inside when the exterior
 * contains it and no hole does, while the outline and the bounds come from the exterior alone. The
 * exterior may be null until it is set; then contains is false, the outline is null and the bounds
 * are empty at (0, 0).
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * An area bounded by an exterior ring, with holes bounded by interior rings.
 * Rings are areas such as {@link IlvMapSegmentRing} or {@link IlvMapEllipseRing}.
 */
public class IlvMapPolygon extends IlvMapArea {

    private IlvMapArea exterior;
    private final ArrayList<IlvMapArea> interiors = new ArrayList<IlvMapArea>();

    /**
     * Creates a polygon.
     * @param exteriorRing The exterior ring, or <code>null</code> to set it later.
     */
    public IlvMapPolygon(IlvMapArea exteriorRing) {
        exterior = exteriorRing;
    }

    /**
     * Returns the exterior ring.
     */
    public IlvMapArea getExteriorRing() {
        return exterior;
    }

    /**
     * Sets the exterior ring.
     */
    public void setExteriorRing(IlvMapArea ring) {
        exterior = ring;
    }

    /**
     * Adds a hole.
     */
    public void addInteriorRing(IlvMapArea ring) {
        interiors.add(ring);
    }

    /**
     * Returns the number of holes.
     */
    public int getInteriorRingCount() {
        return interiors.size();
    }

    /**
     * Returns the hole at the given index.
     */
    public IlvMapArea getInteriorRing(int index) {
        return interiors.get(index);
    }

    /**
     * Tells whether the point is inside the exterior ring and outside every hole.
     */
    @Override
    public boolean contains(IlvCoordinate point) {
        // The exterior is tested first, so holes are only consulted for points that could be
        // inside.
        if (exterior == null || !exterior.contains(point))
            return false;
        // A point in any hole is outside, even where holes overlap; with no holes the exterior's
        // answer stands.
        for (IlvMapArea hole : interiors) {
            if (hole.contains(point))
                return false;
        }
        return true;
    }

    /**
     * Returns the outline of the exterior ring, or <code>null</code> without exterior ring.
     */
    @Override
    public IlvMapCurve getOutline() {
        // Hole outlines are not part of the result.
        return exterior == null ? null : exterior.getOutline();
    }

    /**
     * Returns the bounds of the exterior ring.
     */
    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        // Only the exterior is measured; the holes are not added.
        if (exterior != null)
            return exterior.getBounds(r);
        if (r == null)
            r = new Rectangle2D.Double();
        r.setFrame(0, 0, 0, 0);
        return r;
    }
}
