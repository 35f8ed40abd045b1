package ilog.views.maps.graphic;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;

/**
 * An implementation of IlvPathDecoration where the decorations
 * are not drawn if all the path segments are outside the
 * clipping region used by the graphics context.
 */

public abstract class IlvClippedPathDecoration
    implements IlvPathDecoration
{
    /**
     * Constructor.
     * @param flatness The flatness used to flatten the decorated paths.
     */
    public IlvClippedPathDecoration(float flatness)
    {
        this.flatness = flatness;
    }

    /**
     * Constructor that reads from an input stream.
     * @param input The input stream.
     * @exception IlvReadFileException An error has occurred. 
     */
    public IlvClippedPathDecoration(IlvInputStream input)
        throws IlvReadFileException
    {
        // Reads the same key that write stores.
        flatness = input.readFloat("flatness");
    }
    
    /**
     * Writes to an output stream.
     * @param output The output stream.
     * @exception IOException when something goes wrong.
     */
    public void write(IlvOutputStream output) throws IOException
    {
        output.write("flatness", flatness);
    }

    /**
     * Returns the flatness of this decoration.
     */
    public float getFlatness()
    {
        return flatness;
    }

    // --------------------------------------------------------------
    // IlvPathDecoration
    // --------------------------------------------------------------

    /**
     * Draws this decoration into the path.
     * @param g The graphics context.
     * @param path The graphics path which to decorate
     * @param t The transformer used to draw
     */
    public void draw(Graphics2D g, Shape path, IlvTransformer t)
    {
        drawAlongPath(this, g, path, t);
    }

    /**
     * Draws the decoration only along the runs of the flattened path
     * whose segments intersect the clipping region.
     */
    static final void drawAlongPath(IlvClippedPathDecoration decoration,
                                    Graphics2D g,
                                    Shape path,
                                    IlvTransformer t)
    {
        // Passing a flatness yields a flattened iterator, so only move, line and close segments
        // arrive; curves become runs of lines.
        PathIterator pi = path.getPathIterator(null, decoration.getFlatness());
        float x0 = 0, y0 = 0, x = 0, y = 0;
        float sl = 0; // current cumulated segment length (distance)
        float vsl = 0; // visible spare length
        GeneralPath visible = null;
        float[] seg = new float[6];
        // Without a clip, every segment counts as visible.
        boolean clipped = (g.getClipBounds() != null);

        // x0 and y0 keep the move target of the current subpath; its close segment returns there.
        while (!pi.isDone()) {
            switch (pi.currentSegment(seg)) {
            case PathIterator.SEG_MOVETO:
                x = seg[0];
                y = seg[1];
                x0 = x;
                y0 = y;
                // A run going on into the next subpath moves there too, with no line between.
                if (visible != null)
                    visible.moveTo(x, y);
                break;
            case PathIterator.SEG_LINETO:
                float next_x = seg[0];
                float next_y = seg[1];
                float slen = visibleSegmentLength(decoration,
                                                  g,
                                                  x, y,
                                                  next_x, next_y,
                                                  t,
                                                  clipped);
                // Consecutive visible segments are gathered into one path. vsl records the
                // distance from the path start where that run begins, so the decoration stays in
                // step across hidden gaps.
                if (slen > 0) {
                    if (visible == null) {
                        visible = new GeneralPath();
                        visible.moveTo(x, y);
                        vsl = sl;
                    }
                    visible.lineTo(next_x, next_y);
                    sl += slen;
                } else {
                    // slen is negative here, so this adds the hidden length and hidden stretches
                    // still advance the distance. A zero-length segment also lands here and ends
                    // the current run.
                    sl -= slen;
                    if (visible != null) {
                        decoration.draw(g, visible, vsl, t);
                        visible = null;
                    }
                }
                x = next_x;
                y = next_y;
                break;
            case PathIterator.SEG_CLOSE:
                slen = visibleSegmentLength(decoration,
                                            g,
                                            x, y,
                                            x0, y0,
                                            t,
                                            clipped);
                if (slen > 0) {
                    if (visible == null) {
                        visible = new GeneralPath();
                        visible.moveTo(x, y);
                        vsl = sl;
                    }
                    visible.lineTo(x0, y0);

                    sl += slen;
                } else {
                    sl -= slen;
                    if (visible != null) {
                        decoration.draw(g, visible, vsl, t);
                        visible = null;
                    }
                }
                break;
            default:
            }
            pi.next();
        }
        // Flushes a run that reaches the end of the path.
        if (visible != null)
            decoration.draw(g, visible, vsl, t);
    }

    /**
     * Used to quickly compute the visibility of segments.
     * Returns the segment length, negated if the segment is outside the clip.
     */
    private static float visibleSegmentLength(IlvClippedPathDecoration decoration,
                                              Graphics g,
                                              float x,
                                              float y,
                                              float x2,
                                              float y2,
                                              IlvTransformer t,
                                              boolean clipped) {
        float len = (float)Math.sqrt((x2-x)*(x2-x) + (y2-y)*(y2-y));
        if (!clipped)
            return len;
        // Grows the segment's box by the decoration width plus one on each side, so a decoration
        // overhanging the segment still counts. Example: (0,0) to (10,0) with width 2 gives a box
        // at (-3,-3) sized 16 by 6.
        float ew = decoration.equivalentWidth(t)+1;
        float xmin = (x2 < x) ? x2 : x;
        float ymin = (y2 < y) ? y2 : y;
        IlvRect r = new IlvRect(xmin-ew,
                                ymin-ew,
                                ((x2-x < 0) ? -(x2-x) : (x2-x))+2*ew,
                                ((y2-y < 0) ? -(y2-y) : (y2-y))+2*ew);
        // The box is in path coordinates and is moved to device space before being tested against
        // the clip.
        if ((t != null) && !t.isIdentity()) {
            t.apply(r);  // Apply transformer
        }
        // One pixel is added to width and height to cover what the int casts drop.
        return (g.hitClip((int)r.x, (int)r.y, 1+(int)r.width, 1+(int)r.height)) ? len : -len;
    }

    /**
     * Draws this decoration along this path.
     * @param g The graphics context.
     * @param path The graphic path along which to draw.
     * @param distance The distance along the whole path at which this part starts.
     * @param t The transformer used to draw
     */
    public abstract void draw(Graphics2D g, Shape path, float distance, IlvTransformer t);

    public abstract IlvRect boundingBox(Shape path, IlvRect selectionHandleSize, IlvTransformer t);

    public abstract float equivalentWidth(IlvTransformer t);

    private float flatness;
}
