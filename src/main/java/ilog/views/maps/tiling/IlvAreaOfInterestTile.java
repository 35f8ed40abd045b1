/*
 * A free tile placed by two corners in manager coordinates that also carries its geographic bounds
 * in radians. IlvRegionOfInterestTileLoader reads these bounds to restrict its iterator before
 * loading the tile.
 */
package ilog.views.maps.tiling;

import ilog.views.maps.IlvMapFreeTile;
import ilog.views.tiling.IlvTileController;

import java.awt.geom.Point2D;

/**
 * A free tile that also knows its area in longitude and latitude (radians):
 * an {@link IlvRegionOfInterestTileLoader} loads it with the features of that
 * region.
 */
public class IlvAreaOfInterestTile extends IlvMapFreeTile {

    /**
     * Package-visible so the loader reads them directly. They are stored as given, with no check
     * that each minimum is below its maximum.
     */
    final double minLon, minLat, maxLon, maxLat;

    /**
     * Creates a tile between the corners <code>p1</code> and <code>p2</code>
     * (manager coordinates) covering the given longitudes and latitudes.
     */
    public IlvAreaOfInterestTile(Point2D p1, Point2D p2, IlvTileController controller,
                                 double minLon, double minLat,
                                 double maxLon, double maxLat) {
        super(p1, p2, controller, 0, 0);
        this.minLon = minLon;
        this.minLat = minLat;
        this.maxLon = maxLon;
        this.maxLat = maxLat;
    }
}
