package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.maps.IlvAltitudeProvider;
import ilog.views.maps.IlvAltitudeProviderProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateFormatter;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.util.IlvLocaleUtil;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;

/**
 * A Swing label that displays mouse coordinates.
 * <p>
 * To get the coordinate displayed, an implicit transformation to the
 * geographic coordinate system of the view can be done.
 * This component can also be vertical.
 * <p>
 * If a {@link ilog.views.maps.IlvDisplayPreferences
 * preferences} is attached to the Manager displayed in the view, coordinates
 * are formatted according to the preferences.
 * <p>
 * If the manager displayed in the view contains an altitude provider, the
 * altitude of the zone under the mouse is also displayed after the X and Y
 * coordinates.
 * <p>
 * The coordinates are displayed as an HTML table. The
 * <code>htmlTableProperties</code> property can be used to define the
 * attributes of that table.
 */
public class IlvJMouseCoordinateViewer extends JLabel {

    /**
     * The bean-property value is inserted between this text and TABLE_CELL_OPEN, so it becomes
     * attributes of the TABLE tag.
     */
    private static final String HTML_TABLE_START = "<HTML><TABLE ";
    private static final String TABLE_CELL_OPEN = " WIDTH=100% ><TR><TD>";
    private static final String TABLE_END = "</TD></TR></TABLE></HTML>";
    private static final String CELL_SEPARATOR = "</TD><TD>";
    /**
     * Used instead of CELL_SEPARATOR in vertical mode, so each value starts a new table row.
     */
    private static final String ROW_SEPARATOR = "</TD></TR><TR><TD>";
    /**
     * Placeholder shown when there is no mouse position, no view, no transformation to geographic
     * coordinates, or the computation throws.
     */
    private static final String ZERO_COORDINATE = "000.00";

    /**
     * Inserted unchanged into the opening TABLE tag. An empty string adds no attributes. A null
     * value would be written as the text null.
     */
    private String htmlTableProperties = "";
    private IlvManagerView view = null;
    private boolean vertical = false;
    /**
     * Reused by every getCoordinateText call, which overwrites it with the mouse position and then
     * converts it in place.
     */
    private IlvPoint point = new IlvPoint();

    private boolean showingAltitudes = true;

    private MyMouseMotionListener mouseMotionListener =
        new MyMouseMotionListener();
    private MyNamedPropertyChangeListener propertyChangeListener =
        new MyNamedPropertyChangeListener();

    /**
     * -1 means no mouse position is known yet. getCoordinateText then shows the placeholder cells.
     */
    int lastX = -1;
    int lastY = -1;

    public boolean isShowingAltitudes() {
        return showingAltitudes;
    }

    public void setShowingAltitudes(boolean showingAltitudes) {
        this.showingAltitudes = showingAltitudes;
    }

    /**
     * Creates a new empty mouse coordinate viewer.
     */
    public IlvJMouseCoordinateViewer() {
        // lastX is -1 here, so the initial text is an empty-position table with two 000.00 cells.
        setText(getCoordinateText(lastX, lastY));
    }

    /**
     * Changes the view to listen to.
     */
    public void setView(IlvManagerView view) {
        // Detaches from the previous view's mouse motion and from its manager's named properties
        // before switching.
        if (this.view != null) {
            this.view.removeMouseMotionListener(mouseMotionListener);
            this.view.getManager().removeNamedPropertyListener(
                    propertyChangeListener);
        }
        this.view = view;
        // Forgets the pixel position from the previous view. The displayed text is not rebuilt
        // here; it changes on the next mouse event or refresh.
        lastX = -1;
        lastY = -1;
        if (this.view != null){
            this.view.addMouseMotionListener(mouseMotionListener);
            this.view.getManager().addNamedPropertyListener(
                    propertyChangeListener);
        }
    }

    /**
     * Returns the view being listened to.
     */
    public IlvManagerView getView() {
        return view;
    }

    /**
     * Sets whether or not the mouse position indicator is to be displayed
     * vertically.
     * @param v <code>true</code> to display the mouse position indicator
     * vertically, <code>false</code> to display it horizontally.
     */
    public void setVertical(boolean v) {
        this.vertical = v;
        // Rebuilds the text from the last known position so the new separator shows at once.
        setText(getCoordinateText(lastX, lastY));
    }

    /**
     * Returns whether or not the mouse position indicator is displayed
     * vertically.
     * @return <code>true</code> if the mouse position indicator is
     * vertical, <code>false</code> if it is horizontal.
     **/
    public boolean isVertical() {
        return vertical;
    }

    /**
     * Returns the coordinate text from the geographic coordinate system of
     * the current view.
     */
    public String getCoordinateText(int x, int y) {
        String cellSeparator;
        if (isVertical())
            cellSeparator = ROW_SEPARATOR;
        else
            cellSeparator = CELL_SEPARATOR;

        // Side effect: records the position, so later refreshes (vertical, table properties,
        // display preferences) reuse it.
        point.move(x, y);
        lastX = x;
        lastY = y;

        IlvCoordinate geoCoordinate = null;
        IlvAltitudeProvider altitudeProvider = null;
        double altitude = Double.NaN;
        String ret = HTML_TABLE_START + htmlTableProperties + TABLE_CELL_OPEN;
        // A value of -1 is the "no position" marker, so a real pixel x of -1 also shows the
        // placeholder.
        if (view != null && x != -1) {
            // The first call maps the view pixel to manager coordinates. invertY then flips the Y
            // axis to match the coordinate system used below.
            view.getTransformer().inverse(point);
            IlvProjectionUtil.invertY(point);
            try {
                IlvCoordinateSystem coordSys =
                    (IlvCoordinateSystemProperty.GetCoordinateSystem(
                             view.getManager()));
                // Without a coordinate system, the raw manager values are shown. geoCoordinate
                // stays null, so no altitude is added.
                if (coordSys == null)
                    ret += "X = "+ point.x + cellSeparator + "Y = " + point.y;
                else{
                    // Targets the kernel geographic system. A null result means no transformation
                    // exists, and the placeholder is shown.
                    IlvCoordinateTransformation trans =
                        IlvCoordinateTransformation.CreateTransformation(
                            coordSys,
                            IlvGeographicCoordinateSystem.KERNEL);
                    if (trans == null)
                        ret += ZERO_COORDINATE + cellSeparator + ZERO_COORDINATE;
                    else{
                        // Transformed in place. The result is longitude in x and latitude in y, in
                        // radians, as RadianToDMS below expects.
                        geoCoordinate = new IlvCoordinate(point.x, point.y);
                        trans.transform(geoCoordinate, geoCoordinate);
                    }
                }
            } catch (Exception e) {
                geoCoordinate = null;
                ret += ZERO_COORDINATE + cellSeparator + ZERO_COORDINATE;
            }
        } else
            ret += ZERO_COORDINATE + cellSeparator + ZERO_COORDINATE;

        if (view != null)
            altitudeProvider = IlvAltitudeProviderProperty.GetAltitudeProvider(
                view.getManager());

        // Only a successful geographic conversion gets formatted coordinates and altitude. The raw
        // and placeholder paths stop here.
        if (geoCoordinate != null){
            if (altitudeProvider != null){
                // Queried at the longitude and latitude in radians. Without a provider, altitude
                // stays NaN.
                altitude = altitudeProvider.getAltitude(
                    view.getManager(), geoCoordinate.x, geoCoordinate.y, 0);
            }
            IlvDisplayPreferences preferences =
                IlvDisplayPreferencesProperty.GetDisplayPreferences(
                    view.getManager());
            String altitudeLabel = "";
            if (preferences == null)
                {
                    // The boolean argument differs between longitude (false) and latitude (true).
                    ret += IlvProjectionUtil.RadianToDMS(geoCoordinate.x, false)
                        + cellSeparator
                        + IlvProjectionUtil.RadianToDMS(geoCoordinate.y, true);
                    if (isShowingAltitudes())
                        {
                            // A NaN altitude adds nothing. Otherwise the value is shown in meters
                            // with the localized abbreviation.
                            if (!Double.isNaN(altitude))
                                altitudeLabel = cellSeparator + altitude + " "
                                    + IlvLinearUnit.METER
                                        .getLocalizedAbbreviation(
                                                IlvLocaleUtil.getCurrentLocale());
                            ret += altitudeLabel;
                        }
                }
            else
                {
                    // The formatter belongs to the preferences. Its output separator is swapped
                    // for the HTML cell separator and put back at the end, so other users of the
                    // formatter keep their own separator.
                    IlvCoordinateFormatter formatter =
                        preferences.getCoordinateFormatter();
                    String lastCellSeparator =
                        formatter.getOutputSeparator();
                    formatter.setOutputSeparator(cellSeparator);
                    formatter.setLonLat(geoCoordinate.x, geoCoordinate.y);
                    ret += formatter.toString();
                    if (isShowingAltitudes())
                        {
                            // Unlike the branch without preferences, a NaN altitude is still
                            // passed on, and formatAltitude decides its text.
                            String altitudeText =
                                cellSeparator + preferences.formatAltitude(altitude);
                            ret += altitudeText;
                        }
                    formatter.setOutputSeparator(lastCellSeparator);
                }
        }
        // Every path closes the table, including the placeholder and raw-coordinate paths.
        return ret + TABLE_END;
    }

    /**
     * Returns the styles to use to display HTML tables.
     */
    public String getHtmlTableProperties(){
        return htmlTableProperties;
    }

    /**
     * Sets the styles to use to display HTML tables.
     */
    public void setHtmlTableProperties(String htmlTableProperties) {
        this.htmlTableProperties = htmlTableProperties;
        setText(getCoordinateText(lastX, lastY));
    }

    // --------------------------------------------------------------
    // Listeners for mouse motion and manager property events
    // --------------------------------------------------------------
    final class MyMouseMotionListener implements MouseMotionListener {
        public void mouseDragged(MouseEvent e) {
            // Dragging updates the text the same way as plain moves.
            setText(getCoordinateText(e.getX(), e.getY()));
        }
        public void mouseMoved(MouseEvent e) {
            setText(getCoordinateText(e.getX(), e.getY()));
        }
    }

    final class MyNamedPropertyChangeListener implements NamedPropertyListener {
        public void propertyChanged(NamedPropertyEvent e) {
            Object value = e.getNewValue();
            // Only display-preference changes trigger a refresh. Other manager properties take
            // effect on the next mouse event.
            if (value instanceof IlvDisplayPreferencesProperty) {
                setText(getCoordinateText(lastX, lastY));
            }
        }
    }
}
