/*
 * Tests the named properties a map manager carries: a coordinate system, display preferences, and
 * a vector of areas of interest. Static getters read each property from the manager; preferences
 * and areas are created on the first request, and the same instance is returned afterwards.
 * Named-property listeners on the manager see these changes. A shared helper writes a property to
 * an in-memory stream and reads it back, so each property's saved form is checked. Further tests
 * cover a projection-only property that stands for a projected system, preferences read without a
 * formatter, and locale-dependent number grouping.
 */
package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvRect;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * A coordinate system, display preferences and areas of interest attached to a manager,
 * read back, and saved.
 */
public class IlvManagerPropertiesTest {

    /** Writes p to a stream and reads it back. */
    static IlvNamedProperty roundTrip(IlvNamedProperty p) throws Exception {
        // The property is read from a new input stream over the bytes just written, under the same
        // key used for the write.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        out.write("property", p);
        out.flush();
        return (IlvNamedProperty)new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("property");
    }

    @Test
    public void attachesAndReadsBack() throws Exception {
        IlvManager manager = new IlvManager();
        List<NamedPropertyEvent> events = new ArrayList<NamedPropertyEvent>();
        // Every named-property event on the manager is collected, so the test can count the events
        // and check their types by position.
        manager.addNamedPropertyListener(events::add);
        // Before any property is set, the getter returns null rather than a default system.
        assertEquals(null, IlvCoordinateSystemProperty.GetCoordinateSystem(manager));

        IlvCoordinateSystem cs = new IlvProjectedCoordinateSystem("Mercator",
                                                                  new IlvMercatorProjection());
        manager.setNamedProperty(new IlvCoordinateSystemProperty(cs));
        assertEquals(cs, IlvCoordinateSystemProperty.GetCoordinateSystem(manager));
        // The event at index 0 is the coordinate system's, because no other property had been set
        // before it.
        assertEquals(NamedPropertyEvent.PROPERTY_ADDED, events.get(0).getType());

        // Preferences and areas are created on first demand, then the same ones are returned.
        IlvDisplayPreferences prefs = IlvDisplayPreferencesProperty.GetDisplayPreferences(manager);
        prefs.setDistanceUnit(IlvLinearUnit.KILOMETER, true);
        assertSame(prefs, IlvDisplayPreferencesProperty.GetDisplayPreferences(manager));
        IlvAreaOfInterestVector areas = IlvAreasOfInterestProperty.GetAreasOfInterest(manager);
        areas.addElement(new IlvAreaOfInterest("Paris", new IlvRect(0.04f, 0.84f, 0.01f, 0.01f),
                                               0, null));
        // Because the same vector comes back, the area added to it is the one the manager holds
        // and the one that is saved below.
        assertSame(areas, IlvAreasOfInterestProperty.GetAreasOfInterest(manager));
        // Three events have been seen by this point: the coordinate system added above, and two
        // more from the preference and area steps.
        assertEquals(3, events.size());

        // Each property is saved and read back.
        IlvCoordinateSystemProperty csp = (IlvCoordinateSystemProperty)roundTrip(
            manager.getNamedProperty(IlvCoordinateSystemProperty.NAME));
        // After the round trip, the coordinate system must equal the original one.
        assertEquals(cs, csp.getCoordinateSystem());
        IlvDisplayPreferencesProperty dpp = (IlvDisplayPreferencesProperty)roundTrip(
            manager.getNamedProperty(IlvDisplayPreferencesProperty.NAME));
        assertEquals(IlvLinearUnit.KILOMETER, dpp.getDisplayPreferences().getDistanceUnit());
        assertEquals(prefs, dpp.getDisplayPreferences());
        IlvAreasOfInterestProperty ap = (IlvAreasOfInterestProperty)roundTrip(
            manager.getNamedProperty(IlvAreasOfInterestProperty.NAME));
        IlvAreaOfInterest paris = (IlvAreaOfInterest)ap.getAreasOfInterest().get(0);
        assertEquals("Paris", paris.getName());
        // A delta of 0 requires the saved float 0.84f to come back unchanged.
        assertEquals(0.84f, paris.getRectangle().y, 0);

        // Removing the coordinate system leaves the manager without one.
        manager.removeNamedProperty(IlvCoordinateSystemProperty.NAME);
        // The fourth event, which follows the three counted earlier, is the removal.
        assertEquals(NamedPropertyEvent.PROPERTY_REMOVED, events.get(3).getType());
        assertEquals(null, IlvCoordinateSystemProperty.GetCoordinateSystem(manager));
    }

    @Test
    public void projectionPropertyGivesAProjectedSystem() throws Exception {
        // Older maps hold only a projection: the manager is then in that projected system.
        IlvManager manager = new IlvManager();
        IlvMercatorProjection mercator = new IlvMercatorProjection();
        // The projection property is saved and read back before it is attached, so the saved form
        // alone must carry the projection.
        manager.setNamedProperty(roundTrip(new IlvProjectionProperty(mercator)));
        IlvCoordinateSystem cs = IlvCoordinateSystemProperty.GetCoordinateSystem(manager);
        assertTrue(cs instanceof IlvProjectedCoordinateSystem);
        assertEquals(mercator, ((IlvProjectedCoordinateSystem)cs).getProjection());
        // The result is a projected system built around the projection, not the kernel geographic
        // system.
        assertNotSame(IlvGeographicCoordinateSystem.KERNEL, cs);
    }

    @Test
    public void preferencesWithoutFormatterStillFormat() throws Exception {
        // Preferences saved with a distance unit and no coordinate formatter: the unit is kept
        // and coordinates are formatted in degrees, minutes and seconds.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        out.write("distanceUnit", IlvLinearUnit.KILOMETER);
        out.flush();
        // Builds by hand a saved preferences object whose only field is the distance unit: the
        // unit's own written text is wrapped in a block named p and typed with the preferences
        // class name.
        String saved = "p @" + IlvDisplayPreferences.class.getName() + " {\n" + bytes + "}\n";
        IlvDisplayPreferences read = (IlvDisplayPreferences)new IlvInputStream(
            new ByteArrayInputStream(saved.getBytes("UTF-8"))).readPersistentObject("p");
        assertEquals(IlvLinearUnit.KILOMETER, read.getDistanceUnit());
        // The expected text comes from a fresh DMS formatter for 45 degrees rather than from a
        // literal, so the check follows whatever that formatter prints.
        assertEquals(new IlvDMSCoordinateFormatter().getAngleString(Math.PI / 4),
                     read.formatAngle(Math.PI / 4));
    }

    @Test
    public void preferencesFormatWithTheLocaleGrouping() {
        Locale locale = Locale.getDefault();
        // The German locale groups thousands with '.', so 12345 prints as 12.345. The previous
        // default is restored in finally so that other tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            IlvDisplayPreferences prefs = new IlvDisplayPreferences();
            // Both distance and altitude come out in metres with default preferences, as the m
            // suffix shows.
            assertEquals("12.345 m", prefs.formatDistance(12345));
            assertEquals("12.345 m", prefs.formatAltitude(12345));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
