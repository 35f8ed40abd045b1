/*
 * Describes where a raster image lies: its two corner coordinates, with y growing upward, its
 * projected corners in manager coordinates, and the loader of its pixels. getBounds turns the
 * corners into an axis-aligned rectangle.
 */
package ilog.views.maps.raster;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The geometry of a raster image: the rectangle between two corners, y growing upward, with the
 * loader of its pixels and its bounds in manager coordinates.
 */
public class IlvMapRasterGeometry extends IlvMapGeometry
{
    /** The upper left corner of the image. */
    public IlvCoordinate upperLeftCorner;
    /** The lower right corner of the image. */
    public IlvCoordinate lowerRightCorner;
    /** The corner of the image with the smallest manager coordinates. */
    public Point2D.Double projectedP1;
    /** The corner of the image with the largest manager coordinates. */
    public Point2D.Double projectedP2;
    /** The loader of the pixels of the image. */
    public IlvRasterTileLoader loader;

    public Rectangle2D getBounds(Rectangle2D r) {
        // With a null argument a new rectangle is allocated. Otherwise the given one is filled in
        // and returned.
        if (r == null)
            r = new Rectangle2D.Double();
        // The bottom y comes from the lower right corner and the top from the upper left, because
        // y grows upward. For example, upper left (0, 10) and lower right (20, 0) give x 0 to 20
        // and y 0 to 10.
        r.setFrameFromDiagonal(upperLeftCorner.x, lowerRightCorner.y,
                               lowerRightCorner.x, upperLeftCorner.y);
        return r;
    }
}
