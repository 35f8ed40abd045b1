/*
 * Checks the map tool bar bound to a 2 x 2 degree test view. Each interactor button, clicked in
 * turn, must install an interactor of the expected class on the view. The zoom in, zoom out and
 * fit buttons must change the view's transformer by the expected amounts. The bar is taken to hold
 * exactly these nine buttons in this order.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManagerView;
import ilog.views.interactor.IlvMagnifyInteractor;
import ilog.views.interactor.IlvPanInteractor;
import ilog.views.interactor.IlvSelectInteractor;
import ilog.views.maps.interactor.IlvContinuousZoomInteractor;
import ilog.views.maps.interactor.IlvManagerViewRotateInteractor;
import ilog.views.maps.interactor.IlvMapZoomInteractor;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import javax.swing.AbstractButton;
import org.junit.Test;

/** The map tool bar's buttons set the view's interactor or zoom it. */
public class IlvJMapsManagerViewControlBarTest {

    @Test
    public void buttonsActOnTheView() throws Exception {
        IlvManagerView view = MapViews.view(IlvGeographicCoordinateSystem.WGS84, 6, 45, 0.01);
        IlvJMapsManagerViewControlBar bar = new IlvJMapsManagerViewControlBar();
        bar.setView(view);
        // select, pan, zoom in, zoom out, continuous zoom (inserted at 4), zoom box, fit,
        // rotate, magnify
        Class<?>[] interactors = {IlvSelectInteractor.class, IlvPanInteractor.class, null, null,
            IlvContinuousZoomInteractor.class, IlvMapZoomInteractor.class, null,
            IlvManagerViewRotateInteractor.class, IlvMagnifyInteractor.class};
        assertEquals(interactors.length, bar.getComponentCount());
        for (int i = 0; i < interactors.length; i++) {
            // A null entry marks a button that changes the transformer instead of setting an
            // interactor, so the loop skips it.
            if (interactors[i] != null) {
                ((AbstractButton)bar.getComponent(i)).doClick();
                assertTrue(interactors[i].isInstance(view.getInteractor()));
            }
        }
        // Zoom in, zoom out twice (about the centre), then fit the 2 x 2 degree map to 200 px.
        ((AbstractButton)bar.getComponent(2)).doClick();
        // The view starts at 100 pixels per degree (0.01 degree per pixel), and zooming in doubles
        // that.
        assertEquals(200, view.getTransformer().getx11(), 1e-9);
        ((AbstractButton)bar.getComponent(3)).doClick();
        ((AbstractButton)bar.getComponent(3)).doClick();
        assertEquals(50, view.getTransformer().getx11(), 1e-9);
        // The centre pixel 100 still maps to 6 E after the zooms: x0 = 100 - 6 * 50 = -200.
        assertEquals(6, (100 - view.getTransformer().getx0()) / 50, 1e-6);
        ((AbstractButton)bar.getComponent(6)).doClick();
        assertEquals(100, view.getTransformer().getx11(), 1e-6);
        // Fitting the 2 degree wide map into 200 pixels gives 100 pixels per degree, with 5 E on
        // pixel 0: x0 = -5 * 100.
        assertEquals(-500, view.getTransformer().getx0(), 1e-3);
    }
}
