package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerView;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.maps.IlvLinearUnit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * 
 * A <code>java.awt</code> component that displays the scale of a manager view.
 * This class can be used as an ActiveX or JavaBeans component.
 */

public class IlvScaleBar extends Component {
    /**
     * The constant to display a scale bar with one segment of scale line in the
     * middle.
     * 
     * @see ilog.views.maps.beans.IlvScaleBarImpl
     */
    public static final int SIMPLE_SCALE_CENTER = IlvScaleBarImpl.SIMPLE_SCALE_CENTER;

    /**
     * The constant to display a scale bar with scale divisions.
     * 
     * @see ilog.views.maps.beans.IlvScaleBarImpl
     */
    public static final int DASH_SCALE_EVEN = IlvScaleBarImpl.DASH_SCALE_EVEN;

    /**
     * The constant to display a scale bar with scale divisions and a double
     * scale line.
     * 
     * @see ilog.views.maps.beans.IlvScaleBarImpl
     */
    public static final int DOUBLE_DASH_SCALE_EVEN = IlvScaleBarImpl.DOUBLE_DASH_SCALE_EVEN;

    /**
     * The constant to display a scale bar with scale divisions that is
     * typically used in monochromatic displays.
     * 
     * @see ilog.views.maps.beans.IlvScaleBarImpl
     */
    public static final int DASH_SCALE_ODD = IlvScaleBarImpl.DASH_SCALE_ODD;

    /**
     * The constant to display a scale bar with scale divisions and a double
     * scale line typically used in monochromatic displays.
     * 
     * @see ilog.views.maps.beans.IlvScaleBarImpl
     */
    public static final int DOUBLE_DASH_SCALE_ODD = IlvScaleBarImpl.DOUBLE_DASH_SCALE_ODD;

    /**
     * The constant to display a scale bar with a simple line at the bottom of
     * the scale.
     * 
     * @see ilog.views.maps.beans.IlvScaleBarImpl
     */
    public static final int SIMPLE_SCALE_BOTTOM = IlvScaleBarImpl.SIMPLE_SCALE_BOTTOM;

    /**
     * The constant to display an empty scale bar.
     * 
     * @see ilog.views.maps.beans.IlvScaleBarImpl
     */
    public static final int SCALE_EMPTY = IlvScaleBarImpl.SCALE_EMPTY;

    /**
     * The constant to display an empty scale bar with a double scale line.
     * 
     * @see ilog.views.maps.beans.IlvScaleBarImpl
     */
    public static final int DOUBLE_SCALE_EMPTY = IlvScaleBarImpl.DOUBLE_SCALE_EMPTY;

    /**
     * The constant to display a single scale value.
     * 
     * @see ilog.views.maps.beans.IlvScaleBarImpl
     */
    public static final int UNIQUE_LABEL = IlvScaleBarImpl.UNIQUE_LABEL;

    /**
     * The constant to display three values: 0, the near limit and the far
     * limit of the scale bar.
     * 
     * @see ilog.views.maps.beans.IlvScaleBarImpl
     */
    public static final int THREE_LABELS = IlvScaleBarImpl.THREE_LABELS;

    /**
     * All state and drawing live in this helper; the component forwards to it and adds only
     * repaints, its own size, and its font and colors.
     */
    IlvScaleBarImpl impl = new IlvScaleBarImpl();

    /**
     * This method can be called to specify the manager view associated with
     * this {@link IlvScaleBar}.
     * 
     * @param view The map manager.
     */
    public void setView(IlvManagerView view) {
        // The listener is created once and reused, so the same object can later be removed from a
        // view.
        if (impl.transformerListener == null) {
            impl.transformerListener = new TransformerListener() {
                public void transformerChanged(TransformerChangedEvent event) {
                    // Runs on every zoom or pan of the view. The scale is recomputed for this
                    // component's current size before the repaint.
                    impl.updateScale(getSize());
                    repaint();
                }

            };
        } else if (impl.view != null) {
            // Detach from the previous view before switching. Otherwise that view would keep
            // recomputing and repainting this bar after it has been replaced.
            impl.view
                    .removeTransformerListener(impl.transformerListener);
        }
        // A null view only detaches. Paint then splits the usable width into equal divisions and
        // draws no labels.
        impl.view = view;
        if (impl.view != null) {
            // Compute the scale before listening, so the first paint already has a value to draw.
            impl.updateScale(getSize());
            impl.view.addTransformerListener(impl.transformerListener);
        }
        repaint();
    }

    /**
     * This method can be called to access the manager view associated with this
     * {@link IlvScaleBar}.
     * 
     * @return The manager view associated with this scale bar.
     */
    public IlvManagerView getView() {
        return impl.getView();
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
        // Style changes do not recompute the scale; they only need a repaint.
        impl.setScaleStyle(style);
        repaint();
    }

    /**
     * Returns the current scale style.
     */
    public int getScaleStyle() {
        return impl.getScaleStyle();
    }

    /**
     * Specifies what scale text mode
     * {@link ilog.views.maps.beans.IlvScaleBarImpl#paint(java.awt.Graphics, Dimension, Color, Color, FontMetrics)}
     * method would draw.
     * 
     * The default mode is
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
        // This does not repaint, so the new mode shows at the next paint.
        impl.setScaleTextMode(textMode);
    }

    /**
     * Returns the current scale text mode.
     */
    public int getScaleTextMode() {
        return impl.getScaleTextMode();
    }

    /**
     * Specifies the width of the margin.
     */
    public void setMarginWidth(int width) {
        // Margin, spacing and height setters neither recompute the scale nor repaint. The helper
        // ignores negative values.
        impl.setMarginWidth(width);
    }

    /**
     * Returns the current value of the margin width.
     */
    public int getMarginWidth() {
        return impl.getMarginWidth();
    }

    /**
     * Specifies the height of the margin.
     */
    public void setMarginHeight(int height) {
        impl.setMarginHeight(height);
    }

    /**
     * Returns the current value of the margin height.
     */
    public int getMarginHeight() {
        return impl.getMarginHeight();
    }

    /**
     * Specifies space between scales and labels.
     */
    public void setTextSpacing(int spacing) {
        impl.setTextSpacing(spacing);
    }

    /**
     * Returns the current value of the text spacing.
     */
    public int getTextSpacing() {
        return impl.getTextSpacing();
    }

    /**
     * Specifies the height of the scale.
     */
    public void setScaleHeight(int height) {
        impl.setScaleHeight(height);
    }

    /**
     * Returns the height of the scale.
     */
    public int getScaleHeight() {
        return impl.getScaleHeight();
    }

    /**
     * Specifies the alternate scale color for some scale styles.
     */
    public void setAlternateScaleColor(Color color) {
        impl.setAlternateScaleColor(color);
    }

    /**
     * Returns alternate scale color.
     */
    public Color getAlternateScaleColor() {
        return impl.getAlternateScaleColor();
    }

    /**
     * Specifies the far limit of the scale bar.
     */
    public void setFarLimit(double value) {
        // The current size is passed so the helper can recompute the scale before the repaint.
        impl.setFarLimit(value, getSize());
        repaint();
    }

    /**
     * Returns the far limit of the scale bar.
     */
    public double getFarLimit() {
        return impl.getFarLimit();
    }

    /**
     * Specifies near scale bar (usually, abbreviated units).
     */
    public void setNearUnit(IlvLinearUnit unit) {
        // A unit change can switch the displayed unit, so the scale is recomputed for the current
        // size.
        impl.setNearUnit(unit, getSize());
        repaint();
    }

    /**
     * Returns linear unit of near scale.
     */
    public IlvLinearUnit getNearUnit() {
        return impl.getNearUnit();
    }

    /**
     * Specifies far scale bar (usually, full name units).
     */
    public void setFarUnit(IlvLinearUnit unit) {
        impl.setFarUnit(unit, getSize());
        repaint();
    }

    /**
     * Returns linear unit of far scale.
     */
    public IlvLinearUnit getFarUnit() {
        return impl.getFarUnit();
    }

    /**
     * Returns the preferred size of the scale bar.
     */
    @Override
    public Dimension getPreferredSize() {
        // Without a font the text height counts as zero, and the size then covers only the
        // margins, spacing and scale.
        Font font = getFont();
        FontMetrics fm = null;
        if (font != null) {
            fm = getFontMetrics(font);
        }
        return impl.getPreferredSize(fm);
    }

    /**
     * Returns the minimum size of this component's bounding box that is
     * necessary for the correct layout and display of its contents.
     */
    @Override
    public Dimension getMinimumSize() {

        Font font = getFont();
        FontMetrics fm = null;
        if (font != null) {
            fm = getFontMetrics(font);
        }
        return impl.getMinimumSize(fm);
    }

    /**
     * Specifies the {@link ilog.views.IlvGraphic} to display in place of the
     * scale.
     * 
     */
    public void setGraphic(IlvGraphic graphic) {
        // The graphic replaces the drawn divisions at the next paint. Labels are still drawn above
        // it.
        impl.setGraphic(graphic);
    }

    /**
     * Gets the current graphic associated with the scale.
     */
    public IlvGraphic getGraphic() {
        return impl.getGraphic();
    }

    /**
     * Component paint method.
     * 
     */
    @Override
    public void paint(Graphics g) {
        // Background, foreground and font come from this component; the helper does all the
        // drawing.
        impl.paint(g, getSize(), getBackground(), getForeground(),
                getFontMetrics(getFont()));
    }

    /** Resizes the component and updates the scale. */
    @Override
    public void setSize(int width, int height) {
        // The component is resized first, so getSize() already returns the new size when the scale
        // is recomputed.
        super.setSize(width, height);
        impl.setSize(width, height, getSize());
    }

    /** Moves and resizes the component (as layouts do) and updates the scale. */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        impl.setSize(width, height, getSize());
    }
}
