/*
 * Checks that choices made in the display-preferences editor panel reach the manager through a
 * change listener, and that loading preferences back into the panel updates its formatter list.
 * The panel starts from the manager's current preferences. Each selection or click fires a change
 * event, and the listener stores the event's new preferences as the manager's named property, so
 * reading them back from the manager shows every edit.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvGeodesicCoordinateFormatter;
import ilog.views.maps.IlvUTMCoordinateFormatter;

import javax.swing.JComboBox;

import org.junit.Test;

/**
 * The display-preferences editor panel changes the manager's display preferences.
 */
public class IlvJDisplayPreferencesEditorPanelTest
{
    @Test
    public void userChoicesReachTheManager()
    {
        IlvManager manager = new IlvManager();
        IlvJDisplayPreferencesEditorPanel panel = new IlvJDisplayPreferencesEditorPanel();
        panel.setDisplayPreferences(IlvDisplayPreferencesProperty.GetDisplayPreferences(manager));
        // as an application does: each change goes to the manager
        panel.addDisplayPreferencesChangeListener(e -> manager.setNamedProperty(
            new IlvDisplayPreferencesProperty((IlvDisplayPreferences) e.getNewValue())));

        panel.getDistanceUnitList().setSelectedItem(IlvLinearUnit.KILOMETER);
        panel.getAltitudeUnitList().setSelectedItem(IlvLinearUnit.KILOMETER);
        JComboBox formatters = panel.getCoordinateFormatterList();
        formatters.setSelectedItem("UTM");
        // The check box only toggles, so its current value is read first and the manager must end
        // with the opposite value.
        boolean geodetic = panel.isUsingGeodeticComputation();
        panel.getUsingGeodeticComputationCheckBox().doClick();

        IlvDisplayPreferences prefs = IlvDisplayPreferencesProperty.GetDisplayPreferences(manager);
        assertEquals(IlvLinearUnit.KILOMETER, prefs.getDistanceUnit());
        assertEquals(IlvLinearUnit.KILOMETER, prefs.getAltitudeUnit());
        assertEquals(!geodetic, prefs.isUsingGeodeticComputation());
        assertTrue(prefs.getCoordinateFormatter() instanceof IlvUTMCoordinateFormatter);
        // 1 km shown in the chosen unit
        assertTrue(prefs.formatDistance(1000), prefs.formatDistance(1000).startsWith("1"));

        // restoring preferences shows their formatter, the first of the list included
        prefs.setCoordinateFormatter(new IlvGeodesicCoordinateFormatter());
        // The combo box fetched before the edits is the one checked here, so the panel must update
        // its existing list when given new preferences.
        panel.setDisplayPreferences(prefs);
        assertEquals("Geodesic", formatters.getSelectedItem());
    }
}
