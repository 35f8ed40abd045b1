package ilog.views.maps.geometry;

import ilog.views.maps.IlvMapGeometry;

/**
 * The root class of linear geometries.
 */
public abstract class IlvMapCurve extends IlvMapGeometry {
}
