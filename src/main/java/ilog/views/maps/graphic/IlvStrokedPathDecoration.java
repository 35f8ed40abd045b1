/*
 * Strokes a path with a wide line whose width is either a fixed pixel count or a manager-space
 * length scaled by the view zoom. draw maps the path into view coordinates first and then strokes
 * it with a BasicStroke built from the stored cap, join and miter limit, and equivalentWidth
 * supplies both the drawn width and the band width reported to callers. The fields never change
 * after construction and round-trip through the stream under their own names.
 */
package ilog.views.maps.graphic;

import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.IOException;

/**
 * A decoration that strokes the path with a wide line, for example to underline a road.
 */
public class IlvStrokedPathDecoration implements IlvPathDecoration, IlvPersistentObject
{
    private final float width;
    private final boolean zoomable;
    private final int cap;
    private final int join;
    private final float miterLimit;

    /**
     * Creates a stroked decoration.
     * @param width The line width, in pixels, or in manager units when <code>zoomable</code>.
     * @param zoomable Whether the width follows the zoom of the view.
     * @param cap The end cap, a <code>BasicStroke.CAP_...</code> value.
     * @param join The line join, a <code>BasicStroke.JOIN_...</code> value.
     * @param miterLimit The miter limit, at least 1.
     */
    public IlvStrokedPathDecoration(float width, boolean zoomable, int cap, int join,
                                    float miterLimit)
    {
        // Values are not checked here; the BasicStroke built in draw rejects a negative width, an
        // unknown cap or join, or a miter limit below 1 with a miter join.
        this.width = width;
        this.zoomable = zoomable;
        this.cap = cap;
        this.join = join;
        this.miterLimit = miterLimit;
    }

    /**
     * Reads the decoration from a stream.
     * @exception IlvReadFileException If a field is missing.
     */
    public IlvStrokedPathDecoration(IlvInputStream stream) throws IlvReadFileException
    {
        this(stream.readFloat("width"), stream.readBoolean("zoomable"), stream.readInt("cap"),
             stream.readInt("join"), stream.readFloat("miterLimit"));
    }

    public void write(IlvOutputStream stream) throws IOException
    {
        stream.write("width", width);
        stream.write("zoomable", zoomable);
        stream.write("cap", cap);
        stream.write("join", join);
        stream.write("miterLimit", miterLimit);
    }

    /** Returns the line width. */
    public float getWidth()
    {
        return width;
    }

    /** Returns whether the width follows the zoom of the view. */
    public boolean isZoomable()
    {
        return zoomable;
    }

    /** Returns the end cap. */
    public int getCap()
    {
        return cap;
    }

    /** Returns the line join. */
    public int getJoin()
    {
        return join;
    }

    /** Returns the miter limit. */
    public float getMiterLimit()
    {
        return miterLimit;
    }

    public float equivalentWidth(IlvTransformer t)
    {
        // A zoomable width of 2 under a transformer with zoom factor 3 gives 6 pixels; without a
        // transformer, or when not zoomable, the width is returned as is.
        return zoomable && t != null ? (float) (width * t.zoomFactor()) : width;
    }

    public void draw(Graphics2D g, Shape path, IlvTransformer t)
    {
        // The path is transformed before stroking so the stroke itself is not scaled: the drawn
        // line is exactly equivalentWidth pixels wide.
        Shape s = t == null ? path : t.getAffineTransform().createTransformedShape(path);
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(equivalentWidth(t), cap, join, miterLimit));
        g.draw(s);
        // Restores the caller's stroke so later drawing on g is unaffected.
        g.setStroke(old);
    }
}
