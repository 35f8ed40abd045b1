/*
 * Builds the shared test view. The centre place is converted from the kernel system into the given
 * one, a filled square is added around it, and the view is sized 200 x 200 with a transformer that
 * puts the centre on pixel (100, 100).
 */
package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import java.awt.geom.Rectangle2D;

/** A 200 x 200 view of a small map in a given coordinate system, centred on a given place. */
final class MapViews {

    /**
     * The map holds a square of 20 km around (lonDeg, latDeg); the view shows it at
     * metresPerPixel (or degrees per pixel for a geographic system), centred on pixel (100, 100).
     */
    static IlvManagerView view(IlvCoordinateSystem cs, double lonDeg, double latDeg, double unitsPerPixel)
        throws Exception {
        IlvCoordinate c = new IlvCoordinate(Math.toRadians(lonDeg), Math.toRadians(latDeg));
        IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL, cs)
            .transform(c, c);
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(cs));
        // The half side is 100 pixels at the given scale, so the square fills the view; 0.01 gives
        // a 2 x 2 square.
        double h = 100 * unitsPerPixel;
        // Manager y is the negated coordinate y, so larger coordinate y draws higher on screen.
        IlvGeneralPath square = new IlvGeneralPath(new Rectangle2D.Double(c.x - h, -c.y - h, 2 * h, 2 * h));
        square.setStrokeOn(false);
        square.setFillOn(true);
        manager.addObject(square, false);
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(200, 200);
        double s = 1 / unitsPerPixel;
        // x' = s * x + 100 - s * c.x and y' = s * y + 100 + s * c.y, so the centre (c.x, -c.y)
        // lands on pixel (100, 100).
        view.setTransformer(new IlvTransformer(s, 0, 0, s, 100 - s * c.x, 100 + s * c.y));
        return view;
    }
}
