package ilog.views.maps.beans.editor;

import javax.swing.JComponent;

/**
 * An editor of a geographic location, in radians.
 */
public interface IlvSymbolLocationEditor
{
    /**
     * Returns the edited latitude, in radians.
     * @return The latitude.
     */
    double getLat();

    /**
     * Returns the edited longitude, in radians.
     * @return The longitude.
     */
    double getLon();

    /**
     * Sets the edited location.
     * @param lat The latitude, in radians.
     * @param lon The longitude, in radians.
     */
    void setLatLon(double lat, double lon);

    /**
     * Returns the editing component.
     * @return The component.
     */
    JComponent getComponent();
}
