package ilog.views.maps.beans;

import com.ibm.icu.text.NumberFormat;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.TransformerListener;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.text.internal.IlvICUNumberFormatFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * 
 * Computes and draws the scale of a manager view for
 * {@link ilog.views.maps.beans.IlvScaleBar}.
 */

final class IlvScaleBarImpl {
    /**
     * The constant to display a scale bar with one segment of scale line in the
     * middle.
     */
    public static final int SIMPLE_SCALE_CENTER = 0;

    /**
     * The constant to display a scale bar with scale divisions.
     */
    public static final int DASH_SCALE_EVEN = 1;

    /**
     * The constant to display a scale bar with scale divisions and a double
     * scale line.
     */
    public static final int DOUBLE_DASH_SCALE_EVEN = 2;

    /**
     * The constant to display a scale bar with scale divisions that is
     * typically used in monochromatic displays.
     */
    public static final int DASH_SCALE_ODD = 3;

    /**
     * The constant to display a scale bar with scale divisions and a double
     * scale line typically used in monochromatic displays.
     */
    public static final int DOUBLE_DASH_SCALE_ODD = 4;

    /**
     * The constant to display a scale bar with a simple line at the bottom of
     * the scale.
     */
    public static final int SIMPLE_SCALE_BOTTOM = 5;

    /**
     * The constant to display an empty scale bar.
     */
    public static final int SCALE_EMPTY = 6;

    /**
     * The constant to display an empty scale bar with a double scale line.
     */
    public static final int DOUBLE_SCALE_EMPTY = 7;

    /**
     * The constant to display a single scale value.
     */
    public static final int UNIQUE_LABEL = 10;

    /**
     * The constant to display three values: 0, the near limit and the far limit
     * of the scale bar.
     */
    public static final int THREE_LABELS = 11;

    IlvManagerView view = null;

    /**
     * Any value that is not one of the style constants draws like SIMPLE_SCALE_CENTER.
     */
    int scaleStyle = DASH_SCALE_EVEN;

    /**
     * Text modes (10 and 11) are numbered apart from the styles. Any other value draws no labels.
     */
    int scaleTextMode = UNIQUE_LABEL;

    int marginWidth = 2;

    int marginHeight = 4;

    int textSpacing = 2;

    int scaleHeight = 4;

    boolean alternateFill = false;

    IlvGraphic graphic = null;

    /**
     * Reused on every paint to map the graphic onto the scale area.
     */
    IlvTransformer transformer = new IlvTransformer();

    /**
     * Number of divisions in the drawn scale. It also sets the preferred width and the value of
     * the first-division label.
     */
    final static int DIVISION_COUNT = 5;

    Color alternateScaleColor = Color.yellow;

    /**
     * Unit of the last computed scale value. It stays null until updateScale converts with a
     * non-null near unit; until then labels carry no unit suffix.
     */
    IlvLinearUnit displayUnit = null;

    IlvLinearUnit nearUnit = IlvLinearUnit.METER;

    IlvLinearUnit farUnit = IlvLinearUnit.KILOMETER;

    /**
     * Compared in near units. With METER and KILOMETER, lengths of 100000 meters or more are shown
     * in kilometers.
     */
    double farLimit = 100000;

    /**
     * Normally two powers of ten below the magnitude of the measured length. When negative, its
     * absolute value is the number of fraction digits in the labels.
     */
    int scaleExponent = 0;

    /**
     * -1 means no scale has been computed yet. Paint retries the computation while this is
     * negative.
     */
    double scaleValue = -1;

    /**
     * Pixels per display unit, so scaleValue * pixelsPerUnit is the bar length in pixels.
     */
    double pixelsPerUnit = 0;

    TransformerListener transformerListener = null;

    IlvRect graphicRect = null;

    IlvMapScaleComputation scaleComputation = new IlvMapScaleComputation();

    /**
     * Returns the object used to compute the scale of the view.
     */
    public IlvMapScaleComputation getScaleComputation() {
        return scaleComputation;
    }

    /**
     * Sets the object used to compute the scale of the view.
     */
    public void setScaleComputation(IlvMapScaleComputation scaleComputation) {
        this.scaleComputation = scaleComputation;
    }

    /**
     * This method can be called to access the manager view associated with this
     * {@link IlvScaleBar}.
     * 
     * @return The manager view associated with this scale bar.
     */
    public IlvManagerView getView() {
        return view;
    }

    /**
     * Specifies the graphic associated with the scale.
     * 
     */
    public void setGraphic(IlvGraphic graphic) {
        this.graphic = graphic;
    }

    /**
     * Gets the current graphic associated with the scale. Returns a reference to
     * the graphic itself, not a copy.
     * 
     */
    public IlvGraphic getGraphic() {
        return graphic;
    }

    public IlvScaleBarImpl() {
    }

    /**
     * Specifies what scale style
     * {@link ilog.views.maps.beans.IlvScaleBarImpl#paint(java.awt.Graphics, Dimension, Color, Color, FontMetrics)}
     * method would draw. The default style is
     * {@link ilog.views.maps.beans.IlvScaleBarImpl#DASH_SCALE_EVEN}.
     * 
     * <p align=center> | | | | | | | | | | DASH_SCALE (unsorted) </p>
     * <p align=center>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr>
     * <td>SIMPLE_SCALE_CENTER</td>
     * <td>SIMPLE_SCALE_BOTTOM</td>
     * <td>SCALE_EMPTY</td>
     * <td>DOUBLE_SCALE_EMPTY</td>
     * </tr>
     * <tr>
     * <td>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr>
     * <td width="20%"><img src="images/simplecenter.gif"></td></tr>
     * </table>
     * </td>
     * <td>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr>
     * <td width="20%"><img src="images/simplebott.gif"></td></tr>
     * </table>
     * </td>
     * <td>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr>
     * <td width="20%"><img src="images/empty.gif"></td></tr>
     * </table>
     * </td>
     * <td>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr>
     * <td width="20%"><img src="images/emptydu.gif"></td></tr>
     * <tr>
     * <td width="20%">&nbsp;</td></tr>
     * </table>
     * </td>
     * </tr>
     * </table>
     * </p>
     * <p align=center>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr><td>DASH_SCALE_EVEN</td><td>DOUBLE_DASH_SCALE_EVEN</td><td>
     * DASH_SCALE_ODD</td><td>DOUBLE_DASH_SCALE_ODD </td></tr>
     * <tr>
     * <td>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr><td width="20%"><img src="images/DSE.gif"></td></tr>
     * </table></td><td>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr><td width="20%"><img src="images/DDSE.gif"></td></tr>
     * </table></td><td>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr><td width="20%"><img src="images/DSO.gif"></td></tr>
     * </table></td><td>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr><td width="20%"><img src="images/DDSO.gif"></td></tr>
     * <tr><td width="20%">&nbsp;</td></tr>
     * </table></td></tr>
     * </table>
     * </p>
     */
    public void setScaleStyle(int style) {
        scaleStyle = style;
    }

    /**
     * Returns the current scale style.
     */
    public int getScaleStyle() {
        return scaleStyle;
    }

    /**
     * Specifies what scale text mode
     * {@link ilog.views.maps.beans.IlvScaleBarImpl#paint(java.awt.Graphics, Dimension, Color, Color, FontMetrics)}
     * method would draw. The default mode is
     * {@link ilog.views.maps.beans.IlvScaleBarImpl#UNIQUE_LABEL}.
     * 
     * <p align=center>SCALE TEXT MODE</p>
     * <p align=center>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr>
     * <td>UNIQUE_LABEL</td>
     * <td>THREE_LABELS</td>
     * </tr>
     * <tr>
     * <td>
     * <table border=0 cellpadding=3 cellspacing=0 width="101">
     * <tr>
     * <td align="center">Scale (mi/km)</td></tr>
     * <tr>
     * <td height=20 align="center">
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr><td width="20%"><img src="images/simplecenter.gif"></td></tr>
     * </table>
     * </td></tr>
     * </table>
     * </td>
     * <td>
     * <table border=0 cellpadding=3 cellspacing=0 width="70%">
     * <tr valign=top>
     * <td align=left>0</td>
     * <td align=center>
     * <table border=1 cellpadding=3 cellspacing=0>
     * <tr>
     * <td width="20%"><img src="images/simplebott.gif"></td></tr></table></td>
     * <td align=right>20km</td></tr>
     * </table>
     * </td>
     * </tr>
     * </table>
     * </p>
     */
    public void setScaleTextMode(int textMode) {
        scaleTextMode = textMode;
    }

    /**
     * Returns the current scale text mode.
     */
    public int getScaleTextMode() {
        return scaleTextMode;
    }

    /**
     * Specifies the width of the margin.
     */
    public void setMarginWidth(int width) {
        // Negative values are ignored and the previous margin is kept.
        if (width >= 0) {
            marginWidth = width;
        }
    }

    /**
     * Returns the current value of the margin width.
     */
    public int getMarginWidth() {
        return marginWidth;
    }

    /**
     * Specifies the height of the margin.
     */
    public void setMarginHeight(int height) {
        if (height >= 0) {
            marginHeight = height;
        }
    }

    /**
     * Returns the current value of the margin height.
     */
    public int getMarginHeight() {
        return marginHeight;
    }

    /**
     * Specifies space between scales and labels.
     */
    public void setTextSpacing(int spacing) {
        if (spacing >= 0) {
            textSpacing = spacing;
        }
    }

    /**
     * Returns the current value of the text spacing.
     */
    public int getTextSpacing() {
        return textSpacing;
    }

    /**
     * Specifies the height of the scale.
     */
    public void setScaleHeight(int height) {
        // The height must be positive; zero or negative values are ignored.
        if (height > 0) {
            scaleHeight = height;
        }
    }

    /**
     * Returns the height of the scale.
     */
    public int getScaleHeight() {
        return scaleHeight;
    }

    /**
     * Specifies the alternate scale color for some scale styles.
     */
    public void setAlternateScaleColor(Color color) {
        alternateScaleColor = color;
    }

    /**
     * Returns alternate scale color.
     */
    public Color getAlternateScaleColor() {
        return alternateScaleColor;
    }

    /**
     * Specifies the far limit of the scale bar.
     */
    public void setFarLimit(double value, Dimension size) {
        // Negative limits are ignored, but the scale is recomputed either way.
        if (value >= 0) {
            farLimit = value;
        }
        updateScale(size);
    }

    /**
     * Returns the far limit of the scale bar.
     */
    public double getFarLimit() {
        return farLimit;
    }

    /**
     * Specifies near scale bar (usually, abbreviated units).
     */
    public void setNearUnit(IlvLinearUnit unit, Dimension size) {
        // With a null near unit, updateScale keeps the length in meters and never uses the far
        // unit.
        nearUnit = unit;
        updateScale(size);
    }

    /**
     * Returns linear unit of near scale.
     */
    public IlvLinearUnit getNearUnit() {
        return nearUnit;
    }

    /**
     * Specifies far scale bar (usually, full name units).
     */
    public void setFarUnit(IlvLinearUnit unit, Dimension size) {
        farUnit = unit;
        updateScale(size);
    }

    /**
     * Returns linear unit of far scale.
     */
    public IlvLinearUnit getFarUnit() {
        return farUnit;
    }

    /**
     * Returns the preferred size of the scale bar.
     */
    public Dimension getPreferredSize(FontMetrics fm) {

        int maxSizeOfText = 0;
        if (fm != null) {
            maxSizeOfText = fm.getHeight();
        }
        // Five divisions, each five scale heights wide. With the defaults: 2*2 + 5*4*5 = 104 wide,
        // and 2*4 + 4 + 2 = 14 plus the text height.
        int graphicWidth = 2 * marginWidth + 5 * scaleHeight
                * DIVISION_COUNT;
        int graphicHeight = 2 * marginHeight + scaleHeight + textSpacing
                + maxSizeOfText;
        return new Dimension(graphicWidth, graphicHeight);
    }

    /**
     * Returns the minimum size of this component's bounding box that is
     * necessary for the correct layout and display of its contents.
     */
    public Dimension getMinimumSize(FontMetrics fm) {
        int maxSizeOfText = 0;
        if (fm != null) {
            maxSizeOfText = fm.getHeight();
        }
        // Leaves room for one division only: 2*2 + 5*4 = 24 wide with the defaults.
        int graphicWidth = 2 * marginWidth + 5 * scaleHeight;
        int graphicHeight = 2 * marginHeight + scaleHeight + textSpacing
                + maxSizeOfText;
        return new Dimension(graphicWidth, graphicHeight);
    }

    /**
     * Component paint method.
     * 
     */
    public void paint(Graphics g, Dimension size, Color bg, Color fg,
            FontMetrics metrics) {

        // Nothing is drawn for an empty component.
        if (size.width <= 0 || size.height <= 0) {
            return;
        }
        g.setColor(bg);
        // The fill stops one pixel short on the right and bottom; the sunken border covers that
        // pixel.
        g.fillRect(0, 0, size.width - 1, size.height - 1);
        g.draw3DRect(0, 0, size.width - 1, size.height - 1, false);

        // x and y coordinates for scale drawing
        int x = marginWidth;

        int textHeight = (int) metrics.getHeight();
        // Labels occupy the top band, so the scale starts below the margin, one text line and the
        // spacing.
        int y = textSpacing + textHeight + marginHeight;

        if (view != null) {
            // A negative value means the scale was never computed, e.g. because the view had no
            // width yet. If it still fails, only the background is drawn.
            if (scaleValue < 0) {
                updateScale(size);
            }
            if (scaleValue < 0) {
                return;
            }
        }

        // Scale height
        int finalScaleHeight = scaleHeight;
        double widthOfScale = scaleValue * pixelsPerUnit;
        // Without a view, the usable width is split by integer division, e.g. (104 - 2*2) / 5 = 20
        // pixels per division.
        double pixelsPerDivision = (view != null) ? scaleValue
                / DIVISION_COUNT * pixelsPerUnit : (double) ((size.width - 2
                * marginWidth)
                / DIVISION_COUNT);
        // The graphic is centered here; the drawing methods center the scale themselves
        int graphicX = x + (size.width - 2 * marginWidth - (int) Math
                .rint(pixelsPerDivision * DIVISION_COUNT)) / 2;

        /**
         * Drawing of a graphic is performed here
         */
        IlvGraphic g1 = getGraphic();
        // A graphic, if set, replaces the built-in scale and is stretched over the rectangle the
        // scale would fill.
        if (g1 != null) {
            IlvRect boundingBox = g1.boundingBox();
            if (graphicRect == null) {
                graphicRect = new IlvRect();
            }
            graphicRect.reshape(graphicX, y, (float) (pixelsPerDivision
                    * DIVISION_COUNT), (float) finalScaleHeight);
            // Maps the graphic's own bounding box onto the scale rectangle, reusing one
            // transformer.
            IlvTransformer.computeTransformer(boundingBox,
                                              graphicRect,
                                              transformer);
            g1.draw(g, transformer);
        }
        /**
         * Draw Horizontal Scale
         */
        if (g1 == null) {
            switch (scaleStyle) {
            case SIMPLE_SCALE_CENTER: {

                drawSimpleScale(x, y, size.width - 2 * marginWidth,
                        finalScaleHeight, pixelsPerDivision, g, false, fg);
                break;
            }
            case DASH_SCALE_EVEN: {
                drawDashScale(x, y, size.width - 2 * marginWidth,
                              finalScaleHeight, pixelsPerDivision, 0,
                              g, Boolean.FALSE, fg);
                break;
            }
            case DOUBLE_DASH_SCALE_EVEN: {
                // Double styles draw two rows of half height. The second row starts at parity 1,
                // so its colors alternate against the first. With an odd height such as 5, each
                // row is 2 pixels high.
                drawDashScale(x, y, size.width - 2 * marginWidth, finalScaleHeight
                        / 2, pixelsPerDivision, 0, g, Boolean.FALSE, fg);
                drawDashScale(x, y + scaleHeight / 2, size.width - 2
                        * marginWidth, finalScaleHeight / 2,
                        pixelsPerDivision, 1, g, Boolean.FALSE, fg);
                break;
            }

            case DASH_SCALE_ODD: {
                drawDashScale(x, y, size.width - 2 * marginWidth,
                              finalScaleHeight, pixelsPerDivision, 0, g, Boolean.TRUE, fg);
                break;
            }
            case DOUBLE_DASH_SCALE_ODD: {
                drawDashScale(x, y, size.width - 2 * marginWidth, finalScaleHeight
                        / 2, pixelsPerDivision, 0, g, Boolean.TRUE, fg);
                drawDashScale(x, y + scaleHeight / 2, size.width - 2
                        * marginWidth, finalScaleHeight / 2,
                        pixelsPerDivision, 1, g, Boolean.TRUE, fg);
                break;
            }
            case SIMPLE_SCALE_BOTTOM: {
                drawSimpleScale(x, y, size.width - 2 * marginWidth,
                        finalScaleHeight, pixelsPerDivision, g, true, fg);
                break;
            }
            case SCALE_EMPTY: {
                // A null fill draws outlined divisions only.
                drawDashScale(x, y, size.width - 2 * marginWidth,
                        finalScaleHeight, pixelsPerDivision, 0, g, null, fg);
                break;
            }
            case DOUBLE_SCALE_EMPTY: {
                drawDashScale(x, y, size.width - 2 * marginWidth, finalScaleHeight
                        / 2, pixelsPerDivision, 0, g, null, fg);
                drawDashScale(x, y + scaleHeight / 2, size.width - 2
                        * marginWidth, finalScaleHeight / 2,
                        pixelsPerDivision, 1, g, null, fg);
                break;
            }
            default: {
                drawSimpleScale(x, y, size.width - 2 * marginWidth,
                        finalScaleHeight, pixelsPerDivision, g, false, fg);
                break;
            }
            }
        }

        /*
         * Draw values
         */
        switch (scaleTextMode) {
        case UNIQUE_LABEL: {
            drawLabels(g, true, fg, metrics, size);
            break;
        }
        case THREE_LABELS: {
            drawLabels(g, false, fg, metrics, size);
            break;
        }
        // Unknown text modes draw no labels.
        default:
            break;
        }
    }

    private void drawSimpleScale(int x, int y, int width, int height,
            double pixelsPerDivision, Graphics g, boolean position, 
            Color fg) {
        // The bar length is rounded once, and the bar is centered in the usable width.
        int xDisplaced = (int) Math.rint(pixelsPerDivision * DIVISION_COUNT);
        int xDisplaced2 = 0;
        int yDisplaced2 = 0;
        int yDisplaced3 = x + (width - xDisplaced) / 2;
        // When position is true, the horizontal line runs along the bottom of the ticks; when
        // false, it runs through their middle.
        int yDisplaced = position ? y + height : y + height / 2;

        g.setColor(fg);
        g.drawLine(yDisplaced3, yDisplaced, yDisplaced3 + xDisplaced,
                yDisplaced);

        // Draws DIVISION_COUNT + 1 ticks, including one at each end. Each tick is rounded from the
        // start, so rounding errors do not accumulate.
        for (int count = 0; count <= DIVISION_COUNT; count++) {
            xDisplaced2 = yDisplaced3 + (int) Math.rint(count * pixelsPerDivision);
            yDisplaced2 = y;
            g.drawLine(xDisplaced2, yDisplaced2, xDisplaced2, yDisplaced2
                    + height);
        }

    }

    private void drawDashScale(int x, int y, int width, int height, 
                               double pixelsPerDivision, int newScale,
                               Graphics g, Boolean fill, Color fg) {

        int xDisplaced = (int) Math.rint(pixelsPerDivision * DIVISION_COUNT);
        int xDisplaced2 = x + (width - xDisplaced) / 2;

        // Both segment ends are rounded from the start, and each right edge equals the next left
        // edge, so segments neither leave gaps nor overlap.
        for (int count = 0; count < DIVISION_COUNT; count++) {
            int x1 = xDisplaced2
                    + (int) Math.rint(count * pixelsPerDivision);
            int x2 = xDisplaced2
                    + (int) Math.rint((count + 1) * pixelsPerDivision);
            // Even segments use the foreground and odd ones the alternate color. A TRUE fill swaps
            // them, and newScale shifts the parity.
            if ((newScale + count) % 2 == 0) {
                if ((fill != null) && fill.booleanValue()) {
                    g.setColor(alternateScaleColor);
                } else {
                    g.setColor(fg);
                }
            } else {
                if ((fill != null) && fill.booleanValue()) {
                    g.setColor(fg);
                } else {
                    g.setColor(alternateScaleColor);
                }
            }
            if (fill != null) {
                g.fillRect(x1, y, x2 - x1, height);
            } else {
                // Outlines always use the foreground, overriding the color picked above.
                g.setColor(fg);
                g.drawRect(x1, y, x2 - x1, height);
            }
        }
    }

    /** Updates the scale after a resize. */
    public void setSize(int width, int height, Dimension size) {
        // width and height are not used; the scale follows size.
        updateScale(size);
    }

    private void drawLabels(Graphics g, boolean uniqueLabel, Color fg, 
                            FontMetrics fm, Dimension size) {
        String scaleToDraw = null;
        int newWidth = size.width - 2 * marginWidth;
        int newHeight = 0;
        int newX = 0;
        int newY = 0;
        String scaleLabel = "";
        NumberFormat nf = IlvICUNumberFormatFactory
                .createInstance(IlvLocaleUtil.getCurrentULocale());
        // Fraction digits follow the scale magnitude. For example, a length of 3.72 gives a value
        // of 2.5 with scaleExponent -2 and up to two decimals; 372 gives 250 with scaleExponent 0
        // and no decimals.
        if (scaleExponent >= 0) {
            nf.setMaximumFractionDigits(0);
        } else {
            nf.setMaximumFractionDigits(-scaleExponent);
        }

        if (view != null) {
            if (uniqueLabel) {
                // Draw it centered.
                scaleLabel = nf.format(scaleValue);
                // The unit abbreviation is appended with no space.
                if (displayUnit != null) {
                    scaleLabel += ((IlvUnit) displayUnit).getLocalizedAbbreviation(
                                        IlvLocaleUtil.getCurrentLocale());
                }
                scaleToDraw = scaleLabel;
                newHeight = (int) fm.stringWidth(scaleToDraw);
                int newHeight2 = marginHeight + (int) fm.getHeight();
                // Centered horizontally, with the baseline one text height below the top margin.
                int newX2 = marginWidth + (newWidth - newHeight) / 2;
                g.setColor(fg);
                g.drawString(scaleToDraw, newX2, newHeight2);
            } else {

                double newMarginWidth = scaleValue * pixelsPerUnit + 0.5;
                double newHeight3 = 0;
                boolean drawZero = false;
                // Draw first the 0, then the middle one and finally the last.
                int newX2 = 0;
                int newY2 = 0;
                newHeight = (int) fm.stringWidth("0");
                newX2 = marginWidth + (newWidth - newHeight) / 2;
                newY2 = marginHeight + (int) fm.getHeight();
                // Places "0" so that its right edge lies at about the scale's left end. textMargin
                // records that edge.
                float zeroX = newX2 - (float) newMarginWidth / 2F - (newHeight / 2F);
                newX = (int) zeroX;
                newY = newY2;
                double textMargin = 0;
                textMargin = zeroX + newHeight;

                //
                // Compute label of 1/5th division
                //
                {
                    scaleLabel = nf.format(scaleValue / DIVISION_COUNT);
                    // Roughly centered on the first division tick. It is drawn, together with the
                    // "0", only if it starts right of the "0".
                    newHeight3 = newX2
                            - (float) newMarginWidth
                            / 2F
                            - fm.stringWidth(scaleLabel)
                            / 2F
                            + ((float) (scaleValue * pixelsPerUnit)
                            / DIVISION_COUNT + 0.5F);
                    if (newHeight3 > textMargin) {
                        drawZero = true;
                        g.setColor(fg);
                        g.drawString("0", newX, newY);
                        g.setColor(fg);
                        g.drawString(scaleLabel, (int) newHeight3, newY);
                    }
                }

                //
                // Compute the big scale label. Check that if this label would
                // touch the previous 0 or 1/5th.
                // In that case, just don't draw the label and just check now
                // that the 0 has been drawn.
                //
                {
                    scaleLabel = nf.format(scaleValue);
                    if (displayUnit != null) {
                        scaleLabel = scaleLabel +
                            ((IlvUnit) displayUnit).getLocalizedAbbreviation(
                                IlvLocaleUtil.getCurrentLocale());
                    }

                    newHeight = fm.stringWidth(scaleLabel);
                    // The label's right end lies near the scale's right end. It is drawn only if
                    // it starts right of the "0".
                    newHeight3 = (float) newX2
                        + (float) ((scaleValue * pixelsPerUnit) / 2
                         + 0.5) - newHeight;
                    if (newHeight3 > textMargin) {
                        g.setColor(fg);
                        // The "0" is drawn at most once.
                        if (!drawZero) {
                            g.drawString("0", newX, newY);
                        }
                        g.drawString(scaleLabel, (int) newHeight3, newY);
                    }
                }

            }
        } else {
            scaleLabel = "Scale";
            if (nearUnit != null) {
                scaleLabel = scaleLabel + " (" + ((IlvUnit) nearUnit).getLocalizedAbbreviation(IlvLocaleUtil.getCurrentLocale());
                if (farUnit != null) {
                    scaleLabel = scaleLabel + " / " + ((IlvUnit) farUnit).getLocalizedAbbreviation(IlvLocaleUtil.getCurrentLocale());
                }
                scaleLabel += ")";
            }
            g.setColor(fg);
            g.drawString(scaleLabel, marginWidth, marginHeight + fm.getHeight());
        }
    }

    void updateScale(Dimension size) {
        if (view == null) {
            return;
        }
        // Usable width inside the horizontal margins. If this width or the view's width is not
        // positive, the previous scale is kept.
        int widthOfStones = size.width - 2 * marginWidth;
        if (widthOfStones <= 0) {
            return;
        }
        if (view.getSize().width <= 0) {
            return;
        }
        // Length covered by the usable width, in meters.
        double valueOfScale = getScaleComputation().
            computeScaleFactor(view) * widthOfStones;
        if (nearUnit != null) {
            // Both conversions start from the length in meters
            double convertedValue = nearUnit.fromMeters(valueOfScale);
            // The far unit is used only once the near value reaches farLimit, and the limit is
            // compared in near units.
            if (convertedValue >= farLimit && farUnit != null) {
                convertedValue = farUnit.fromMeters(valueOfScale);
                displayUnit = farUnit;
            } else {
                displayUnit = nearUnit;
            }
            valueOfScale = convertedValue;

        }
        // Derived from the unrounded length, so multiplying the rounded value by this gives its
        // bar length in pixels.
        pixelsPerUnit = widthOfStones / valueOfScale;
        // Picks the largest of 5, 2.5, 2 and 1 times a power of ten that does not exceed the
        // length. The first pass tests ten times those and normally fails. For 372: the power is
        // 100, and 5000 down to 1000 fail. Then 500 fails and 250 is taken, with scaleExponent 0.
        // The bar thus spans more than half the usable width and never more than all of it.
        double scaleExponentX = Math.floor(Math.log(valueOfScale)
                / Math.log(10));
        double px2 = Math.pow(10, scaleExponentX);
        scaleExponent = (int) scaleExponentX - 1;
        double[] steps = { 5 * 10 * px2, 25 * 1 * px2, 2 * 10 * px2,
                1 * 10 * px2 };
        int round = 0;
        while (steps[round] > valueOfScale) {
            round++;
            if (round >= steps.length) {
                round = 0;
                for (int code = 0; code < steps.length; code++) {
                    steps[code] *= .1;
                }
                scaleExponent--;
            }
        }
        scaleValue = steps[round];
    }

    double getScaleValue() {
        return scaleValue;
    }
}
