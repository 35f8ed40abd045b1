/*
 * Passes MapViews.view through to tests in other packages, with its arguments and any exception
 * unchanged.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

/** Opens MapViews to tests of other packages. */
public final class MapViewsAccess {
    public static IlvManagerView view(IlvCoordinateSystem cs, double lon, double lat, double upp)
        throws Exception {
        return MapViews.view(cs, lon, lat, upp);
    }
}
