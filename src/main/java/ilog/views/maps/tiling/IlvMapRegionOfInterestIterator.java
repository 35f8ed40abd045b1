package ilog.views.maps.tiling;

import ilog.views.maps.IlvMapReusableFeatureIterator;

import java.awt.geom.Rectangle2D;

/**
 * A reusable feature iterator that can restrict its features to a region of
 * interest, used to load the tiles of a tiled layer.
 */
public interface IlvMapRegionOfInterestIterator extends IlvMapReusableFeatureIterator {

    /**
     * Restricts the iteration to the features that intersect the given
     * region, given in radians.
     */
    void setRegionOfInterest(double minLon, double minLat, double maxLon, double maxLat);

    /**
     * Returns the bounds of the data, in radians, or <code>null</code> if
     * unknown.
     */
    Rectangle2D getLatLonBounds();
}
