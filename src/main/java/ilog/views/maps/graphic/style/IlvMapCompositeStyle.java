/*
 * Defines a style class with no attributes of its own: every constructor and member delegates to
 * IlvMapStyle. copy is overridden only so that the copy keeps this class, which equals requires
 * through its exact class check.
 */
package ilog.views.maps.graphic.style;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * The style of a layer that only groups other layers; the styles of the grouped layers have it
 * as parent and inherit the attributes they do not set.
 */
public class IlvMapCompositeStyle extends IlvMapStyle
{
    /**
     * Creates a composite style.
     */
    public IlvMapCompositeStyle()
    {
    }

    /**
     * Creates a copy of a composite style.
     */
    public IlvMapCompositeStyle(IlvMapCompositeStyle source)
    {
        super(source);
    }

    /**
     * Reads a composite style from a stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvMapCompositeStyle(IlvInputStream stream) throws IlvReadFileException
    {
        super(stream);
    }

    @Override
    public IlvMapStyle copy()
    {
        return new IlvMapCompositeStyle(this);
    }
}
