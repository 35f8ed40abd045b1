package ilog.views.maps.measures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.label.IlvMapDefaultLabeler;
import ilog.views.maps.label.IlvMapLabelFactory;
import ilog.views.maps.label.IlvMapLabelerProperty;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * A distance measured on the map with the mouse.
 */
public class IlvMakeMeasureInteractorTest {

    // Flinders Peak 37°57'03.72030"S 144°25'29.52440"E to Buninyong 37°39'10.15610"S
    // 143°55'35.38390"E: 54972.271 m, forward azimuth 306°52'05.37" (Vincenty's worked example,
    // Geoscience Australia, GRS80 ellipsoid, same as WGS84 to the millimetre here).
    private static final double DISTANCE = 54972.271;
    private IlvManagerView view;
    private IlvCoordinate flinders, buninyong;

    /** A view of a Mercator map on WGS84, one pixel a meter, Flinders Peak at pixel (70000, 10). */
    @Before
    public void makeView() throws Exception {
        view = new IlvManagerView();
        IlvMercatorProjection mercator = new IlvMercatorProjection();
        mercator.setEllipsoid(IlvEllipsoid.WGS84);
        mercator.setCentralMeridian(Math.toRadians(144));
        view.getManager().setNamedProperty(new IlvCoordinateSystemProperty(
            new IlvProjectedCoordinateSystem("Mercator", mercator)));
        IlvCoordinateTransformation ct = IlvCoordinateTransformation.CreateTransformation(
            IlvGeographicCoordinateSystem.KERNEL,
            IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager()));
        flinders = ct.transform(new IlvCoordinate(Math.toRadians(144 + 25 / 60.0 + 29.52440 / 3600),
            -Math.toRadians(37 + 57 / 60.0 + 3.72030 / 3600)), null);
        buninyong = ct.transform(new IlvCoordinate(Math.toRadians(143 + 55 / 60.0 + 35.38390 / 3600),
            -Math.toRadians(37 + 39 / 60.0 + 10.15610 / 3600)), null);
        // Manager y points down.
        view.setTransformer(new IlvTransformer(1, 0, 0, 1, 70000 - flinders.x, 10 + flinders.y));
        view.setInteractor(new IlvMakeMeasureInteractor());
    }

    @Test
    public void measuresTheGeodesicDistanceBetweenTwoPoints() {
        press(MouseEvent.MOUSE_PRESSED, flinders, 0);
        press(MouseEvent.MOUSE_RELEASED, buninyong, 0);
        IlvAttributeProperty p = measure();
        assertEquals(DISTANCE,
            ((IlvDistanceAttribute) p.getValue(IlvMapOrthodromyPath.DISTANCE_PROPERTY)).getValue(), 1);
        assertEquals(Math.toRadians(306 + 52 / 60.0 + 5.37 / 3600) - 2 * Math.PI,
            ((IlvAngleAttribute) p.getValue(IlvMapOrthodromyPath.BEARING_PROPERTY)).getValue(), 1e-4);
    }

    @Test
    public void draggingAnEndPointInTheViewRemeasures() {
        press(MouseEvent.MOUSE_PRESSED, flinders, 0);
        press(MouseEvent.MOUSE_RELEASED, flinders, 5000);
        IlvMapOrthodromyPath path = (IlvMapOrthodromyPath) view.getManager().getObjects().nextElement();
        IlvPoint b = new IlvPoint((float) buninyong.x, (float) -buninyong.y);
        view.getTransformer().apply(b);
        path.movePoint(1, b.x, b.y, view.getTransformer());
        assertEquals(DISTANCE,
            ((IlvDistanceAttribute) measure().getValue(IlvMapOrthodromyPath.DISTANCE_PROPERTY)).getValue(), 1);
    }

    @Test
    public void labelsInTheDisplayPreferencesAndReadsBack() throws Exception {
        IlvDisplayPreferencesProperty.GetDisplayPreferences(view.getManager())
            .setDistanceUnit(IlvLinearUnit.KILOMETER, true);
        press(MouseEvent.MOUSE_PRESSED, flinders, 0);
        press(MouseEvent.MOUSE_RELEASED, buninyong, 0);
        IlvGraphic path = view.getManager().getObjects().nextElement();
        IlvMapLabelFactory labels = ((IlvMapDefaultLabeler)
            IlvMapLabelerProperty.GetMapLabeler(view.getManager())).getLabelFactory();
        assertEquals("55 km", labels.getGisLabel(path)[0].getText());
        IlvAngleAttribute bearing =
            (IlvAngleAttribute) measure().getValue(IlvMapOrthodromyPath.BEARING_PROPERTY);
        assertEquals(IlvDisplayPreferencesProperty.GetDisplayPreferences(view.getManager())
            .formatAngle(bearing.getValue()), bearing.toString());

        // The saved map, with its measure's distance and bearing, reads back.
        File file = File.createTempFile("measure", ".ivl");
        file.deleteOnExit();
        IlvMapOutputStream out = new IlvMapOutputStream(file.getPath(), false);
        out.setWritingObjects(true);
        out.write(view.getManager(), true);
        out.close();
        IlvManager loaded = new IlvManager();
        new IlvMapInputStream(file.getPath()).read(loaded);
        assertTrue(loaded.getObjects().nextElement() instanceof IlvMapOrthodromyPath);
        IlvAttributeProperty read = (IlvAttributeProperty)
            loaded.getObjects().nextElement().getNamedProperty("__IlvAttributeProperty");
        assertEquals(DISTANCE,
            ((IlvDistanceAttribute) read.getValue(IlvMapOrthodromyPath.DISTANCE_PROPERTY)).getValue(), 1);
        assertEquals(bearing.getValue(),
            ((IlvAngleAttribute) read.getValue(IlvMapOrthodromyPath.BEARING_PROPERTY)).getValue(), 0);
    }

    private IlvAttributeProperty measure() {
        IlvGraphic path = view.getManager().getObjects().nextElement();
        return (IlvAttributeProperty) path.getNamedProperty("__IlvAttributeProperty");
    }

    /** Sends a left-button mouse event at the pixel of c, moved dx pixels right. */
    private void press(int id, IlvCoordinate c, int dx) {
        IlvTransformer t = view.getTransformer();
        int x = (int) Math.round(c.x + t.getx0()) + dx, y = (int) Math.round(-c.y + t.gety0());
        view.dispatchEvent(new MouseEvent(view, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                                          MouseEvent.BUTTON1));
    }
}
