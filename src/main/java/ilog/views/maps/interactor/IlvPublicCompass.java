package ilog.views.maps.interactor;

import ilog.views.maps.beans.IlvJCompass;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * The purpose of this class is to override the several methods needed to draw the decoration of a
 * compass, including the different elements of the needles, to make the code accessible and therefore
 * possible to override for users willing to modify the appearance or functionality of the compass
 * to suit particular application needs.
 * 
 */
public class IlvPublicCompass extends IlvJCompass {
    private static final long serialVersionUID = 8445738171770479744L;

    Image image;

    /**
     * A null value means the inherited computed angle is used.
     */
    private Double geographicNorthOverride;

    private Double cartographicNorthOverride;

    @Override
    public void paint(Graphics g) {
        Dimension dim = getSize();
        g.setColor(getBackground());
        // The fill covers width-1 by height-1 pixels from the origin, for example 49x49 for a
        // 50x50 compass.
        g.fillRect(0, 0, dim.width - 1, dim.height - 1);
        // Paint order puts the decorations first, then the cartographic needle, then the
        // geographic needle on top.
        drawDecorations(g);
        drawCartographicNorth(g);
        drawGeographicNorth(g);
    }

    @Override
    public void drawDecorations(Graphics g) {
        super.drawDecorations(g);
    }

    @Override
    public double getCartographicNorth() {
        // A non-null override replaces the computed angle. Setting it back to null restores the
        // inherited value.
        if (cartographicNorthOverride != null) {
            return cartographicNorthOverride;
        }
        return super.getCartographicNorth();
    }

    @Override
    public double getGeographicNorth() {
        if (geographicNorthOverride != null) {
            return geographicNorthOverride;
        }
        return super.getGeographicNorth();
    }

    /**
     * This method allows you to manually modify the orientation of the geographic needle.
     * @param geographicNorth The rotation, or <code>null</code> to use the computed value.
     */
    public void setGeographicNorth(Double geographicNorth){
        // No repaint is triggered here. The new angle appears on the next paint.
        this.geographicNorthOverride = geographicNorth;
    }

    /**
     * This method allows you to manually modify the orientation of the cartographic needle.
     * @param cartographicNorth The rotation, or <code>null</code> to use the computed value.
     */
    public void setCartographicNorth(Double cartographicNorth){
        this.cartographicNorthOverride = cartographicNorth;
    }


    /**
     * Draws the cartographic North needle of the compass.
     *
     * @param g The Graphics object.
     */
    @Override
    public void drawCartographicNorth(Graphics g) {
        Dimension dim = getSize();
        // Needles are centred using integer division, so a 61x61 compass draws them at (30,30).
        drawNeedle(getCartographicNeedleStyle(),
                   getCartographicNorth() ,
                   getCartographicForeground(),
                   getCartographicBackground(),
                   dim.width / 2,
                   dim.height / 2,
                   g);
    }

    /**
     * Draws the geographic north needle of the compass.
     *
     * @param g The Graphics object.
     */
    @Override
    public void drawGeographicNorth(Graphics g) {
        Dimension dim = getSize();
        drawNeedle(getGeographicNeedleStyle(),
                   getGeographicNorth() ,
                   getGeographicForeground(),
                   getGeographicBackground(),
                   dim.width / 2,
                   dim.height / 2,
                   g);
    }

    /**
     * Draws a needle, centered at <code>(x, y)</code>.
     *
     */
    @Override
    public void drawNeedle(int style,
                 double angle,
                 Color foreground,
                 Color background,
                 int x,
                 int y,
                 Graphics g) {
        // The override only delegates to the superclass, so subclasses can change how each needle
        // is drawn.
        super.drawNeedle(style, angle, foreground, background, x, y, g);
    }
}
