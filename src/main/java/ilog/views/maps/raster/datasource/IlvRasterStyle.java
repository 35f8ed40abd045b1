/*
 * The map style of raster image layers; it adds nothing to IlvMapStyle. Its copy constructor,
 * stream constructor and copy pass straight through, so copies and read styles keep this class.
 */
package ilog.views.maps.raster.datasource;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvMapStyle;

/**
 * The style of a layer of raster images.
 */
public class IlvRasterStyle extends IlvMapStyle
{
    public IlvRasterStyle() {
    }

    public IlvRasterStyle(IlvRasterStyle source) {
        super(source);
    }

    public IlvRasterStyle(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    public IlvMapStyle copy() {
        return new IlvRasterStyle(this);
    }
}
