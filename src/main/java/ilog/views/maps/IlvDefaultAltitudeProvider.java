/*
 * Looks up a ground altitude by scanning every object of a manager for raster icons whose loader
 * properties hold an altitude data source, and asking each such source for the point. The provider
 * keeps no state, so reading, writing and copying involve no fields.
 */
package ilog.views.maps;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.raster.IlvRasterAltitudeDataSource;
import ilog.views.maps.raster.IlvRasterIcon;

/**
 * The altitude provider assumed for a manager that has none: it gives the altitude from the
 * elevation rasters shown in the manager, the raster images whose attributes hold an
 * {@link IlvRasterAltitudeDataSource}; the topmost raster that has a value at the point wins.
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
     * Returns the altitude at a point from the elevation rasters of the manager, or
     * <code>Double.NaN</code> when none covers the point.
     */
    public double getAltitude(IlvManager manager, double longitude, double latitude,
                              double precision) {
        // NaN is returned for a null manager or when no source has a value at the point; the
        // precision argument is not used.
        double altitude = Double.NaN;
        if (manager == null)
            return altitude;
        for (IlvGraphicEnumeration e = manager.getObjects(); e.hasMoreElements();) {
            IlvGraphic g = e.nextElement();
            if (!(g instanceof IlvRasterIcon))
                continue;
            IlvFeatureAttributeProperty attributes = ((IlvRasterIcon) g).getLoader().getProperties();
            // A null property set skips the inner loop, so that raster is ignored.
            for (int i = 0; attributes != null && i < attributes.getInfo().getAttributesCount(); i++) {
                if (attributes.getAttribute(i) instanceof IlvRasterAltitudeDataSource) {
                    double a = ((IlvRasterAltitudeDataSource) attributes.getAttribute(i))
                        .getAltitude(longitude, latitude);
                    // Each non-NaN value overwrites the previous one, so the last source met in
                    // the manager's enumeration order wins; sources giving 120, NaN, then 80 give
                    // 80.
                    if (!Double.isNaN(a))
                        altitude = a;
                }
            }
        }
        return altitude;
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
