/*
 * Builds a tile whose rectangle is given directly by two corner points instead of by the
 * controller's grid. The corners may come in any order because the rectangle is normalized. The
 * grid cell indices are passed through to IlvTile.
 */
package ilog.views.maps;

import ilog.views.IlvRect;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileController;

import java.awt.geom.Point2D;

/**
 * A tile of a map tiled layer whose bounds are given by two opposite corners,
 * in manager coordinates, rather than by the regular grid of its controller.
 * Its column and row name the cell of the loader's grid it stands for.
 */
public class IlvMapFreeTile extends IlvTile {

    /**
     * Creates a tile between the corners <code>bl</code> and <code>ur</code>,
     * for the cell (<code>i</code>, <code>j</code>) of the loader's grid.
     */
    public IlvMapFreeTile(Point2D bl, Point2D ur, IlvTileController controller,
                          int i, int j) {
        // The minimum of each coordinate gives the origin and the absolute difference gives the
        // size. For example, corners (10, 50) and (30, 20) give x 10, y 20, width 20 and height
        // 30.
        super(controller,
              new IlvRect(Math.min(bl.getX(), ur.getX()),
                          Math.min(bl.getY(), ur.getY()),
                          Math.abs(ur.getX() - bl.getX()),
                          Math.abs(ur.getY() - bl.getY())),
              i, j);
    }
}
