package ilog.views.maps;

import java.awt.geom.Rectangle2D;

/**
 * The root class of the geometries carried by map features.
 * Coordinates are expressed in the coordinate system of the feature, with y growing upward.
 */
public abstract class IlvMapGeometry {

    /**
     * Returns the bounds of this geometry.
     * @param r A rectangle to store the result in, or <code>null</code> to allocate one.
     * @return The rectangle holding the bounds.
     */
    public abstract Rectangle2D getBounds(Rectangle2D r);
}
