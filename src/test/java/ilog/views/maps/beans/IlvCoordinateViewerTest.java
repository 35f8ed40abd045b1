/*
 * Drives the AWT, Swing and mouse coordinate viewers from one view by dispatching a synthetic
 * mouse move and reading back their text. The first pass uses DMS mode and the manager's defaults.
 * The test then installs an altitude provider and display preferences as named properties on the
 * manager. Without another move, the mouse viewer's HTML table must switch to decimal degrees and
 * add the altitude cell.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvAltitudeProvider;
import ilog.views.maps.IlvAltitudeProviderProperty;
import ilog.views.maps.IlvDecimalCoordinateFormatter;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import java.awt.event.MouseEvent;
import java.util.Locale;
import org.junit.Test;

/** The viewers show the longitude and latitude under the mouse, and the altitude. */
public class IlvCoordinateViewerTest {

    private static void move(IlvManagerView view, int x, int y) {
        // Dispatching through the view delivers the move to its listeners as a real pointer would;
        // the other arguments mean no time, no modifiers, no clicks and no popup.
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
    }

    @Test
    public void showsThePlaceUnderTheMouse() throws Exception {
        // Sets the JVM-wide default so that grouping and decimal marks match the expected strings;
        // the setting stays in effect for any later test in the same JVM.
        Locale.setDefault(Locale.US);
        // WGS 84 degrees, 0.01 degree per pixel: pixel (150, 50) is 6.5 E 45.5 N.
        IlvManagerView view = MapViews.view(IlvGeographicCoordinateSystem.WGS84, 6, 45, 0.01);
        IlvCoordinateViewer awt = new IlvCoordinateViewer();
        IlvJCoordinateViewer swing = new IlvJCoordinateViewer();
        IlvJMouseCoordinateViewer mouse = new IlvJMouseCoordinateViewer();
        awt.setMode(IlvCoordinateViewer.DMS_MODE);
        swing.setMode(IlvJCoordinateViewer.DMS_MODE);
        awt.setView(view);
        swing.setView(view);
        mouse.setView(view);
        move(view, 150, 50);
        // The AWT viewer keeps longitude and latitude in two separate buffers, while the Swing
        // viewer joins them with a space in a single text.
        assertEquals("Longitude 6D30'E", awt.eastingBuffer.toString());
        assertEquals("Latitude 45D30'N", awt.northingBuffer.toString());
        assertEquals("Longitude 6D30'E Latitude 45D30'N", swing.getText());
        // With no display preferences the manager's default DMS formatter is used.
        assertTrue(mouse.getText().contains("<TD>N45\u00b030'00.00\"</TD><TD>E006\u00b030'00.00\"</TD>"));
        view.getManager().setNamedProperty(new IlvAltitudeProviderProperty(new Flat()));
        IlvDisplayPreferences prefs = new IlvDisplayPreferences(IlvLinearUnit.METER, IlvLinearUnit.METER);
        prefs.setCoordinateFormatter(new IlvDecimalCoordinateFormatter());
        view.getManager().setNamedProperty(new IlvDisplayPreferencesProperty(prefs));
        // Latitude now comes before longitude, with five decimals from the decimal formatter. 45.5
        // N lies north of 45 N, so Flat gives 1250, which the metre preferences print as 1,250 m.
        assertEquals(cells("45.50000", "6.50000", "1,250 m"), mouse.getText());
    }

    /**
     * Builds the exact HTML the mouse viewer produces, including the doubled space before WIDTH,
     * because the comparison is character for character.
     */
    private static String cells(String a, String b, String c) {
        return "<HTML><TABLE  WIDTH=100% ><TR><TD>" + a + "</TD><TD>" + b + "</TD><TD>" + c
            + "</TD></TR></TABLE></HTML>";
    }

    /** Ground at 1250 m everywhere north of 45 N, at sea level elsewhere. */
    static final class Flat implements IlvAltitudeProvider {
        public double getAltitude(IlvManager m, double lon, double lat, double precision) {
            // Latitude arrives in radians, so the 45 degree boundary is converted; precision is
            // ignored.
            return lat > Math.toRadians(45) ? 1250 : 0;
        }
        /**
         * Flat holds no state, so returning itself serves as the copy, and write stores nothing.
         */
        public IlvAltitudeProvider copy() { return this; }
        public void write(IlvOutputStream out) {}
    }
}
