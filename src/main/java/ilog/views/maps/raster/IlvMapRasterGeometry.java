package ilog.views.maps.raster;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

import java.awt.geom.Rectangle2D;

/**
 * The geometry of a raster image: the rectangle between two corners, y growing upward.
 */
public class IlvMapRasterGeometry extends IlvMapGeometry
{
    /** The upper left corner of the image. */
    public IlvCoordinate upperLeftCorner;
    /** The lower right corner of the image. */
    public IlvCoordinate lowerRightCorner;

    public Rectangle2D getBounds(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Double();
        r.setFrameFromDiagonal(upperLeftCorner.x, lowerRightCorner.y,
                               lowerRightCorner.x, upperLeftCorner.y);
        return r;
    }
}
