/*
 * Holds the drawing attributes of a filled and stroked path as keyed attributes over per-style
 * defaults. The stroke and its parts are stored separately and kept in step: setStroke splits a
 * BasicStroke into width, dash pattern, join and cap, and each part setter rebuilds the stroke
 * through updateStroke, keeping the old miter limit and dash phase. Copying, writing and comparing
 * look only at attributes set on the style, while the getters fall back to the defaults. The
 * stroke is written whole and read back through setStroke, which restores the parts.
 */
package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.IOException;

/**
 * The style of a general path: fill and stroke paints, the stroke and its parts (width, dash
 * pattern, join and cap, with the <code>BasicStroke</code> codes), and the fill, stroke,
 * absolute-paint and zoomed-paint flags. The stroke is kept in step with its parts: setting
 * the stroke sets the width, dashes, join and cap, and setting one of those rebuilds the
 * stroke. The stroke paint, when not set, is the foreground color.
 */
public class IlvGeneralPathStyle extends IlvMapStyle
{
    /** The fill paint attribute. */
    public static final String FILL_PAINT = "fillPaint";
    /** The stroke paint attribute. */
    public static final String STROKE_PAINT = "strokePaint";
    /** The foreground color attribute, the stroke paint when none is set. */
    public static final String FOREGROUND = "foreground";
    /** The stroke attribute (a BasicStroke). */
    public static final String STROKE = "stroke";
    /** The stroke width attribute (a Float). */
    public static final String STROKE_WIDTH = "strokeWidth";
    /** The dash pattern attribute (a float[]). */
    public static final String LINE_STYLE = "lineStyle";
    /** The line join attribute (an Integer). */
    public static final String LINE_JOIN = "lineJoin";
    /** The end cap attribute (an Integer). */
    public static final String END_CAP = "endCap";
    /** The fill flag attribute. */
    public static final String FILL_ON = "fillOn";
    /** The stroke flag attribute. */
    public static final String STROKE_ON = "strokeOn";
    /** The attribute telling whether the paints are in device space. */
    public static final String PAINT_ABSOLUTE = "paintAbsolute";
    /** The attribute telling whether the stroke zooms with the view. */
    public static final String PAINT_ZOOMED = "paintZoomed";

    /**
     * Every attribute except the stroke itself; the copy constructor and equals loop over these,
     * and the stroke is handled apart because its parts are already listed.
     */
    private static final String[] KEYS = {FILL_PAINT, STROKE_PAINT, FOREGROUND, STROKE_WIDTH,
        LINE_STYLE, LINE_JOIN, END_CAP, FILL_ON, STROKE_ON, PAINT_ABSOLUTE, PAINT_ZOOMED};
    /**
     * The boolean attributes, read and written with readBoolean and write(boolean).
     */
    private static final String[] FLAGS = {FILL_ON, STROKE_ON, PAINT_ABSOLUTE, PAINT_ZOOMED};

    /**
     * Creates a style that fills in light gray and strokes a black line 1 wide.
     */
    public IlvGeneralPathStyle()
    {
        // No default exists for the stroke paint or the dash pattern, so the stroke paint falls
        // back to the foreground and the line is solid.
        initDefaultValues();
    }

    /**
     * Creates a copy of a style; only the attributes set on the source are copied.
     */
    public IlvGeneralPathStyle(IlvGeneralPathStyle source)
    {
        super(source);
        initDefaultValues();
        for (String key : KEYS) {
            // setAttribute is used instead of the setters so no stroke is rebuilt midway; an
            // attribute unset on the source is passed as null.
            setAttribute(key, source.getAttribute(key, false));
        }
        // The source's stroke is copied last and as is, so its miter limit and dash phase survive
        // instead of being rebuilt from the parts.
        setAttribute(STROKE, source.getAttribute(STROKE, false));
    }

    /**
     * Reads a style from a stream; every field is optional.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvGeneralPathStyle(IlvInputStream stream) throws IlvReadFileException
    {
        super(stream);
        initDefaultValues();
        try {
            // Read first through setStroke so the width, dash pattern, join and cap are restored
            // from it, as they are never written separately. Every field here is optional: a
            // missing one keeps the default.
            setStroke(stream.readStroke(STROKE));
        } catch (IlvFieldNotFoundException e) {
        }
        String[] paints = {FILL_PAINT, STROKE_PAINT};
        for (String key : paints) {
            try {
                // Paints go through IlvMapUtil so they are read the same way write stores them
                // with writePaint.
                setAttribute(key, IlvMapUtil.readPaint(stream, key));
            } catch (IlvFieldNotFoundException e) {
            }
        }
        try {
            setForeground(stream.readColor(FOREGROUND));
        } catch (IlvFieldNotFoundException e) {
        }
        for (String key : FLAGS) {
            try {
                setAttribute(key, Boolean.valueOf(stream.readBoolean(key)));
            } catch (IlvFieldNotFoundException e) {
            }
        }
    }

    private void initDefaultValues()
    {
        getDefaultValues().put(FILL_PAINT, Color.lightGray);
        getDefaultValues().put(FOREGROUND, Color.black);
        // Width 1, butt cap and miter join, the same as the part defaults below, so the stroke and
        // its parts agree before anything is set.
        getDefaultValues().put(STROKE,
                               new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        getDefaultValues().put(STROKE_WIDTH, Float.valueOf(1f));
        getDefaultValues().put(LINE_JOIN, Integer.valueOf(BasicStroke.JOIN_MITER));
        getDefaultValues().put(END_CAP, Integer.valueOf(BasicStroke.CAP_BUTT));
        getDefaultValues().put(FILL_ON, Boolean.TRUE);
        getDefaultValues().put(STROKE_ON, Boolean.TRUE);
        getDefaultValues().put(PAINT_ABSOLUTE, Boolean.FALSE);
        getDefaultValues().put(PAINT_ZOOMED, Boolean.FALSE);
    }

    /**
     * Writes the attributes set on this style; the stroke is written whole, with its parts.
     */
    @Override
    public void write(IlvOutputStream stream) throws IOException
    {
        super.write(stream);
        Object v;
        // Any set part forces the stroke to be written, since the parts are only read back through
        // it.
        if (getAttribute(STROKE, false) != null || getAttribute(STROKE_WIDTH, false) != null
            || getAttribute(LINE_STYLE, false) != null || getAttribute(LINE_JOIN, false) != null
            || getAttribute(END_CAP, false) != null) {
            Stroke s = getStroke();
            BasicStroke d = new BasicStroke();
            // A stroke that is not a BasicStroke is written as a BasicStroke built from the parts,
            // with the miter limit and dash phase of a plain BasicStroke.
            stream.write(STROKE, s instanceof BasicStroke ? (BasicStroke) s
                         : new BasicStroke(getStrokeWidth(), getEndCap(), getLineJoin(),
                                           d.getMiterLimit(), getLineStyle(), d.getDashPhase()));
        }
        if ((v = getAttribute(FILL_PAINT, false)) != null) {
            IlvMapUtil.writePaint(stream, (Paint) v, FILL_PAINT);
        }
        if ((v = getAttribute(STROKE_PAINT, false)) != null) {
            IlvMapUtil.writePaint(stream, (Paint) v, STROKE_PAINT);
        }
        if ((v = getAttribute(FOREGROUND, false)) != null) {
            stream.write(FOREGROUND, (Color) v);
        }
        for (String key : FLAGS) {
            if ((v = getAttribute(key, false)) != null) {
                stream.write(key, ((Boolean) v).booleanValue());
            }
        }
    }

    @Override
    public IlvMapStyle copy()
    {
        return new IlvGeneralPathStyle(this);
    }

    @Override
    public int hashCode()
    {
        // Styles equal under equals are also equal under super.equals, so the inherited hash stays
        // consistent with it.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj)) {
            return false;
        }
        // Compares the values set on each style, not the defaults; the stroke is not in KEYS and
        // is compared only through its parts. The cast is reached only after super.equals has
        // accepted obj.
        for (String key : KEYS) {
            if (!objectEquals(getAttribute(key, false), ((IlvMapStyle) obj).getAttribute(key, false))) {
                return false;
            }
        }
        return true;
    }

    /** Returns the fill paint. */
    public Paint getFillPaint()
    {
        return (Paint) getAttribute(FILL_PAINT, true);
    }

    /** Sets the fill paint. */
    public void setFillPaint(Paint paint)
    {
        setAttribute(FILL_PAINT, paint);
    }

    /** Returns the stroke paint, the foreground color when none is set. */
    public Paint getStrokePaint()
    {
        Paint p = (Paint) getAttribute(STROKE_PAINT, true);
        // No default stroke paint exists, so until one is set this returns the foreground, black
        // by default.
        return p != null ? p : getForeground();
    }

    /** Sets the stroke paint. */
    public void setStrokePaint(Paint paint)
    {
        setAttribute(STROKE_PAINT, paint);
    }

    /** Returns the foreground color. */
    public Color getForeground()
    {
        return (Color) getAttribute(FOREGROUND, true);
    }

    /** Sets the foreground color, used as stroke paint when none is set. */
    public void setForeground(Color color)
    {
        setAttribute(FOREGROUND, color);
    }

    /** Returns the stroke. */
    public Stroke getStroke()
    {
        return (Stroke) getAttribute(STROKE, true);
    }

    /**
     * Sets the stroke. A <code>BasicStroke</code> also sets the width, dash pattern, join and
     * cap; <code>null</code> is ignored.
     */
    public void setStroke(Stroke stroke)
    {
        if (stroke == null) {
            // A null stroke leaves every attribute as it was.
            return;
        }
        if (stroke instanceof BasicStroke) {
            BasicStroke b = (BasicStroke) stroke;
            // Parts are set with setAttribute rather than their setters, which would call
            // updateStroke and replace the given stroke with a rebuilt one.
            setAttribute(STROKE_WIDTH, Float.valueOf(b.getLineWidth()));
            setAttribute(LINE_STYLE, b.getDashArray());
            setAttribute(LINE_JOIN, Integer.valueOf(b.getLineJoin()));
            setAttribute(END_CAP, Integer.valueOf(b.getEndCap()));
        }
        // Stored as given; a stroke that is not a BasicStroke leaves the parts unchanged, so
        // getStrokeWidth can then disagree with it.
        setAttribute(STROKE, stroke);
    }

    /** Rebuilds the stroke from its parts, keeping the miter limit and dash phase. */
    private void updateStroke()
    {
        Stroke s = getStroke();
        // A stroke that is not a BasicStroke contributes the values of a plain BasicStroke, miter
        // limit 10 and phase 0. With width 1 and miter limit 4, setStrokeWidth(3) yields a width-3
        // stroke that still has miter limit 4.
        BasicStroke b = s instanceof BasicStroke ? (BasicStroke) s : new BasicStroke();
        // BasicStroke rejects an empty dash array, a negative dash or all-zero dashes, so such a
        // pattern fails here.
        setAttribute(STROKE, new BasicStroke(getStrokeWidth(), getEndCap(), getLineJoin(),
                                             b.getMiterLimit(), getLineStyle(), b.getDashPhase()));
    }

    /** Returns the stroke width. */
    public float getStrokeWidth()
    {
        // The unboxing needs a non-null value, which the default supplies while no width is set.
        return ((Float) getAttribute(STROKE_WIDTH, true)).floatValue();
    }

    /** Sets the stroke width. */
    public void setStrokeWidth(float width)
    {
        setAttribute(STROKE_WIDTH, Float.valueOf(width));
        // Rebuilds after storing the width so getStroke reflects it; the dash, join and cap
        // setters follow the same order.
        updateStroke();
    }

    /** Returns the dash pattern, or <code>null</code> for a solid line. */
    public float[] getLineStyle()
    {
        return (float[]) getAttribute(LINE_STYLE, true);
    }

    /** Sets the dash pattern, <code>null</code> for a solid line. */
    public void setLineStyle(float[] dashes)
    {
        setAttribute(LINE_STYLE, dashes);
        // null gives a solid stroke.
        updateStroke();
    }

    /** Returns the line join, a <code>BasicStroke.JOIN_...</code> value. */
    public int getLineJoin()
    {
        return ((Integer) getAttribute(LINE_JOIN, true)).intValue();
    }

    /** Sets the line join, a <code>BasicStroke.JOIN_...</code> value. */
    public void setLineJoin(int join)
    {
        setAttribute(LINE_JOIN, Integer.valueOf(join));
        updateStroke();
    }

    /** Returns the end cap, a <code>BasicStroke.CAP_...</code> value. */
    public int getEndCap()
    {
        return ((Integer) getAttribute(END_CAP, true)).intValue();
    }

    /** Sets the end cap, a <code>BasicStroke.CAP_...</code> value. */
    public void setEndCap(int cap)
    {
        setAttribute(END_CAP, Integer.valueOf(cap));
        updateStroke();
    }

    /** Returns whether the shape is filled. */
    public boolean isFillOn()
    {
        return ((Boolean) getAttribute(FILL_ON, true)).booleanValue();
    }

    /** Sets whether the shape is filled. */
    public void setFillOn(boolean on)
    {
        setAttribute(FILL_ON, Boolean.valueOf(on));
    }

    /** Returns whether the outline is stroked. */
    public boolean isStrokeOn()
    {
        return ((Boolean) getAttribute(STROKE_ON, true)).booleanValue();
    }

    /** Sets whether the outline is stroked. */
    public void setStrokeOn(boolean on)
    {
        setAttribute(STROKE_ON, Boolean.valueOf(on));
    }

    /** Returns whether the paints are in device space. */
    public boolean isPaintAbsolute()
    {
        // A flag for the drawing code; nothing in this style depends on it.
        return ((Boolean) getAttribute(PAINT_ABSOLUTE, true)).booleanValue();
    }

    /** Sets whether the paints are in device space. */
    public void setPaintAbsolute(boolean absolute)
    {
        setAttribute(PAINT_ABSOLUTE, Boolean.valueOf(absolute));
    }

    /** Returns whether the stroke zooms with the view. */
    public boolean isPaintZoomed()
    {
        return ((Boolean) getAttribute(PAINT_ZOOMED, true)).booleanValue();
    }

    /** Sets whether the stroke zooms with the view. */
    public void setPaintZoomed(boolean zoomed)
    {
        // Like the other flags, it is written by write only once set.
        setAttribute(PAINT_ZOOMED, Boolean.valueOf(zoomed));
    }
}
