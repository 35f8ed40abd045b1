package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * This Bean is a compass to display the angles of interest for the
 * current transformation of a map component.
 * The bean exhibits two angles: the angle between the north of the
 * cartographic projection and the horizontal axis of the view, and
 * the angle between the geographic north and the cartographic north.
 * For UTM projections, for example, the cartographic north corresponds to the
 * direction of the Y axis of rectangular coordinate system.<br>
 * <br>
 * To display these angles graphically, the IlvCompass draws
 * two compass sectors that are centered on the center of the compass, each
 * with two needles that represent the angle between them. 
 */
public class IlvCompass
    extends Component
{
    /**
     * Needle style codes passed to setCartographicNeedleStyle and setGeographicNeedleStyle and
     * handed on unchanged to the drawing code. No range check is made in this class.
     */
    public static final int NEEDLE_STYLE_SIMPLE        = 0;
    public static final int NEEDLE_STYLE_COMPASS       = 1;
    public static final int NEEDLE_STYLE_CROSS         = 2;
    public static final int NEEDLE_STYLE_COMPASS_ROSE  = 3;

    /**
     * Sets the IlvManagerView that will be supervised.
     * @param view The IlvManagerView to supervise.
     */
    public final void setView(IlvManagerView view) {
        // The listener is created lazily on the first call and reused for every later view. So on
        // later calls it only has to be detached from the previous view.
        if (impl.transformerListener == null) {
            impl.transformerListener = new TransformerListener() {
                    public void transformerChanged(TransformerChangedEvent evt) {
                        impl.updateNorths();
                        // Repaints only when either north has moved by more than one degree
                        // (PI/180, about 0.01745 rad) since the last repaint. A pan or zoom that
                        // barely rotates the map therefore causes no redraw.
                        if (Math.abs(impl.cartographicNorth - 
                                     impl.previousCartographicNorth) > 1.0*Math.PI/180 ||
                            Math.abs(impl.geographicNorth - 
                                     impl.previousGeographicNorth) > 1.0*Math.PI/180) {
                            repaint();
                
                            // The baseline moves only when a repaint happens, so small changes add
                            // up. Three successive 0.4 degree turns give no repaint, then no
                            // repaint, then a repaint at 1.2 degrees.
                            impl.previousCartographicNorth = impl.cartographicNorth;
                            impl.previousGeographicNorth   = impl.geographicNorth;
                        }
                    }
                };
        } else if (impl.view != null) {
            // Must run before impl.view is replaced. Once the field is overwritten, the old view
            // can no longer be reached and would keep notifying this compass.
            impl.view.removeTransformerListener(impl.transformerListener);
        }
        // The view is stored before updateNorths so the angles are computed for the new view.
        impl.view = view;
        impl.updateNorths();
        // Resetting the baselines here makes the first transformer event compare against the new
        // view's angles, not the ones left from the previous view.
        impl.previousCartographicNorth = impl.cartographicNorth;
        impl.previousGeographicNorth   = impl.geographicNorth;
        // A null view is accepted. It leaves the compass detached, but keeps the listener for a
        // later view.
        if (impl.view != null) {
            impl.view.addTransformerListener(impl.transformerListener);
        }
        // Repaints unconditionally, because switching views must redraw even when the angles
        // differ by less than the one degree threshold.
        repaint();
    }

    /**
     * Returns the IlvManagerView supervised.
     * @return the IlvManagerView supervised.
     */
    public final IlvManagerView getView() {
        return impl.getView();
    }

    /**
     * The current component size is copied into the implementation before delegating, so drawing
     * uses the bounds at paint time.
     */
    public void paint(Graphics g) {
        Dimension d = getSize();
        impl.size = d;

        g.setColor(getBackground());
        g.fillRect(0, 0, d.width-1, d.height-1);
        impl.paint(g);
    }

    /**
     * Draws the decoration of this viewer
     * @param g the Graphics to render the component.
     */
    protected void drawDecorations(Graphics g) {
        // Each protected drawing hook refreshes the size itself, so it stays correct when called
        // outside paint.
        impl.size = getSize();
        impl.drawDecorations(g);
    }

    /**
     * Draws the indicator of the "cartographic north" orientation. 
     * @param g the Graphics to render the component.
     */
    protected void drawCartographicNorth(Graphics g){
        impl.size = getSize();
        impl.drawCartographicNorth(g);
    }

    /**
     * Draws the indicator of the "geographic north" orientation.
     * @param g the Graphics to render the component.
     */
    protected void drawGeographicNorth(Graphics g) {
        impl.size = getSize();
        impl.drawGeographicNorth(g);
    }

    /**
     * Draws a compass needle.
     * @param style The drawing style.
     * @param angle The angle of the needle.
     * @param foreground The needle foreground.
     * @param background The needle background.
     * @param xc The x coordinate of the center of the compass.
     * @param yc The y coordinate of the center of the compass.
     * @param g the Graphics to render the component.
     * @see #getCartographicNeedleStyle
     * @see #getGeographicNeedleStyle
     */
    protected void drawNeedle(int style, 
                              double angle, 
                              Color foreground, 
                              Color background, 
                              int xc, int yc, 
                              Graphics g) {
        impl.size = getSize();
        impl.drawNeedle(style, angle, foreground, background, xc, yc, g);
    }
    
    /**
     * Size hints come from the implementation, not from the AWT default.
     */
    public Dimension getMinimumSize() {
        return impl.getMinimumSize();
    }

    public Dimension getPreferredSize() {
        return impl.getPreferredSize();
    }

    /**
     * Gets the north angle described by the "cartographic north"
     * orientation indicator. This is the angle of the north direction of
     * the current coordinate system projected on the monitor screen.
     * The angle is in radians and measured counter clock wise.
     * @return The angle in radians (measured counter clock-wise)
     * of the north of the current cartographic projection (easting main
     * direction).
     */
    public double getCartographicNorth()
    {
        // Recomputed on setView and on every transformer event, even when the change is below the
        // repaint threshold. The value can therefore be more current than what is drawn.
        return impl.cartographicNorth;
    }

    /**
     * Gets the north angle described by the "geographic north" orientation 
     * indicator. The "geographic north" is the true north and is different 
     * from what the "cartographic north" is telling you since the 
     * cartographic coordinate system is projected on the monitor to give you 
     * the right direction when you travel along the X axis (in the vast 
     * majority of cases). 
     * Essentially the geographic north is 
     * a vector corresponding to the latitude increase (y geographic axis).
     * The angle is in radians and measured counter clock wise.
     * @return The angle in radians (measured counter clock-wise) between 
     * the "geographic north" and the screen positive y axis.
     */
    public double getGeographicNorth()
    {
        return impl.geographicNorth;
    }

    /**
     * Sets the foreground color for the decoration.
     * @param color  The color.
     * @see #getDecorationForeground
     */
    public void setDecorationForeground(Color color)
    {
        // Each colour and style setter repaints at once, so the change is visible without waiting
        // for a view change.
        impl.setDecorationForeground(color);
        repaint();
    }

    /**
     * Gets the color of the foreground for the decoration.
     * @return the current foreground color.
     * @see #setDecorationForeground
     */
    public Color getDecorationForeground()
    {
        return impl.decorationForeground;
    }
    
    /**
     * Sets the background color for the decoration.
     * @param color the background color.
     * @see #getDecorationBackground
     */
    public void setDecorationBackground(Color color)
    {
        impl.setDecorationBackground(color);
        repaint();
    }

    /**
     * Gets the color of the background for the decoration.
     * @return the current background color.
     */
    public Color getDecorationBackground()
    {
        return impl.decorationBackground;
    }

    /**
     * Sets the color of the foreground for the cartographic north indicator.
     * @param color the color of the foreground for the cartographic north
     * indicator.
     * @see #getCartographicForeground
     * @see #getCartographicNorth
     */
    public void setCartographicForeground(Color color)
    {
        impl.setCartographicForeground(color);
        repaint();
    }

    /**
     * Gets the color of the foreground for the cartographic north indicator.
     * @return the color of the foreground for the cartographic north
     * indicator.
     * @see #setCartographicForeground
     */
    public Color getCartographicForeground()
    {
        return impl.cartographicForeground;
    }

    /**
     * Sets the color of the background for the cartographic north indicator.
     * @param color The color of the background for the cartographic north
     * indicator.
     * @see #getCartographicForeground
     */
    public void setCartographicBackground(Color color)
    {
        impl.setCartographicBackground(color);
        repaint();
    }

    /**
     * Gets the color of the background for the cartographic north indicator.
     * @return the color of the background for the cartographic north
     * indicator.
     */
    public Color getCartographicBackground()
    {
        return impl.cartographicBackground;
    }
    
    /**
     * Sets the color of the foreground for the geographic north indicator.
     * @param color the color of the foreground for the geographic north
     * indicator.
     * @see #getGeographicForeground
     * @see #getGeographicNorth
     */
    public void setGeographicForeground(Color color)
    {
        impl.setGeographicForeground(color);
        repaint();
    }

    /**
     * Gets the color of the foreground for the geographic north indicator.
     * @return the color of the foreground for the geographic north
     * indicator.
     * @see #setGeographicForeground
     */
    public Color getGeographicForeground()
    {
        return impl.geographicForeground;
    }

    /**
     * Sets the color of the background for the geographic north indicator.
     * @param color The color of the background for the geographic north
     * indicator.
     * @see #getGeographicForeground
     */
    public void setGeographicBackground(Color color)
    {
        impl.setGeographicBackground(color);
        repaint();
    }

    /**
     * Gets the color of the background for the geographic north indicator.
     * @return the color of the background for the geographic north
     * indicator.
     */
    public Color getGeographicBackground()
    {
        return impl.geographicBackground;
    }


    /**
     * Sets the style for drawing the "cartographic north" orientation.
     * @param style The drawing style for the "cartographic north" orientation.
     * It must be one of the class constants
     * <b>NEEDLE_STYLE_SIMPLE</b> or
     * <b>NEEDLE_STYLE_COMPASS</b> or
     * <b>NEEDLE_STYLE_CROSS</b> or
     * <b>NEEDLE_STYLE_COMPASS_ROSE</b>
     * @see #getCartographicNeedleStyle
     * @see #setGeographicNeedleStyle
     */
    public final void setCartographicNeedleStyle(int style)
    {
        // The style is passed on as given. Use one of the NEEDLE_STYLE_ constants.
        impl.setCartographicNeedleStyle(style);
        repaint();
    }

    /**
     * Gets the style for drawing the "cartographic north" orientation.
     * @return The drawing style for the "cartographic north" orientation.
     * It is one of the class constants
     * <b>NEEDLE_STYLE_SIMPLE</b> or
     * <b>NEEDLE_STYLE_COMPASS</b> or
     * <b>NEEDLE_STYLE_CROSS</b> or
     * <b>NEEDLE_STYLE_COMPASS_ROSE</b>
     * @see #setCartographicNeedleStyle
     */
    public final int getCartographicNeedleStyle()
    {
        return impl.cartographicNeedleStyle;
    }
    
    /**
     * Sets the style for drawing the "geographic north" orientation.
     * @param style The drawing style for the "geographic north" orientation.
     * It must be one of the class constants
     * <b>NEEDLE_STYLE_SIMPLE</b> or
     * <b>NEEDLE_STYLE_COMPASS</b>
     * @see #getCartographicNeedleStyle
     * @see #setGeographicNeedleStyle
     */
    public final void setGeographicNeedleStyle(int style)
    {
        impl.setGeographicNeedleStyle(style);
        repaint();
    }

    /**
     * Gets the style for drawing the "geographic north" orientation.
     * @return The drawing style for the "geographic north" orientation.
     * It is one of the class constants
     * <b>NEEDLE_STYLE_SIMPLE</b> or
     * <b>NEEDLE_STYLE_COMPASS</b>
     * @see #setGeographicNeedleStyle
     */
    public final int getGeographicNeedleStyle()
    {
        return impl.geographicNeedleStyle;
    }

    // Implementation this component delegates to.
    private final IlvCompassImpl impl = new IlvCompassImpl();
}
