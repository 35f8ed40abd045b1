/*
 * Converts the width, pattern and colour of a MIF pen into a line rendering style. getLineStyle
 * first computes a width in screen pixels. It then reuses that width both for the line width,
 * scaled by the factor given at construction, and for the dash lengths.
 */
package ilog.views.maps.format.midmif;

import ilog.views.maps.IlvScaleController;
import ilog.views.maps.rendering.IlvMapLineRenderingStyle;

import java.awt.Color;

/**
 * Turns the MIF pens, <code>Pen (width, pattern, color)</code>, into line rendering styles.
 * Subclasses can change the way a pen is represented.
 * <ul>
 * <li>A width from 1 to 7 is in pixels; a width from 11 on is in tenths of points plus 10.
 * <li>Pattern 1 is an invisible pen, pattern 2 a solid one, the other patterns are dashed.
 * <li>The color is a 24-bit RGB value.
 * </ul>
 */
public class IlvMIFPenFactory {
    /**
     * Dashes of patterns 3 to 13, in pixels for a one-pixel pen.
     */
    private static final float[][] DASHES = {
        {1, 2}, {2, 2}, {4, 2}, {6, 2}, {8, 3}, {12, 3}, {16, 4},
        {8, 2, 2, 2}, {12, 2, 2, 2}, {8, 2, 2, 2, 2, 2}, {16, 3, 3, 3}
    };

    private final float widthFactor;

    /**
     * Creates a pen factory.
     * @param widthFactor The line width given per pixel of pen width.
     */
    public IlvMIFPenFactory(float widthFactor) {
        this.widthFactor = widthFactor;
    }

    /**
     * Returns the line style of a MIF pen; the arguments are in the order of the
     * <code>Pen</code> clause.
     * @param width The pen width.
     * @param pattern The pen pattern.
     * @param color The RGB color of the pen.
     */
    public IlvMapLineRenderingStyle getLineStyle(int width, int pattern, int color) {
        IlvMapLineRenderingStyle style = new IlvMapLineRenderingStyle();
        // Widths over 10 are tenths of points: width 20 is 1 point, or 25.4/72 ≈ 0.353 mm, which
        // is about 1.4 pixels on a 0.25 mm screen pixel. Widths 8 to 10 count as pixels, and
        // values below 1 become 1.
        float pixels = width > 10
            ? (width - 10) / 10f * 25.4f / 72f / (float) IlvScaleController.GetScreenPixelSizeMM()
            : Math.max(width, 1);
        style.setLineWidth(pixels * widthFactor);
        // an invisible pen draws with a transparent color
        style.setForeground(pattern == 1 ? new Color(0, true) : new Color(color));
        if (pattern >= 3) {
            // The table row is cloned so that scaling never alters the shared table. Patterns past
            // 13 wrap around; for example, 14 reuses the dashes of pattern 3.
            float[] dashes = DASHES[(pattern - 3) % DASHES.length].clone();
            for (int i = 0; i < dashes.length; i++) {
                // Dashes grow with the pen width, so pattern 4 with a 3-pixel pen gives {6, 6}.
                dashes[i] *= pixels;
            }
            style.setLineStyle(dashes);
        }
        return style;
    }
}
