/*
 * Checks two map helpers against hand-computed numbers: the 1:N scale of a view whose manager is
 * in World Mercator on WGS 84, and the bounding rectangle of a lon/lat box after projection. The
 * view's transformer fixes the size of a pixel on the ground. The coordinate system property on
 * the view's manager is the target of the transformation from the kernel geographic system.
 */
package ilog.views.maps;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import org.junit.Test;

/**
 * The 1:N scale of a view and the bounds of a transformed rectangle.
 */
public class IlvMapUtilTest {

    /** A view of a manager in Mercator on WGS 84. */
    static IlvManagerView mercatorView() {
        // A view built without arguments has its own manager, which then receives the coordinate
        // system property.
        IlvManagerView view = new IlvManagerView();
        IlvMercatorProjection mercator = new IlvMercatorProjection();
        mercator.setEllipsoid(IlvEllipsoid.WGS84);
        view.getManager().setNamedProperty(new IlvCoordinateSystemProperty(
            new IlvProjectedCoordinateSystem("World Mercator", mercator)));
        return view;
    }

    @Test
    public void viewScaleAndTransformedBounds() throws Exception {
        IlvManagerView view = mercatorView();
        view.setSize(500, 400);
        // 4 meters per pixel, at the 96 dpi assumed without a screen: 4 m / (1 / 96 inch)
        // = 4 * 96 / 0.0254 = 1:15118.11.
        view.setTransformer(new IlvTransformer(0.25, 0, 0, 0.25, 0, 0));
        assertEquals(4 * 96 / 0.0254, IlvMapUtil.computeViewScale(view), 1e-6);

        // Longitude 0..10 degrees, latitude 0..10 degrees in WGS 84 / World Mercator (EPSG:3395):
        // x(10 E) = 1113194.908 m, y(10 N) = 1111475.103 m; manager y points down.
        IlvCoordinateTransformation ct = IlvCoordinateTransformation.CreateTransformation(
            IlvGeographicCoordinateSystem.KERNEL,
            IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager()));
        double ten = Math.toRadians(10);
        // The corner arguments are longitude and latitude in radians; the returned rectangle is in
        // projected metres.
        IlvRect r = IlvMapUtil.computeTransformedBounds(ct.getTransform(), 0, 0, ten, ten);
        assertEquals(0, r.x, 1e-3);
        assertEquals(1113194.908, r.width, 0.5);
        // Because y points down, the box's top edge at 10 N lies at -1111475.103, and the height
        // spans back to 0 at the equator.
        assertEquals(-1111475.103, r.y, 0.5);
        assertEquals(1111475.103, r.height, 0.5);
    }
}
