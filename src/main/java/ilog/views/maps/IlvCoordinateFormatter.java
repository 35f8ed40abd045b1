package ilog.views.maps;

import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.projection.IlvEllipsoid;

/**
 * A formatter that holds one geographic point and prints it as text (toString) or reads it
 * from text (parse). Angles are in radians.
 */
public interface IlvCoordinateFormatter extends IlvPersistentObject {
    /**
     * Sets the current point.
     * @param lon The longitude in radians.
     * @param lat The latitude in radians.
     */
    void setLonLat(double lon, double lat);

    /**
     * Sets the current point from its text.
     * @exception IllegalArgumentException If the text is not valid.
     */
    void parse(String coordinateString) throws IllegalArgumentException;

    /**
     * Returns the latitude of the current point, in radians.
     */
    double getLatitude() throws IllegalStateException;

    /**
     * Returns the longitude of the current point, in radians.
     */
    double getLongitude() throws IllegalStateException;

    /**
     * Returns the text of one angle, given in radians, in the style of this formatter.
     * @exception UnsupportedOperationException If the formatter does not print single angles.
     */
    String getAngleString(double angle) throws UnsupportedOperationException;

    /**
     * Sets the ellipsoid used by the formatter.
     */
    void setEllipsoid(IlvEllipsoid ellipsoid);

    /**
     * Returns the separator written between the coordinates.
     */
    String getOutputSeparator();

    /**
     * Sets the separator written between the coordinates.
     */
    void setOutputSeparator(String outputSeparator);
}
