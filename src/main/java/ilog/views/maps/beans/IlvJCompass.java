package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * {@link javax.swing.JComponent} that displays the position of
 * the cartographic north inside the view and the geographic north.
 *
 * <p>
 * As with most JViews components, this component is a server that clients
 * can connect to using the
 * {@link ilog.views.maps.beans.IlvJCompass#setView(IlvManagerView) setView} method.
 * <p>
 * If the view is zoomed or panned or transformed in some way, the cartographic north
 * may be different from the geographic north, which is always the direction of the
 * north pole. The widget makes the difference between the two directions easier to read.
 * <p>
 * Notice that the view must be set on the compass for this
 * component to work.
 * <p>
 * See also: {@link ilog.views.maps.beans.IlvJScaleBar}.
 */
public class IlvJCompass
    extends JComponent
{
    /**
     * A simple arrow style for the needles.
     * The north part of the needle is the
     * color defined by setCartographicForeground or setGeographicForeground;
     * the south part of the needle is the
     * color defined by setCartographicBackground or setGeographicBackground.
     */
    public static final int NEEDLE_STYLE_SIMPLE = 0;

    /**
     * An advanced style which displays two arrows, one on each side of the center. The advantages
     * of this style over the NEEDLE_STYLE_SIMPLE are better readability when the compass is
     * small, and the ability to display both the north angle and the south angle.<br>
     * The north needle and the south needle are drawn using the
     * color defined by setCartographicForeground or setGeographicForeground,
     * and the color defined by setCartographicBackground or setGeographicBackground (respectively).
     */
    public static final int NEEDLE_STYLE_COMPASS = 1;

    /**
     * A style of needle that looks like a simple cross.
     * Both sides of the cross are drawn using the
     * color defined by setCartographicForeground or setGeographicForeground.
     */
    public static final int NEEDLE_STYLE_CROSS = 2;

    /**
     * An advanced style of needle that displays a compass rose.
     * The north part of the needle is drawn using the
     * color defined by setCartographicForeground or setGeographicForeground,
     * the rose lines are drawn using the
     * color defined by setCartographicBackground or setGeographicBackground.
     */
    public static final int NEEDLE_STYLE_COMPASS_ROSE = 3;

    /**
     * All compass state lives in compassImpl. This component forwards calls to it and schedules
     * repaints.
     */
    private final IlvCompassImpl compassImpl = new IlvCompassImpl();

    /**
     * Sets the view server for this component.
     * The compass listens to the transformer changes of the view and
     * repaints itself when one of the north angles changes by more than
     * one degree.
     * @param view a {@link ilog.views.IlvManagerView IlvManagerView}.
     */
    public final void setView(IlvManagerView view)
    {
        // The listener is created once, on the first call. Later calls remove it from the previous
        // view and reuse it.
        if (compassImpl.transformerListener == null) {
            compassImpl.transformerListener =
                new TransformerListener() {
                        public void transformerChanged(TransformerChangedEvent e)
                        {
                            compassImpl.updateNorths();
                            // The threshold is 1 degree, about 0.01745 rad. The last values
                            // advance only when a repaint happens, so small changes add up. For
                            // example, three changes of 0.4 degrees each trigger a repaint on the
                            // third one, at 1.2 degrees.
                            if (Math.abs(compassImpl.cartographicNorth - compassImpl.previousCartographicNorth) >
                                Math.toRadians(1.) ||
                                Math.abs(compassImpl.geographicNorth - compassImpl.previousGeographicNorth) >
                                Math.toRadians(1.)) {
                                repaint();
                                compassImpl.previousCartographicNorth = compassImpl.cartographicNorth;
                                compassImpl.previousGeographicNorth = compassImpl.geographicNorth;
                            }
                        }
                    };
        } else if (compassImpl.view != null)
            compassImpl.view.removeTransformerListener(compassImpl.transformerListener);
        // Set the view before updateNorths so the angles come from the new view. Resetting the
        // last values makes the new view's angles the baseline for the 1-degree test.
        compassImpl.view = view;
        compassImpl.updateNorths();
        compassImpl.previousCartographicNorth = compassImpl.cartographicNorth;
        compassImpl.previousGeographicNorth = compassImpl.geographicNorth;
        // A null view leaves the compass detached, with no listener.
        if (compassImpl.view != null)
            compassImpl.view.addTransformerListener(compassImpl.transformerListener);
        // Repaint unconditionally, because the view change alone may move both needles.
        repaint();
    }

    /**
     * Gets the view server for this component.
     * The default value is <code>null</code>.
     * @return An {@link ilog.views.IlvManagerView IlvManagerView} or <code>null</code>.
     */
    public final IlvManagerView getView() {
        return compassImpl.getView();
    }


    /**
     * Paints the compass.
     * @param g The graphics site used to paint the compass.
     */
    public void paint(Graphics g)
    {
        // compassImpl draws using the stored size, so it is refreshed on every paint.
        Dimension d = getSize();
        compassImpl.size = d;
        Color bkgd = getBackground();
        g.setColor(bkgd);
        // The component background is filled before compassImpl draws decorations and needles over
        // it.
        g.fillRect(0, 0, d.width-1, d.height-1);
        compassImpl.paint(g);
    }


    /**
     * Draws the decorations of this compass.
     * @param g The graphics site used to paint the shape.
     */
    protected void drawDecorations(Graphics g)
    {
        // The size is refreshed because this may be called outside paint, for example from a
        // subclass.
        compassImpl.size = getSize();
        compassImpl.drawDecorations(g);
    }


    /**
     * Draws the cartographic north.
     * @param g The graphics site used to paint the shape.
     */
    protected void drawCartographicNorth(Graphics g)
    {
        // The size is refreshed because this may be called outside paint.
        compassImpl.size = getSize();
        compassImpl.drawCartographicNorth(g);
    }


    /**
     * Draws the geographic north.
     * @param g The graphics site used to paint the shape.
     */
    protected void drawGeographicNorth(Graphics g)
    {
        // The size is refreshed because this may be called outside paint.
        compassImpl.size = getSize();
        compassImpl.drawGeographicNorth(g);
    }


    /**
     * Draws a needle.
     * @param sty The style of the needle: NEEDLE_STYLE_COMPASS,
     * NEEDLE_STYLE_COMPASS_ROSE, NEEDLE_STYLE_CROSS, or NEEDLE_STYLE_SIMPLE
     * @param alpha The angle at which to draw the needle.
     * @param fg The foreground color for the needle.
     * @param bg The background color for the needle.
     * @param xoff The x center of the needle.
     * @param yoff The y center of the needle.
     * @param g The graphics site used to paint the needle.
     */
    protected void drawNeedle(int sty, double alpha, Color fg, Color bg,
                              int xoff, int yoff,
                              Graphics g)
    {
        // The size is refreshed because this may be called outside paint.
        compassImpl.size = getSize();
        compassImpl.drawNeedle(sty, alpha, fg, bg, xoff, yoff, g);
    }



    /**
     * Gets the minimum size of the compass.
     * @return A dimension object indicating this component's minimum size.
     */
    public Dimension getMinimumSize()
    {
        return compassImpl.getMinimumSize();
    }

    /**
     * Gets the preferred size of the compass.
     * @return A dimension object indicating this component's preferred size.
     */
    public Dimension getPreferredSize()
    {
        return compassImpl.getPreferredSize();
    }

    /**
     * Gets the angle used to draw the cartographic north.
     */
    public double getCartographicNorth()
    {
        // This returns the angle cached at the last updateNorths; it is not recomputed here.
        return compassImpl.cartographicNorth;
    }

    /**
     * Gets the angle used to draw the geographic north.
     */
    public double getGeographicNorth()
    {
        return compassImpl.geographicNorth;
    }

    /**
     * Sets the foreground color for the decorations of this compass.
     * @param fg The foreground color to be used.
     */
    public void setDecorationForeground(Color fg)
    {
        // Each colour and style setter repaints at once so the change shows without waiting for a
        // view change.
        compassImpl.setDecorationForeground(fg);
        repaint();
    }
    /**
     * Gets the foreground color for the decorations of this compass.
     * @return The current color of the foreground.
     */
    public Color getDecorationForeground()
    {
        return compassImpl.decorationForeground;
    }
    /**
     * Sets the background color for the decorations of this compass.
     * @param bg The background color to be used.
     */
    public void setDecorationBackground(Color bg)
    {
        compassImpl.setDecorationBackground(bg);
        repaint();
    }
    /**
     * Gets the background color for the decorations of this compass.
     * @return The current color of the background.
     */
    public Color getDecorationBackground()
    {
        return compassImpl.decorationBackground;
    }

    /**
     * Sets the foreground color for the needle that represents the cartographic north.
     * @param fg The foreground color to be used.
     */
    public void setCartographicForeground(Color fg)
    {
        compassImpl.setCartographicForeground(fg);
        repaint();
    }
    /**
     * Gets the foreground color for the needle that represents the cartographic north.
     * @return The current color of the foreground.
     */
    public Color getCartographicForeground()
    {
        return compassImpl.cartographicForeground;
    }
    /**
     * Sets the background color for the needle that represents the cartographic north.
     * @param bg The background color to be used.
     */
    public void setCartographicBackground(Color bg)
    {
        compassImpl.setCartographicBackground(bg);
        repaint();
    }
    /**
     * Gets the background color for the needle that represents the cartographic north.
     * @return The current color of the background.
     */
    public Color getCartographicBackground()
    {
        return compassImpl.cartographicBackground;
    }

    /**
     * Sets the foreground color for the needle that represents the geographic north.
     * @param fg The foreground color to be used.
     */
    public void setGeographicForeground(Color fg)
    {
        compassImpl.setGeographicForeground(fg);
        repaint();
    }
    /**
     * Gets the foreground color for the needle that represents the geographic north.
     * @return The current color of the foreground.
     */
    public Color getGeographicForeground()
    {
        return compassImpl.geographicForeground;
    }
    /**
     * Sets the background color for the needle that represents the geographic north.
     * @param bg The background color to be used.
     */
    public void setGeographicBackground(Color bg)
    {
        compassImpl.setGeographicBackground(bg);
        repaint();
    }
    /**
     * Gets the background color for the needle that represents the geographic north.
     * @return The current color of the background.
     */
    public Color getGeographicBackground()
    {
        return compassImpl.geographicBackground;
    }




    /**
     * Sets the drawing style of the cartographic needle.
     * Possible values are NEEDLE_STYLE_COMPASS_ROSE,
     * NEEDLE_STYLE_COMPASS, NEEDLE_STYLE_CROSS, and NEEDLE_STYLE_SIMPLE.
     * @param needleStyle The style of the needle.
     */
    public final void setCartographicNeedleStyle(int needleStyle)
    {
        // The style value goes to compassImpl unchanged; this component does no checking of its
        // own.
        compassImpl.setCartographicNeedleStyle(needleStyle);
        repaint();
    }

    /**
     * Gets the drawing style of the cartographic needle.
     * @return The current style of the needle.
     */
    public final int getCartographicNeedleStyle()
    {
        return compassImpl.cartographicNeedleStyle;
    }


    /**
     * Sets the drawing style of the geographic needle.
     * Possible values are NEEDLE_STYLE_COMPASS_ROSE,
     * NEEDLE_STYLE_COMPASS, NEEDLE_STYLE_CROSS, and NEEDLE_STYLE_SIMPLE.
     * @param needleStyle The style of the needle.
     */
    public final void setGeographicNeedleStyle(int needleStyle)
    {
        compassImpl.setGeographicNeedleStyle(needleStyle);
        repaint();
    }

    /**
     * Gets the drawing style of the geographic needle.
     * @return The current style of the needle.
     */
    public final int getGeographicNeedleStyle()
    {
        return compassImpl.geographicNeedleStyle;
    }
}
