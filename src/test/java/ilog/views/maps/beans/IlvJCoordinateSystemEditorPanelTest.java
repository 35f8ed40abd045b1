/*
 * Drives IlvJCoordinateSystemEditorPanel the way a user would: picking a projection in its list, a
 * datum in its combo box, and typing parameter values into its property table, then reading the
 * resulting system. Projected results are checked by transforming a point from the system's own
 * geographic system and comparing the result with reference metres. One case records the order of
 * change events. Other cases cover a refused typed value, a system set on the panel and read back,
 * and a spherical projection that forces the ellipsoid and datum choices.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.*;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvHorizontalDatumCollection;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.projection.IlvRobinsonProjection;
import ilog.views.maps.projection.IlvUniversalTransverseMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.Test;

public class IlvJCoordinateSystemEditorPanelTest {

    /**
     * Returns the first JTable found depth first anywhere inside the panel, which is taken to be
     * the parameter sheet.
     */
    private static JTable findTable(Container c) {
        for (Component k : c.getComponents()) {
            JTable t = k instanceof JTable ? (JTable) k
                : k instanceof Container ? findTable((Container) k) : null;
            if (t != null)
                return t;
        }
        return null;
    }

    /**
     * Items are matched on their name field, not on their display text. A missing name leaves the
     * selection unchanged.
     */
    private static void selectDatum(IlvJCoordinateSystemEditorPanel panel, String name) {
        JComboBox list = panel.getDatumList();
        for (int i = 0; i < list.getItemCount(); i++)
            if (((IlvJCoordinateSystemEditorPanel.InternationalDatum) list.getItemAt(i)).name.equals(name))
                list.setSelectedIndex(i);
    }

    /** Projects (lon, lat) in degrees from the system's own geographic system. */
    private static IlvCoordinate project(IlvCoordinateSystem cs, double lon, double lat) throws Exception {
        // The cast requires a projected system. The transformation starts from that system's own
        // geographic system, so the point is read on the same datum the projection uses.
        IlvProjectedCoordinateSystem pcs = (IlvProjectedCoordinateSystem) cs;
        return IlvCoordinateTransformation.CreateTransformation(pcs.getGeographicCoordinateSystem(), pcs)
            .transform(new IlvCoordinate(Math.toRadians(lon), Math.toRadians(lat)), null);
    }

    /**
     * The user picks Mercator and the NAD 27 datum, and types the central meridian in the sheet.
     * Snyder, Map Projections (1987), p. 267: Clarke 1866, lambda0 = 180 W, (35 N, 75 W) gives
     * x = 11,688,673.7 m, y = 4,139,145.6 m.
     */
    @Test
    public void userBuildsProjectedSystem() throws Exception {
        IlvJCoordinateSystemEditorPanel panel = new IlvJCoordinateSystemEditorPanel();
        List<String> events = new ArrayList<String>();
        // Each change fires one event named by its property, and the events are collected in order
        // for the check below.
        panel.addCoordinateSystemChangeListener(e -> events.add(e.getPropertyName()));
        panel.getProjectionList().setSelectedItem("Mercator");
        selectDatum(panel, "NAD27");
        JTable table = findTable(panel);
        // The sheet has parameter names in column 0 and values in column 1. -pi radians is 180 W.
        for (int row = 0; row < table.getRowCount(); row++)
            if ("Central meridian".equals(table.getValueAt(row, 0)))
                table.setValueAt(-Math.PI, row, 1);

        IlvCoordinateSystem cs = panel.getCoordinateSystem();
        assertTrue(((IlvProjectedCoordinateSystem) cs).getProjection() instanceof IlvMercatorProjection);
        // Mercator x is the semi-major axis times the longitude difference: 75 W lies 105 degrees
        // east of 180 W, and 6378206.4 m x 1.8326 rad = 11,688,673.7 m.
        IlvCoordinate c = project(cs, -75, 35);
        assertEquals(11688673.7, c.x, 0.5);
        assertEquals(4139145.6, c.y, 0.5);
        // Choosing Mercator, then NAD27, then editing one cell must give exactly these three
        // events, in this order.
        assertEquals(List.of(IlvJCoordinateSystemEditorPanel.PROJECTION_CHANGED,
                             IlvJCoordinateSystemEditorPanel.DATUM_CHANGED,
                             IlvJCoordinateSystemEditorPanel.PROJECTION_PROPERTY_CHANGED), events);
    }

    /** A false easting typed in the sheet is set as a number; a text it refuses changes nothing. */
    @Test
    public void userTypesFalseEasting() {
        IlvJCoordinateSystemEditorPanel panel = new IlvJCoordinateSystemEditorPanel();
        panel.getProjectionList().setSelectedItem("Mercator");
        JTable table = findTable(panel);
        for (int row = 0; row < table.getRowCount(); row++)
            if ("False easting".equals(table.getValueAt(row, 0))) {
                // The value is typed as text. 500000 is parsed into the false easting, and the
                // following non-numeric text is refused, so the number stays.
                table.setValueAt("500000", row, 1);
                table.setValueAt("east", row, 1);
            }
        // The zero tolerance requires exactly the parsed 500000.
        assertEquals(500000, ((IlvProjectedCoordinateSystem) panel.getCoordinateSystem())
                     .getProjection().getFalseEasting(), 0);
    }

    /**
     * The GeoTIFF reader's use: a system set on the panel comes back unchanged. Snyder p. 269:
     * Clarke 1866, k0 = 0.9996, lambda0 = 75 W, (40.5 N, 73.5 W) gives x = 127,106.5 m,
     * y = 4,484,124.4 m; UTM zone 18 adds a 500 km false easting.
     */
    @Test
    public void systemSetOnPanelComesBack() throws Exception {
        IlvUniversalTransverseMercatorProjection utm = new IlvUniversalTransverseMercatorProjection(18);
        utm.setDatum(IlvHorizontalDatumCollection.GetKernelCollection().getDatum("NAD27"));
        // The ellipsoid is taken from the datum, so the projection and the datum agree before the
        // panel sees them.
        utm.setEllipsoid(utm.getDatum().getEllipsoid());
        IlvJCoordinateSystemEditorPanel panel = new IlvJCoordinateSystemEditorPanel();
        panel.setCoordinateSystem(new IlvProjectedCoordinateSystem("USER_DEFINED", utm));

        IlvCoordinateSystem cs = panel.getCoordinateSystem();
        // The given name and the NAD27 datum must survive the round trip through the panel.
        assertEquals("USER_DEFINED", cs.getName());
        assertEquals("NAD27", ((IlvProjectedCoordinateSystem) cs).getGeographicCoordinateSystem().getDatum().getName());
        IlvCoordinate c = project(cs, -73.5, 40.5);
        // Zone 18's central meridian is 75 W, so the reference 127,106.5 m plus the 500,000 m
        // false easting gives 627,106.5 m. The northing has no offset in the northern hemisphere.
        assertEquals(627106.5, c.x, 0.5);
        assertEquals(4484124.4, c.y, 0.5);
    }

    /** A projection without ellipsoid support resets to the sphere and the None datum, both locked. */
    @Test
    public void sphericalProjectionLocksDatumAndEllipsoid() {
        IlvJCoordinateSystemEditorPanel panel = new IlvJCoordinateSystemEditorPanel();
        // NAD27 is chosen first so the later projection change has a datum to reset.
        selectDatum(panel, "NAD27");
        panel.getProjectionList().setSelectedItem("Robinson");

        // Robinson must force the sphere ellipsoid and index 0 in both lists, and disable both
        // lists.
        assertSame(IlvEllipsoid.SPHERE, panel.getEllipsoid());
        assertEquals(0, panel.getEllipsoidList().getSelectedIndex());
        assertEquals(0, panel.getDatumList().getSelectedIndex());
        assertFalse(panel.getDatumList().isEnabled());
        assertFalse(panel.getEllipsoidList().isEnabled());
        assertTrue(((IlvProjectedCoordinateSystem) panel.getCoordinateSystem()).getProjection()
                   instanceof IlvRobinsonProjection);
    }
}
