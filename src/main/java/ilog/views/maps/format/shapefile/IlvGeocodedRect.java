/*
 * Holds a bounding box as two corner coordinates that this object owns, so callers can go on
 * reusing their own coordinate objects after setting it.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvCoordinate;

/**
 * A bounding box in data coordinates.
 */
class IlvGeocodedRect {

    private IlvCoordinate min = new IlvCoordinate();
    private IlvCoordinate max = new IlvCoordinate();

    /**
     * Sets the box corners by copying the given coordinates.
     */
    void setCoordinates(IlvCoordinate min, IlvCoordinate max) {
        // Copies the values rather than keeping the arguments, so later changes to the caller's
        // coordinates do not move the box.
        this.min.x = min.x;
        this.min.y = min.y;
        this.max.x = max.x;
        this.max.y = max.y;
    }
}
