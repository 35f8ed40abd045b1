/*
 * Defines a style holding only a line color, with black as the default, built on the attribute
 * lookup, listener events and persistence of IlvMapStyle. Each constructor registers the default
 * itself before copying or reading the color, and write, equals and copy each add just this key to
 * the base handling.
 */
package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Color;
import java.io.IOException;

/**
 * The style of a map link: the color of its line.
 */
public class IlvLinkStyle extends IlvMapStyle
{
    /** The foreground color attribute. */
    public static final String FOREGROUND = "foreground";

    /**
     * Creates a link style drawing in black.
     */
    public IlvLinkStyle()
    {
        getDefaultValues().put(FOREGROUND, Color.black);
    }

    /**
     * Creates a copy of a link style; only the color set on the source is copied.
     */
    public IlvLinkStyle(IlvLinkStyle source)
    {
        super(source);
        getDefaultValues().put(FOREGROUND, Color.black);
        // Copies only the value set on the source; an unset color stays unset here, so it keeps
        // being inherited or defaulted.
        setAttribute(FOREGROUND, source.getAttribute(FOREGROUND, false));
    }

    /**
     * Reads a link style from a stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvLinkStyle(IlvInputStream stream) throws IlvReadFileException
    {
        super(stream);
        getDefaultValues().put(FOREGROUND, Color.black);
        // A missing field leaves the color unset, so getForeground falls back to the parent style
        // or to black.
        try {
            setAttribute(FOREGROUND, stream.readColor(FOREGROUND));
        } catch (IlvFieldNotFoundException e) {
        }
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException
    {
        super.write(stream);
        // Reads only the color set on this style, so an inherited color or the default black is
        // never written.
        Color c = (Color) getAttribute(FOREGROUND, false);
        if (c != null) {
            stream.write(FOREGROUND, c);
        }
    }

    @Override
    public IlvMapStyle copy()
    {
        return new IlvLinkStyle(this);
    }

    @Override
    public int hashCode()
    {
        // Delegates to the common keys only; equal link styles share those keys, so hash and
        // equals stay consistent.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj)
            && objectEquals(getAttribute(FOREGROUND, false),
                            ((IlvMapStyle) obj).getAttribute(FOREGROUND, false));
    }

    /** Returns the color of the link. */
    public Color getForeground()
    {
        return (Color) getAttribute(FOREGROUND, true);
    }
}
