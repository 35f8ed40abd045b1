/*
 * Provides one static factory for elevation color models. The private constructor prevents
 * instances.
 */
package ilog.views.maps;

import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.rendering.IlvIntervalColorModel;

/**
 * Makes the color models of elevation rasters.
 */
public class IlvRasterElevationColorModelFactory
{
    private IlvRasterElevationColorModelFactory() {
    }

    /**
     * Returns a new adjustable color model whose delegate is the elevation color model of
     * {@link IlvIntervalColorModel#MakeElevationColorModel}: a pixel value is an elevation in
     * meters.
     */
    public static IlvAdjustableDelegateColorModel makeAdjustableElevationColorModel() {
        // Each call wraps a newly made elevation model, so adjusting one returned model does not
        // affect another.
        return new IlvAdjustableDelegateColorModel(IlvIntervalColorModel.MakeElevationColorModel());
    }
}
