package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.maps.IlvAreaOfInterest;
import ilog.views.maps.IlvAreaOfInterestVector;
import ilog.views.maps.IlvAreasOfInterestProperty;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import java.awt.Image;
import org.junit.Test;

/**
 * The area-of-interest panel keeps the view's area and zooms back to it. The Store, Rename
 * and Remove buttons first ask the user through a JOptionPane dialog, which needs a window: the
 * area is stored here as Store does after its name question.
 */
public class IlvJAreaOfInterestPanelTest {

    @Test
    public void storesTheViewAreaAndGoesBackToIt() throws Exception {
        // 0.01 degree per pixel on a 200 x 200 view centred on 6 E, 45 N: 5..7 E, 44..46 N.
        IlvManagerView view = MapViews.view(IlvGeographicCoordinateSystem.WGS84, 6, 45, 0.01);
        IlvJAreaOfInterestPanel panel = new IlvJAreaOfInterestPanel(view, true, true, true);
        assertFalse(panel.getGoButton().isEnabled());

        IlvAreaOfInterest area = IlvJAreaOfInterestPanel.createLocationFromView(view, 64, false);
        IlvAreaOfInterestVector areas = IlvAreasOfInterestProperty.GetAreasOfInterest(view.getManager());
        areas.addElement(area);
        assertEquals("Area", panel.getList().getModel().getElementAt(0).toString());
        IlvRect r = area.getRectangle();
        assertEquals(Math.toRadians(5), r.x, 1e-6);
        assertEquals(Math.toRadians(44), r.y, 1e-6);
        assertEquals(Math.toRadians(2), r.width, 1e-6);
        assertEquals(Math.toRadians(2), r.height, 1e-6);
        Image preview = area.getImage();
        assertEquals(64, preview.getWidth(null));

        // The user zooms and pans away, selects the area and presses Go.
        view.zoom(new IlvPoint(20, 30), 3, 3, true);
        panel.getList().setSelectedIndex(0);
        assertTrue(panel.getGoButton().isEnabled());
        panel.getGoButton().doClick();
        IlvPoint centre = new IlvPoint(6, -45);
        view.getTransformer().apply(centre);
        assertEquals(100, centre.x, 0.5);
        assertEquals(100, centre.y, 0.5);
        assertEquals(100, view.getTransformer().getx11(), 0.01);

        // The list follows the manager: dropping its areas empties the list and disables Go.
        view.getManager().removeNamedProperty(IlvAreasOfInterestProperty.NAME);
        assertEquals(0, panel.getList().getModel().getSize());
        assertFalse(panel.getGoButton().isEnabled());
    }

    @Test
    public void panelWithoutViewHasAnEmptyList() {
        IlvJAreaOfInterestPanel panel = new IlvJAreaOfInterestPanel();
        panel.getRefreshButton().doClick();
        panel.getRaiseButton().doClick();
        assertEquals(0, panel.getList().getModel().getSize());
        assertFalse(panel.getGoButton().isEnabled());
    }
}
