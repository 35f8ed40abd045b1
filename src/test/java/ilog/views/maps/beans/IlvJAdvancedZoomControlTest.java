/*
 * Holds the zoom control's knob at its top value, lets its timer zoom the view, then releases it.
 * The test reads the view scale on the event thread through invokeAndWait. It checks that the
 * scale grew by a whole number of 1.06 steps, that release resets the value and stops the timer,
 * and that the centre did not move. It also checks that one explicit step out divides the scale by
 * 1.06.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManagerView;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** Holding the zoom slider zooms the view; releasing it springs back to 0. */
public class IlvJAdvancedZoomControlTest {

    private static double zoom(IlvManagerView view) throws Exception {
        double[] z = new double[1];
        // The one-element array carries the value out of the lambda, which can only capture
        // effectively final locals.
        SwingUtilities.invokeAndWait(() -> z[0] = view.getTransformer().getx11());
        return z[0];
    }

    @Test
    public void holdingTheKnobZooms() throws Exception {
        IlvManagerView view = MapViews.view(IlvGeographicCoordinateSystem.WGS84, 6, 45, 0.01);
        IlvJAdvancedZoomControl control = new IlvJAdvancedZoomControl();
        control.setView(view);
        // Knob held at full zoom-in: every 40 ms the view zooms by 1.06 about its centre.
        SwingUtilities.invokeAndWait(() -> {
            control.setValueIsAdjusting(true);
            control.setValue(3);
        });
        // From 100 pixels per degree, two steps give 100 x 1.06 x 1.06 = 112.36, above the 112
        // threshold. The loop gives up after about 2 s.
        for (int i = 0; i < 100 && zoom(view) < 112; i++)
            Thread.sleep(20);
        // log(scale / 100) / log(1.06) counts the steps taken; a whole result shows that no
        // partial zoom was applied.
        double steps = Math.log(zoom(view) / 100) / Math.log(1.06);
        assertTrue(steps > 1.5);
        assertEquals(Math.round(steps), steps, 1e-6);
        SwingUtilities.invokeAndWait(() -> control.setValueIsAdjusting(false));
        assertEquals(0, control.getValue());
        assertFalse(control.getTimer().isRunning());
        // The view centre stayed in place.
        assertEquals(6, (100 - view.getTransformer().getx0()) / zoom(view), 1e-6);
        // Zooming out by one step undoes one step in.
        double before = zoom(view);
        control.zoomView(-3);
        assertEquals(before / 1.06, zoom(view), 1e-9 * before);
    }
}
