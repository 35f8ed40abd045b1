package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.io.IlvPersistentObject;

/**
 * A source of ground altitudes for the points of a map, attached to a manager through an
 * <code>IlvAltitudeProviderProperty</code>.
 */
public interface IlvAltitudeProvider extends IlvPersistentObject
{
    /**
     * Returns the altitude, in meters, of a point of the map shown by a manager.
     * @param manager The manager.
     * @param longitude The longitude of the point, in radians.
     * @param latitude The latitude of the point, in radians.
     * @param precision The wanted precision, 0 for the best one.
     * @return The altitude, or <code>Double.NaN</code> when it is unknown.
     */
    double getAltitude(IlvManager manager, double longitude, double latitude, double precision);

    /**
     * Returns a copy of this provider.
     */
    IlvAltitudeProvider copy();
}
