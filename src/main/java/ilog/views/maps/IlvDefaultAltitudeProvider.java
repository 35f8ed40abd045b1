package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;

/**
 * The altitude provider assumed for a manager that has none: it knows no source of altitudes,
 * so every altitude is unknown.
 */
public class IlvDefaultAltitudeProvider implements IlvAltitudeProvider
{
    /**
     * Creates a default altitude provider.
     */
    public IlvDefaultAltitudeProvider() {
    }

    /**
     * Reads a default altitude provider, which has no fields, from a stream.
     */
    public IlvDefaultAltitudeProvider(IlvInputStream stream) {
    }

    /**
     * Returns <code>Double.NaN</code>: no altitude is known.
     */
    public double getAltitude(IlvManager manager, double longitude, double latitude,
                              double precision) {
        return Double.NaN;
    }

    public IlvAltitudeProvider copy() {
        return new IlvDefaultAltitudeProvider();
    }

    /**
     * Writes nothing: the provider has no fields.
     */
    public void write(IlvOutputStream stream) {
    }
}
