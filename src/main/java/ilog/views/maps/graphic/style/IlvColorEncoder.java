package ilog.views.maps.graphic.style;

import ilog.views.io.IlvPersistentObject;

/**
 * Turns a value, such as a feature attribute, into a color.
 */
public interface IlvColorEncoder extends IlvPersistentObject
{
    /**
     * Returns the ARGB color of a value.
     */
    int getValueRGB(Object value);
}
