/*
 * Draws text along an arbitrary path by turning each glyph outline into a shape placed on that
 * path. The path is flattened into straight segments, and the glyphs are walked in order against a
 * running distance. Each glyph is put where its start distance falls and is turned to that
 * segment's direction. The glyph vector is built once in the constructor with a shared render
 * context, so one stroke serves many paths. length measures a path the same way, which is what
 * stretching relies on.
 */
package ilog.views.maps.label;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * A stroke that lays the glyphs of a text along a path instead of drawing a line: each glyph
 * is placed at its advance along the path, turned with the segment it falls on.
 */
class TextStroke implements Stroke
{
    /**
     * Identity transform with antialiasing and fractional metrics, so glyph advances are not
     * rounded to whole pixels.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private final GlyphVector glyphs;
    private final boolean stretchToFit;
    private final boolean repeat;

    /**
     * Creates a text stroke.
     * @param text The text.
     * @param font The font of the text.
     * @param stretchToFit Whether the glyphs are spread to fill the whole path.
     * @param repeat Whether the text is repeated until the end of the path.
     */
    TextStroke(String text, Font font, boolean stretchToFit, boolean repeat)
    {
        glyphs = font.createGlyphVector(FRC, text);
        this.stretchToFit = stretchToFit;
        this.repeat = repeat;
    }

    public Shape createStrokedShape(Shape path)
    {
        return createStrokedShape(path, 0);
    }

    /**
     * Returns the outlines of the glyphs laid along a path, their baseline moved by
     * <code>offset</code> to the left of the direction of the path (a negative offset moves it
     * to the right).
     */
    Shape createStrokedShape(Shape path, int offset)
    {
        GeneralPath result = new GeneralPath();
        int n = glyphs.getNumGlyphs();
        if (n == 0) {
            return result;
        }
        float textLength = (float) glyphs.getLogicalBounds().getWidth();
        // Example: a path 200 long and a text 100 wide give scale 2, which doubles each advance
        // and stretches the glyphs horizontally.
        float scale = stretchToFit ? length(path) / textLength : 1f;
        float[] c = new float[6];
        // done is the path length before the current segment and next is the distance where the
        // next glyph starts; a move adds no distance, so the text carries on across subpaths.
        float x0 = 0, y0 = 0, startX = 0, startY = 0, done = 0, next = 0;
        int i = 0;
        // Flatness 1 turns curves into lines within one unit, the same as length uses, so a
        // stretched text ends at the end of the path.
        for (PathIterator it = path.getPathIterator(null, 1); !it.isDone() && i < n; it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                x0 = startX = c[0];
                y0 = startY = c[1];
                continue;
            }
            if (type == PathIterator.SEG_CLOSE) {
                // A close acts as a line back to the start of the subpath.
                c[0] = startX;
                c[1] = startY;
            }
            float dx = c[0] - x0, dy = c[1] - y0;
            float len = (float) Math.hypot(dx, dy);
            double angle = Math.atan2(dy, dx);
            // Places every glyph whose start falls on this segment.
            while (i < n && next <= done + len) {
                // A zero-length segment gives t = 0 instead of dividing by zero.
                float t = len == 0 ? 0 : (next - done) / len;
                Point2D gp = glyphs.getGlyphPosition(i);
                AffineTransform at = new AffineTransform();
                // The steps act on the outline from last to first: move the glyph's own origin to
                // x 0, stretch it, shift the baseline, turn it, then place it on the path.
                at.translate(x0 + t * dx, y0 + t * dy);
                at.rotate(angle);
                at.translate(0, -offset);
                at.scale(scale, 1);
                at.translate(-gp.getX(), 0);
                result.append(at.createTransformedShape(glyphs.getGlyphOutline(i)), false);
                float advance = (float) glyphs.getGlyphMetrics(i).getAdvance() * scale;
                next += advance;
                i++;
                // With repeat the text starts over; the last glyph's positive advance makes next
                // grow on every pass, so the loop still ends with the path.
                if (i == n && repeat && advance > 0) {
                    i = 0;
                }
            }
            done += len;
            x0 = c[0];
            y0 = c[1];
        }
        return result;
    }

    private static float length(Shape path)
    {
        float[] c = new float[6];
        float x0 = 0, y0 = 0, sx = 0, sy = 0, total = 0;
        for (PathIterator it = path.getPathIterator(null, 1); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                x0 = sx = c[0];
                y0 = sy = c[1];
                continue;
            }
            if (type == PathIterator.SEG_CLOSE) {
                c[0] = sx;
                c[1] = sy;
            }
            total += (float) Math.hypot(c[0] - x0, c[1] - y0);
            x0 = c[0];
            y0 = c[1];
        }
        return total;
    }
}
