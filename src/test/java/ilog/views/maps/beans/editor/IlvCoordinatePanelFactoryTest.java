/*
 * Tests the coordinate input panels built by IlvCoordinatePanelFactory. For each formatter a point
 * panel is given a latitude and longitude in radians; its text fields are read in component order,
 * then retyped and committed with Enter, and the point must come back unchanged, while a bad text
 * marks the panel invalid. The pick test puts a manager view under a known transformer and clicks
 * the panels' buttons to install a picking interactor. It then sends synthetic mouse events whose
 * screen positions map to chosen longitudes and latitudes.
 */
package ilog.views.maps.beans.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinateFormatter;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvDMSCoordinateFormatter;
import ilog.views.maps.IlvDecimalCoordinateFormatter;
import ilog.views.maps.IlvGeocentricCoordinateFormater;
import ilog.views.maps.IlvGeodesicCoordinateFormatter;
import ilog.views.maps.IlvUTMCoordinateFormatter;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The coordinate panels read and show a coordinate in each format, and a pick on the map
 * fills them.
 */
public class IlvCoordinatePanelFactoryTest
{
    /**
     * Radians per degree: the panels take and return radians, while the rows are written in
     * degrees.
     */
    private static final double DEG = Math.PI / 180;

    @Test
    public void panelsShowAndReadEachFormat()
    {
        // formatter, lat, lon (degrees), texts shown
        Object[][] rows = {
            { new IlvDecimalCoordinateFormatter(), 48.5, -2.25, new String[] { "48.50000", "-2.25000" } },
            { new IlvDMSCoordinateFormatter(), 48.5, -2.25,
              new String[] { "N48\u00b030'00.00\"", "W002\u00b015'00.00\"" } },
            { new IlvGeodesicCoordinateFormatter(), 48.5, -2.25, null },
            // WGS84 equator: X = semi-major axis 6378137 m
            { new IlvGeocentricCoordinateFormater(), 0.0, 90.0, new String[] { "0", "6378137", "0" } },
            // central meridian of zone 31 on the equator: false easting 500000 m, northing 0
            { new IlvUTMCoordinateFormatter(), 0.0, 3.0, new String[] { "31", "N", "500000", "0" } },
        };
        // For each row, the test builds a panel with no view, shows the point, checks the texts
        // and then types them back.
        for (Object[] row : rows) {
            IlvCoordinatePanelFactory.CoordPointInputPanel panel =
                IlvCoordinatePanelFactory.createCoordPointInputPanel(null, (IlvCoordinateFormatter) row[0]);
            double lat = (Double) row[1] * DEG, lon = (Double) row[2] * DEG;
            panel.setLatLon(lat, lon);
            // Text fields come in depth-first component order, which is the order of the expected
            // texts.
            List<JTextField> fields = fields(panel, new ArrayList<JTextField>());
            String[] shown = new String[fields.size()];
            for (int i = 0; i < shown.length; i++)
                shown[i] = fields.get(i).getText();
            // The geodesic row has no expected texts; only its round trip is checked.
            if (row[3] != null)
                assertEquals(java.util.Arrays.asList((String[]) row[3]), java.util.Arrays.asList(shown));
            // the user retypes the shown texts and presses Enter
            panel.resetLatLon();
            for (int i = 0; i < shown.length; i++)
                fields.get(i).setText(shown[i]);
            // Enter on the first field reads every field of the panel, since longitude lives in a
            // later field.
            fields.get(0).postActionEvent();
            assertEquals(lat, panel.getLat(), 1e-6);
            assertEquals(lon, panel.getLon(), 1e-6);
            // a bad text is marked and the point is kept
            fields.get(fields.size() - 1).setText("x1");
            fields.get(fields.size() - 1).postActionEvent();
            assertTrue(panel.isInvalid());
            assertEquals(lat, panel.getLat(), 1e-6);
        }
    }

    @Test
    public void aClampedLatitudeIsShownAsStored()
    {
        IlvCoordinatePanelFactory.CoordPointInputPanel panel =
            IlvCoordinatePanelFactory.createCoordPointInputPanel(null, new IlvDecimalCoordinateFormatter());
        // 100 degrees is past the pole, so the latitude is clamped to pi/2 and the field shows 90
        // with five decimals.
        panel.setLatLon(100 * DEG, 0);
        assertEquals(Math.PI / 2, panel.getLat(), 1e-12);
        assertEquals("90.00000", fields(panel, new ArrayList<JTextField>()).get(0).getText());
    }

    /** A view showing the kernel geographic system (radians, y up) at 100 pixels a radian. */
    private static IlvManagerView view()
    {
        IlvManagerView view = new IlvManagerView();
        view.getManager().setNamedProperty(
            new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.KERNEL));
        // Screen x = 100 * x + 200 and screen y = 100 * y + 200, so manager x = (sx - 200) / 100;
        // with y up, the latitude is minus manager y.
        view.setTransformer(new IlvTransformer(100, 0, 0, 100, 200, 200));
        return view;
    }

    private static void mouse(IlvManagerView view, int id, int x, int y)
    {
        // dispatchEvent delivers the event at once to the view's listeners, so the interactor has
        // acted by the time the call returns.
        view.dispatchEvent(new MouseEvent(view, id, 0L, InputEvent.BUTTON1_MASK, x, y, 1, false,
                                          MouseEvent.BUTTON1));
    }

    @Test
    public void pickFillsThePanels()
    {
        IlvManagerView view = view();
        IlvCoordinatePanelFactory.CoordPointInputPanel point =
            IlvCoordinatePanelFactory.createCoordPointInputPanel(view, new IlvDecimalCoordinateFormatter());
        // A one-element array serves as a counter the listener lambda can change.
        int[] events = new int[1];
        point.addPropertyChangeListener(e -> events[0]++);
        // The panel's button installs a picking interactor on the view; after one click the
        // interactor removes itself, as the null interactor checked below shows.
        button(point).doClick();
        // screen (250, 150) is manager (0.5, -0.5): lon 0.5, lat 0.5 radians
        mouse(view, MouseEvent.MOUSE_CLICKED, 250, 150);
        assertEquals(0.5, point.getLat(), 1e-6);
        assertEquals(0.5, point.getLon(), 1e-6);
        // 0.5 rad is 28.6478897... degrees, shown with five decimals as "28.64789" in the default
        // locale.
        assertEquals(String.format("%.5f", 0.5 / DEG), fields(point, new ArrayList<JTextField>()).get(0).getText());
        assertTrue(events[0] > 0);
        assertEquals(null, view.getInteractor());

        IlvCoordinatePanelFactory.CoordRectangleInputPanel area =
            IlvCoordinatePanelFactory.createCoordRectangleInputPanel(view, new IlvDMSCoordinateFormatter());
        area.getComponents();
        JButton areaButton = null;
        // The last button placed directly in the rectangle panel starts the area pick.
        for (Component c : area.getComponents())
            if (c instanceof JButton)
                areaButton = (JButton) c;
        areaButton.doClick();
        // dragged from screen (300, 100) to (150, 250): lon -0.5..1, lat -0.5..1
        mouse(view, MouseEvent.MOUSE_PRESSED, 300, 100);
        mouse(view, MouseEvent.MOUSE_DRAGGED, 150, 250);
        mouse(view, MouseEvent.MOUSE_RELEASED, 150, 250);
        // The drag ran from the north-east corner, manager (1, -1), to the south-west one, manager
        // (-0.5, 0.5), yet minimum and maximum come out sorted.
        assertEquals(-0.5, area.getLatMin(), 1e-6);
        assertEquals(1, area.getLatMax(), 1e-6);
        assertEquals(-0.5, area.getLonMin(), 1e-6);
        assertEquals(1, area.getLonMax(), 1e-6);
        assertEquals(null, view.getInteractor());

        // compass layout: top-right lat, bottom-left lon, top-right lon, bottom-left lat
        List<JTextField> f = fields(area, new ArrayList<JTextField>());
        // Keeps the bottom-left latitude text so it can be restored after it is spoiled.
        String lat = f.get(3).getText();
        f.get(3).setText("bad");
        f.get(3).postActionEvent();
        // Enter on another field still leaves the panel invalid while the bad text stays.
        f.get(1).postActionEvent();
        assertTrue(area.isInvalid());
        f.get(3).setText(lat);
        f.get(3).postActionEvent();
        // Restoring the text clears the invalid mark.
        assertFalse(area.isInvalid());
    }

    /**
     * Depth-first search for the first button; returns null when there is none.
     */
    private static JButton button(Container c)
    {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton)
                return (JButton) child;
            if (child instanceof Container) {
                JButton b = button((Container) child);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    private static List<JTextField> fields(Container c, List<JTextField> out)
    {
        // JTextField is itself a Container, so the else keeps the search from looking inside a
        // field.
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField)
                out.add((JTextField) child);
            else if (child instanceof Container)
                fields((Container) child, out);
        }
        return out;
    }
}
