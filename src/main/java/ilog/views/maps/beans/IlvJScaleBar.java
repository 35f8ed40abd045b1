package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerView;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.maps.IlvLinearUnit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A Swing component for displaying a map scale bar. The map scale
 * reflects the zoom ratio of a <code>IlvManagerView</code>.
 * <p>
 * You can configure the appearance of the map scale bar component by writing
 * its various properties. For example, you can change the second color of
 * the scale bar by writing the <code>alternateScaleColor</code> property.
 * <p>
 * As the bar is updated according to the current zoom ratio
 * of a <code>IlvManagerView</code>, it is adequate to use the  {@link
 * #setView} method to configure this bar.
 * <p>
 * You can achieve a different look by changing the scale style
 * through the <code>setScaleStyle</code> method.
 */
public class IlvJScaleBar extends JComponent {
    /**
     * Style of scale rendering drawing only a line.
     */
    public static final int SIMPLE_SCALE_CENTER = 0;

    /**
     * Style of scale rendering drawing a dashed bar starting with an even index.
     */
    public static final int DASH_SCALE_EVEN = 1;

    /**
     * Style of scale rendering drawing a scale similar to an alternating dashed bar.
     */
    public static final int DOUBLE_DASH_SCALE_EVEN = 2;

    /**
     * Style of scale rendering drawing a dashed bar starting with an odd index.
     */
    public static final int DASH_SCALE_ODD = 3;

    /**
     * Style of scale rendering drawing a scale similar to an alternating dashed bar.
     */
    public static final int DOUBLE_DASH_SCALE_ODD = 4;

    /**
     * This style is typically applied when the scale bar is at the bottom of the map.
     */
    public static final int SIMPLE_SCALE_BOTTOM = 5;

    /**
     * This style is a scale rectangle which is not filled.
     */
    public static final int SCALE_EMPTY = 6;

    /**
     * This style is a double scale rectangle.
     */
    public static final int DOUBLE_SCALE_EMPTY = 7;

    /**
     * Arrange only one label in the scale.
     * The label is placed in the center of the polygon if the polygon surface is
     * sufficient to contain the label.
     */
    public static final int UNIQUE_LABEL = 10;

/**
     * Mode in which scale text is drawn adjacent to the left, center and right side of the 
     * scale polygon.
     */
    public static final int THREE_LABELS = 11;

    /**
     * All scale state lives in this object. The component forwards properties to it and repaints
     * where needed.
     */
    IlvScaleBarImpl scaleBarImpl = new IlvScaleBarImpl();

    /**
     * Sets the view to which the scale bar is linked.
     */
    public void setView(IlvManagerView view) {
        // The listener is created once and then reused, so the same instance can be removed from
        // the previous view on later calls.
        if (scaleBarImpl.transformerListener == null) {
            scaleBarImpl.transformerListener =
                new TransformerListener() {
                    public void transformerChanged(TransformerChangedEvent ev) {
                        // On every zoom or pan, the scale is recomputed for the current component
                        // size before repainting.
                        scaleBarImpl.updateScale(getSize());
                        repaint();
                    }
                };
        } else {
            // Detaches from the previous view before switching, so its transformer changes no
            // longer update this bar.
            if (scaleBarImpl.view != null) {
                scaleBarImpl.view.removeTransformerListener(scaleBarImpl.transformerListener);
            }
        }
        scaleBarImpl.view = view;
        if (scaleBarImpl.view != null) {
            // Computes the scale at once so the first paint matches the view, without waiting for
            // a transformer change.
            scaleBarImpl.updateScale(getSize());
            scaleBarImpl.view.addTransformerListener(scaleBarImpl.transformerListener);
        }

        // Repaints even when the view is cleared with null.
        repaint();
    }

    /**
     * Gets the view to which the scale bar is linked.
     */
    public IlvManagerView getView() {
        return scaleBarImpl.getView();
    }

    /**
     * Sets the drawing style of the scale.
     * Accepted values are:
     * <li>{@link #SIMPLE_SCALE_CENTER} is a style drawing only a line;
     * <li>{@link #DASH_SCALE_EVEN} is a style drawing the scale
     * as an alternating dashed bar starting with an even index;
     * <li>{@link #DOUBLE_DASH_SCALE_EVEN} is a style drawing a scale
     * similar to an alternating dashed bar;
     * <li>{@link #DASH_SCALE_ODD} is a style drawing the scale
     * as an alternating dashed bar starting with an odd index;
     * <li>{@link #DOUBLE_DASH_SCALE_ODD} is a style drawing a scale
     * similar to an alternating dashed bar;
     * <li><code>SIMPLE_SCALE_BOTTOM</code> is a style typically applied when the scale
     * bar is at the bottom of the map;
     * <li><code>SCALE_EMPTY</code> is a style which draws a scale rectangle which is not
     * filled;
     * <li><code>DOUBLE_SCALE_EMPTY</code> is a style which draws a double scale rectangle.
     */
    public void setScaleStyle(int scale) {
        // Only this setter repaints among the style and layout setters. Text mode, margins,
        // spacing, height, color, graphic and scale computation changes show on the next paint.
        scaleBarImpl.setScaleStyle(scale);
        repaint();
    }

    /**
     * Returns the scale style.
     * @see IlvJScaleBar#setScaleStyle(int)
     */
    public int getScaleStyle() {
        return scaleBarImpl.getScaleStyle();
    }

    /**
     * Sets the text display mode.
     * Possible values are:
     * <li>{@link #UNIQUE_LABEL}, to arrange only
     * one label in the scale; 
     * <li>{@link #THREE_LABELS}, to draw text at the left, center and
     * right side of the scale.
     */
    public void setScaleTextMode(int scaleTextMode) {
        scaleBarImpl.setScaleTextMode(scaleTextMode);
    }

    /**
     * Gets the modality of text in the scale.
     */
    public int getScaleTextMode() {
        return scaleBarImpl.getScaleTextMode();
    }

    /**
     * Sets the margin width of the scale component.
     */
    public void setMarginWidth(int marginWidth) {
        scaleBarImpl.setMarginWidth(marginWidth);
    }

    /**
     * Gets the margin width.
     * @see #setMarginWidth
     */
    public int getMarginWidth() {
        return scaleBarImpl.getMarginWidth();
    }

    /**
     * Sets the margin height of the scale component.
     */
    public void setMarginHeight(int marginHeight) {
        scaleBarImpl.setMarginHeight(marginHeight);
    }

    /**
     * Gets the margin height.
     * @see #setMarginHeight
     */
    public int getMarginHeight() {
        return scaleBarImpl.getMarginHeight();
    }


    /**
     * Sets the space between the bar and the text.
     * @param textSpacing The space between the bar and the text in pixels.
     */
    public void setTextSpacing(int textSpacing) {
        scaleBarImpl.setTextSpacing(textSpacing);
    }

    /**
     * Gets the text spacing in the scale.
     */
    public int getTextSpacing() {
        return scaleBarImpl.getTextSpacing();
    }

    /**
     * Sets the height of the scale.
     */
    public void setScaleHeight(int scaleHeight) {
        scaleBarImpl.setScaleHeight(scaleHeight);
    }

    /**
     * Gets the height of the scale.
     */
    public int getScaleHeight() {
        return scaleBarImpl.getScaleHeight();
    }

    /**
     * Sets a second color for the scale.
     */
    public void setAlternateScaleColor(Color alternateColor)
    {
        scaleBarImpl.setAlternateScaleColor(alternateColor);
    }

    /**
     * Gets the second color of the scale.
     */
    public Color getAlternateScaleColor()
    {
        return scaleBarImpl.getAlternateScaleColor();
    }

    /**
     * Sets the far limit of the scale.
     */
    public void setFarLimit(double farLimit) {
        // The current size is passed so the implementation can recompute the scale for the new
        // limit. The repaint then shows the result.
        scaleBarImpl.setFarLimit(farLimit, getSize());
        repaint();
    }

    /**
     * Gets the far limit of the scale.
     */
    public double getFarLimit() {
        return scaleBarImpl.getFarLimit();
    }

    /**
     * Sets the near unit of the scale.
     * This setting forces the near unit to a particular value.
     */
    public void setNearUnit(IlvLinearUnit nearUnit) {
        // The current size is passed so the scale is recomputed with the forced unit.
        scaleBarImpl.setNearUnit(nearUnit, getSize());
        repaint();
    }

    /**
     * Gets the near unit of the scale.
     */
    public IlvLinearUnit getNearUnit() {
        return scaleBarImpl.getNearUnit();
    }

    /**
     * Sets the far unit of the scale.
     * This setting forces the far unit to a particular value.
     */
    public void setFarUnit(IlvLinearUnit farUnit) {
        // The current size is passed so the scale is recomputed with the forced unit.
        scaleBarImpl.setFarUnit(farUnit, getSize());
        repaint();
    }

    /**
     * Gets the far unit of the scale.
     */
    public IlvLinearUnit getFarUnit() {
        return scaleBarImpl.getFarUnit();
    }

    /**
     * Gets the preferred size of the scale bar.
    */
    public Dimension getPreferredSize() {
        Font font = getFont();
        FontMetrics fontMetrics = null;
        // Before a font is set, null metrics are passed and the implementation sizes without text.
        if (font !=null)
            fontMetrics = getFontMetrics(font);
        
        return scaleBarImpl.getPreferredSize(fontMetrics);
    }
    
    /**
     * Gets the minimum size of the scale bar.
     */
    public Dimension getMinimumSize() {
        Font font = getFont();
       FontMetrics fontMetrics = null;
        // Before a font is set, null metrics are passed and the implementation sizes without text.
        if (font !=null)
            fontMetrics = getFontMetrics(font);
       
        return scaleBarImpl.getMinimumSize(fontMetrics);
    }

    /**
     * Sets the graphic object used to draw the scale.
     * It may be changed to any other graphic object to change the drawing style.
     */
    public void setGraphic(IlvGraphic graphic) {
        scaleBarImpl.setGraphic(graphic);
    }

    /**
     * Returns the graphic object used to draw the scale.
     */
    public IlvGraphic getGraphic() {
        return scaleBarImpl.getGraphic();
    }

    public void paint(Graphics g) {
        // Drawing is fully delegated. super.paint is not called, so JComponent's own border and
        // child painting do not happen here.
        scaleBarImpl.paint(g, 
                           getSize(),
                           getBackground(),
                           getForeground(),
                           getFontMetrics(getFont()));
    }

    /**
     * Sets the size and passes the new size on to the scale implementation.
     */
    public void setSize(int width, int height) {
        // super runs first so getSize already returns the new size when the implementation is
        // told.
        super.setSize(width, height);
        scaleBarImpl.setSize(width, height, getSize());
    }
    
    /**
     * Sets the bounds and passes the new size on to the scale implementation.
     */
    public void setBounds(int x, int y, int width, int height) {
        // Layout managers resize components through setBounds, so this override keeps the
        // implementation's size in step during layout.
        super.setBounds(x, y, width, height);
        scaleBarImpl.setSize(width, height, getSize());
    }

    /**
     * Returns the scale computation object of the scale bar.
     */
    public IlvMapScaleComputation getScaleComputation() {
        return scaleBarImpl.getScaleComputation();
    }

    /**
     * Sets a new scale computation object on the scale bar.
     */
    public void setScaleComputation(IlvMapScaleComputation factory) {
        // Only stores the new computation object. The displayed scale changes on the next
        // recomputation, such as a transformer change or a setter that passes the size.
        scaleBarImpl.setScaleComputation(factory);
    }

}
