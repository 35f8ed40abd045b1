package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

/**
 * The root class of surface geometries.
 */
public abstract class IlvMapArea extends IlvMapGeometry {

    /**
     * Tells whether a point is inside this area.
     */
    public abstract boolean contains(IlvCoordinate point);

    /**
     * Returns the curve that bounds this area.
     */
    public abstract IlvMapCurve getOutline();
}
