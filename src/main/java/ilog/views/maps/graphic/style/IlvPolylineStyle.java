/*
 * Describes how a polyline is drawn through nine attribute keys layered on IlvMapStyle: colors,
 * width, dash array, join and cap codes, and a path decoration with its paint and a
 * decoration-only flag. Values go through setAttribute and getAttribute, so unset keys fall back
 * to the parent style and then to the defaults registered in initDefaultValues. setStroke converts
 * an AWT BasicStroke into these attributes, remapping join codes on the way. The copy constructor,
 * stream constructor, write and equals each handle this class's keys after the superclass has
 * handled the common ones, and IlvGraphicPathStyle repeats the pattern on top.
 */
package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.graphic.IlvPathDecoration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.IOException;

/**
 * The style of a polyline: colours, line width, dash pattern, join, cap and an optional path
 * decoration. The line join uses the codes 0 (bevel), 1 (miter) and 2 (round); the end cap
 * uses the <code>BasicStroke.CAP_...</code> values.
 */
public class IlvPolylineStyle extends IlvMapStyle
{
    /** The foreground color attribute. */
    public static final String FOREGROUND = "foreground";
    /** The background color attribute. */
    public static final String BACKGROUND = "background";
    /** The line width attribute (a Float). */
    public static final String LINE_WIDTH = "lineWidth";
    /** The dash pattern attribute (a float[]). */
    public static final String LINE_STYLE = "lineStyle";
    /** The line join attribute (an Integer). */
    public static final String LINE_JOIN = "lineJoin";
    /** The end cap attribute (an Integer). */
    public static final String END_CAP = "endCap";
    /** The path decoration attribute. */
    public static final String DECORATION = "decoration";
    /** The attribute telling whether only the decoration is drawn (a Boolean). */
    public static final String DECORATION_ONLY = "decorationOnly";
    /** The paint of the decoration. */
    public static final String DECORATION_PAINT = "decorationPaint";

    /**
     * Keys copied and compared by this class; the base class's own key list covers the common
     * attributes separately.
     */
    private static final String[] KEYS = {FOREGROUND, BACKGROUND, LINE_WIDTH, LINE_STYLE,
        LINE_JOIN, END_CAP, DECORATION, DECORATION_ONLY, DECORATION_PAINT};

    /**
     * Creates a polyline style with the default values: black, 0 wide (thinnest line), solid,
     * miter join, butt cap, no decoration.
     */
    public IlvPolylineStyle()
    {
        // Defaults go into the map shared with IlvMapStyle, on top of the base defaults set by the
        // implicit super() call.
        initDefaultValues();
    }

    /**
     * Creates a copy of a polyline style; only the attributes set on the source are copied.
     */
    public IlvPolylineStyle(IlvPolylineStyle source)
    {
        super(source);
        // Must run in every constructor, since the superclass constructors register only the
        // common defaults.
        initDefaultValues();
        for (String key : KEYS) {
            // Copies only locally set values; the dash array is stored by reference, so the source
            // and the copy share one float[].
            setAttribute(key, source.getAttribute(key, false));
        }
    }

    /**
     * Reads a polyline style from a stream; every field is optional.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvPolylineStyle(IlvInputStream stream) throws IlvReadFileException
    {
        super(stream);
        initDefaultValues();
        // Each field has its own try, so a field missing from the stream leaves that key unset and
        // reading continues with the next one.
        try {
            setForeground(stream.readColor(FOREGROUND));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setBackground(stream.readColor(BACKGROUND));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setLineWidth(stream.readFloat(LINE_WIDTH));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setLineStyle(stream.readFloatArray(LINE_STYLE));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setLineJoin(stream.readInt(LINE_JOIN));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setEndCap(stream.readInt(END_CAP));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setDecoration((IlvPathDecoration) stream.readPersistentObject(DECORATION));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setDecorationOnly(stream.readBoolean(DECORATION_ONLY));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setDecorationPaint(IlvMapUtil.readPaint(stream, DECORATION_PAINT));
        } catch (IlvFieldNotFoundException e) {
        }
    }

    private void initDefaultValues()
    {
        getDefaultValues().put(FOREGROUND, Color.black);
        getDefaultValues().put(LINE_WIDTH, Float.valueOf(0f));
        // Join code 1 is this class's miter, not BasicStroke.JOIN_MITER, which is 0 in AWT.
        getDefaultValues().put(LINE_JOIN, Integer.valueOf(1));
        getDefaultValues().put(END_CAP, Integer.valueOf(BasicStroke.CAP_BUTT));
        getDefaultValues().put(DECORATION_ONLY, Boolean.FALSE);
    }

    /**
     * Writes the attributes set on this style.
     */
    @Override
    public void write(IlvOutputStream stream) throws IOException
    {
        super.write(stream);
        Object v;
        // Each value is cast to the type its setter stores; a value of another type put in through
        // setAttribute makes write throw ClassCastException.
        if ((v = getAttribute(FOREGROUND, false)) != null) {
            stream.write(FOREGROUND, (Color) v);
        }
        if ((v = getAttribute(BACKGROUND, false)) != null) {
            stream.write(BACKGROUND, (Color) v);
        }
        if ((v = getAttribute(LINE_WIDTH, false)) != null) {
            stream.write(LINE_WIDTH, ((Float) v).floatValue());
        }
        if ((v = getAttribute(LINE_STYLE, false)) != null) {
            stream.write(LINE_STYLE, (float[]) v);
        }
        if ((v = getAttribute(LINE_JOIN, false)) != null) {
            stream.write(LINE_JOIN, ((Integer) v).intValue());
        }
        if ((v = getAttribute(END_CAP, false)) != null) {
            stream.write(END_CAP, ((Integer) v).intValue());
        }
        // A decoration is written only when it is an IlvPersistentObject; any other decoration is
        // not saved and reads back as unset.
        if ((v = getAttribute(DECORATION, false)) instanceof IlvPersistentObject) {
            stream.write(DECORATION, (IlvPersistentObject) v);
        }
        if ((v = getAttribute(DECORATION_ONLY, false)) != null) {
            stream.write(DECORATION_ONLY, ((Boolean) v).booleanValue());
        }
        if ((v = getAttribute(DECORATION_PAINT, false)) != null) {
            IlvMapUtil.writePaint(stream, (Paint) v, DECORATION_PAINT);
        }
    }

    @Override
    public IlvMapStyle copy()
    {
        return new IlvPolylineStyle(this);
    }

    @Override
    public int hashCode()
    {
        // Only the common keys are hashed; styles equal here already agree on those, so the hash
        // contract holds even though this class's keys are left out.
        return super.hashCode();
    }

    /**
     * Returns <code>true</code> if <code>obj</code> is a style of the same class with the same
     * attributes set.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj)) {
            return false;
        }
        for (String key : KEYS) {
            // getAttribute with false compares local values only, and objectEquals compares dash
            // arrays by content.
            if (!objectEquals(getAttribute(key, false), ((IlvMapStyle) obj).getAttribute(key, false))) {
                return false;
            }
        }
        return true;
    }

    /** Returns the color of the line. */
    public Color getForeground()
    {
        return (Color) getAttribute(FOREGROUND, true);
    }

    /** Sets the color of the line. */
    public void setForeground(Color color)
    {
        setAttribute(FOREGROUND, color);
    }

    /** Returns the background color, or <code>null</code> when none is set. */
    public Color getBackground()
    {
        return (Color) getAttribute(BACKGROUND, true);
    }

    /** Sets the background color. */
    public void setBackground(Color color)
    {
        setAttribute(BACKGROUND, color);
    }

    /** Returns the line width. */
    public float getLineWidth()
    {
        // Never null because of the Float 0 default, as long as the value stored for this key is a
        // Float.
        return ((Float) getAttribute(LINE_WIDTH, true)).floatValue();
    }

    /** Sets the line width. */
    public void setLineWidth(float width)
    {
        setAttribute(LINE_WIDTH, Float.valueOf(width));
    }

    /** Returns the dash pattern, or <code>null</code> for a solid line. */
    public float[] getLineStyle()
    {
        // No default is registered, so an unset pattern with no parent value reads as null, a
        // solid line.
        return (float[]) getAttribute(LINE_STYLE, true);
    }

    /** Sets the dash pattern, <code>null</code> for a solid line. */
    public void setLineStyle(float[] lineStyle)
    {
        setAttribute(LINE_STYLE, lineStyle);
    }

    /** Returns the line join: 0 (bevel), 1 (miter) or 2 (round). */
    public int getLineJoin()
    {
        return ((Integer) getAttribute(LINE_JOIN, true)).intValue();
    }

    /** Sets the line join: 0 (bevel), 1 (miter) or 2 (round). */
    public void setLineJoin(int join)
    {
        setAttribute(LINE_JOIN, Integer.valueOf(join));
    }

    /** Returns the end cap. */
    public int getEndCap()
    {
        return ((Integer) getAttribute(END_CAP, true)).intValue();
    }

    /** Sets the end cap. */
    public void setEndCap(int cap)
    {
        setAttribute(END_CAP, Integer.valueOf(cap));
    }

    /**
     * Sets the width, join, cap and dash pattern from a <code>BasicStroke</code>; other strokes
     * and <code>null</code> are ignored.
     */
    public void setStroke(Stroke stroke)
    {
        if (stroke instanceof BasicStroke) {
            BasicStroke b = (BasicStroke) stroke;
            setLineWidth(b.getLineWidth());
            int j = b.getLineJoin();
            // AWT numbers joins as MITER 0, ROUND 1 and BEVEL 2, while this class uses 0 bevel, 1
            // miter and 2 round; for example JOIN_ROUND (1) is stored as 2 and JOIN_MITER (0) as
            // 1.
            setLineJoin(j == BasicStroke.JOIN_BEVEL ? 0 : j == BasicStroke.JOIN_ROUND ? 2 : 1);
            // Cap values are stored unchanged as BasicStroke constants.
            setEndCap(b.getEndCap());
            // A solid BasicStroke returns a null dash array, which unsets the pattern here, so a
            // pattern from the parent style can show through; each of the four setters fires its
            // own style event.
            setLineStyle(b.getDashArray());
        }
    }

    /** Returns the path decoration, or <code>null</code>. */
    public IlvPathDecoration getDecoration()
    {
        return (IlvPathDecoration) getAttribute(DECORATION, true);
    }

    /** Sets the path decoration. */
    public void setDecoration(IlvPathDecoration decoration)
    {
        setAttribute(DECORATION, decoration);
    }

    /** Returns whether only the decoration is drawn. */
    public boolean isDecorationOnly()
    {
        return ((Boolean) getAttribute(DECORATION_ONLY, true)).booleanValue();
    }

    /** Sets whether only the decoration is drawn. */
    public void setDecorationOnly(boolean flag)
    {
        setAttribute(DECORATION_ONLY, Boolean.valueOf(flag));
    }

    /** Returns the paint of the decoration, or <code>null</code>. */
    public Paint getDecorationPaint()
    {
        return (Paint) getAttribute(DECORATION_PAINT, true);
    }

    /** Sets the paint of the decoration. */
    public void setDecorationPaint(Paint paint)
    {
        setAttribute(DECORATION_PAINT, paint);
    }
}
