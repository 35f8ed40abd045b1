package ilog.views.maps.grids;

import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.projection.IlvProjection;

import java.awt.geom.Rectangle2D;

/**
 * A zone of a grid: an area with its own projection, in which the grid lines
 * are drawn at regular steps of the projected (metric) coordinates.
 */
public abstract class IlvGridZone implements IlvPersistentObject {

    /**
     * Returns the projection of this zone.
     */
    public abstract IlvProjection getProjection();

    /**
     * Returns the bounds of this zone in the coordinates of its projection.
     */
    public abstract Rectangle2D.Double computeXYBounds();

    /**
     * Returns the identification of the subgrid at the given projected
     * coordinates, or <code>null</code> if the zone names no subgrid.
     */
    public abstract String getSubgridIdentification(double offsetEasting,
                                                    double offsetNorthing);
}
