/*
 * Extends the polyline style with three attributes for closed shapes: a fill paint and two flags
 * for filling and for drawing the outline, both defaulting to true. Every attribute goes through
 * the base class's set and get, so a value left unset is inherited from the parent style or falls
 * back to the registered default. The copy constructor, the stream constructor and write each
 * handle only the three keys here, after delegating the outline and common keys to the superclass.
 * equals adds them to the comparison done by IlvPolylineStyle.
 */
package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

import java.awt.Paint;
import java.io.IOException;

/**
 * The style of a polygon: the polyline attributes for its outline, plus the fill paint and the
 * flags telling whether the inside is filled and the outline drawn.
 */
public class IlvGraphicPathStyle extends IlvPolylineStyle
{
    /** The fill paint attribute. */
    public static final String PAINT = "paint";
    /** The attribute telling whether the polygon is filled (a Boolean). */
    public static final String FILLING = "filling";
    /** The attribute telling whether the outline is drawn (a Boolean). */
    public static final String DRAWING_STROKE = "drawingStroke";

    /**
     * The keys this class copies and compares; PAINT has no default, so an unset paint with no
     * parent value reads as null.
     */
    private static final String[] KEYS = {PAINT, FILLING, DRAWING_STROKE};

    /**
     * Creates a style that fills and outlines the polygon.
     */
    public IlvGraphicPathStyle()
    {
        initDefaultValues();
    }

    /**
     * Creates a copy of a style; only the attributes set on the source are copied.
     */
    public IlvGraphicPathStyle(IlvGraphicPathStyle source)
    {
        super(source);
        // Runs after the superclass constructor has copied its own keys, so defaults exist before
        // the values here are copied; a key unset on the source passes null, which setAttribute
        // treats as a no-op on a fresh style.
        initDefaultValues();
        for (String key : KEYS) {
            setAttribute(key, source.getAttribute(key, false));
        }
    }

    /**
     * Reads a style from a stream; every field is optional.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvGraphicPathStyle(IlvInputStream stream) throws IlvReadFileException
    {
        super(stream);
        initDefaultValues();
        // Each field is read in its own try, so a missing one leaves that attribute unset and the
        // others still load.
        try {
            setPaint(IlvMapUtil.readPaint(stream, PAINT));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setFilling(stream.readBoolean(FILLING));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setDrawingStroke(stream.readBoolean(DRAWING_STROKE));
        } catch (IlvFieldNotFoundException e) {
        }
    }

    private void initDefaultValues()
    {
        getDefaultValues().put(FILLING, Boolean.TRUE);
        getDefaultValues().put(DRAWING_STROKE, Boolean.TRUE);
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException
    {
        super.write(stream);
        Object v;
        // Only values set on this style are written, so inherited and default values are not
        // stored and are looked up again after reading.
        if ((v = getAttribute(PAINT, false)) != null) {
            IlvMapUtil.writePaint(stream, (Paint) v, PAINT);
        }
        if ((v = getAttribute(FILLING, false)) != null) {
            stream.write(FILLING, ((Boolean) v).booleanValue());
        }
        if ((v = getAttribute(DRAWING_STROKE, false)) != null) {
            stream.write(DRAWING_STROKE, ((Boolean) v).booleanValue());
        }
    }

    @Override
    public IlvMapStyle copy()
    {
        return new IlvGraphicPathStyle(this);
    }

    @Override
    public int hashCode()
    {
        // Hashes only the common keys; this stays consistent with equals, since styles equal here
        // are first equal in the superclass.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj)) {
            return false;
        }
        for (String key : KEYS) {
            // The cast holds because super.equals already checked that obj has exactly this class.
            if (!objectEquals(getAttribute(key, false), ((IlvMapStyle) obj).getAttribute(key, false))) {
                return false;
            }
        }
        return true;
    }

    /** Returns the fill paint, or <code>null</code> to fill with the background color. */
    public Paint getPaint()
    {
        return (Paint) getAttribute(PAINT, true);
    }

    /** Sets the fill paint. */
    public void setPaint(Paint paint)
    {
        setAttribute(PAINT, paint);
    }

    /** Returns whether the polygon is filled. */
    public boolean isFilling()
    {
        // The TRUE default registered by initDefaultValues keeps this lookup non-null when no
        // parent sets the flag.
        return ((Boolean) getAttribute(FILLING, true)).booleanValue();
    }

    /** Sets whether the polygon is filled. */
    public void setFilling(boolean filling)
    {
        setAttribute(FILLING, Boolean.valueOf(filling));
    }

    /** Returns whether the outline is drawn when the polygon is filled. */
    public boolean isDrawingStroke()
    {
        return ((Boolean) getAttribute(DRAWING_STROKE, true)).booleanValue();
    }

    /** Sets whether the outline is drawn when the polygon is filled. */
    public void setDrawingStroke(boolean drawingStroke)
    {
        setAttribute(DRAWING_STROKE, Boolean.valueOf(drawingStroke));
    }
}
