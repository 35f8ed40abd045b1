/*
 * Attaches the AWT and Swing compasses to a view of a UTM zone 31 map and checks the two angles
 * they read from the view. The cartographic north follows only the view's rotation. The geographic
 * north adds the grid convergence at the point under the view. The test then turns the view and
 * checks that both compasses follow. Finally it paints the Swing compass into an image and samples
 * two pixels of the drawn rose.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.maps.projection.IlvUniversalTransverseMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** The compasses point to the map's north and the true north as the view turns. */
public class IlvCompassTest {

    @Test
    public void needlesFollowTheViewRotation() throws Exception {
        // UTM zone 31 (central meridian 3 E) at 6 E 45 N: the grid convergence is
        // atan(tan(3 deg) sin(45 deg)) = 2.1217 deg, true north lying west (counter-clockwise) of
        // the grid north.
        IlvManagerView view = MapViews.view(new IlvProjectedCoordinateSystem("UTM 31",
            new IlvUniversalTransverseMercatorProjection(31)), 6, 45, 100);
        double gamma = Math.toRadians(2.1217);
        IlvCompass awt = new IlvCompass();
        IlvJCompass swing = new IlvJCompass();
        awt.setView(view);
        swing.setView(view);
        assertEquals(0, swing.getCartographicNorth(), 1e-6);
        // Before any rotation, map north is straight up (0) and true north differs by the
        // convergence alone. The 2e-4 tolerance covers the four-decimal rounding of 2.1217.
        assertEquals(gamma, swing.getGeographicNorth(), 2e-4);
        // Turn the view 30 degrees counter-clockwise about its centre.
        IlvTransformer r = new IlvTransformer();
        r.rotate(100, 100, -30);
        view.addTransformer(r);
        // Both compasses read the same turned view. Each gives pi/6 for map north and pi/6 plus
        // the convergence for true north, so angles grow in the direction the view turned.
        assertEquals(Math.PI / 6, awt.getCartographicNorth(), 1e-6);
        assertEquals(Math.PI / 6 + gamma, awt.getGeographicNorth(), 2e-4);
        assertEquals(Math.PI / 6, swing.getCartographicNorth(), 1e-6);
        assertEquals(Math.PI / 6 + gamma, swing.getGeographicNorth(), 2e-4);
        // Painted: the white south arm of the rose now points 30 degrees from the bottom,
        // to (30 + 20 sin 30, 30 + 20 cos 30); straight below the centre is the grey dial.
        swing.setSize(61, 61);
        BufferedImage image = new BufferedImage(61, 61, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        swing.paint(g);
        g.dispose();
        // In a 61 x 61 component the rose is centred on (30, 30). Since 20 sin 30 = 10 and 20 cos
        // 30 = 17.3, the arm tip falls on pixel (40, 47). Pixel (30, 52) lies 22 px straight below
        // the centre, clear of the turned arm.
        assertEquals(Color.white.getRGB(), image.getRGB(40, 47));
        assertEquals(Color.lightGray.getRGB(), image.getRGB(30, 52));
    }
}
