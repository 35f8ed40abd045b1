/*
 * A general path style type used for measure paths, with default, copy and stream constructors.
 */
package ilog.views.maps.measures;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;

/**
 * The style of measure paths.
 */
public class IlvMeasurePathStyle extends IlvGeneralPathStyle
{
    public IlvMeasurePathStyle() {
    }

    public IlvMeasurePathStyle(IlvMeasurePathStyle source) {
        super(source);
    }

    public IlvMeasurePathStyle(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    public IlvMapStyle copy() {
        // Builds the copy through the copy constructor, so the copy stays a measure path style and
        // not a plain general path style.
        return new IlvMeasurePathStyle(this);
    }
}
