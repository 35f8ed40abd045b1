/*
 * Holds the state of a compass and paints it. updateNorths turns the view's transformer, and the
 * manager's coordinate system when there is one, into two stored screen angles. paint then draws a
 * disc and one needle for each angle, using the colors and styles set here. Painting only reads
 * the stored angles and size, so view and size must be set and updateNorths called first, or the
 * needles stay at their last angles.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.event.TransformerListener;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;

/**
 * Computes and draws the cartographic and geographic north needles shared by the AWT
 * {@link IlvCompass} and the Swing {@link IlvJCompass}. Angles are in radians, counter-clockwise
 * from the top of the view.
 */
class IlvCompassImpl
{
    IlvManagerView view;
    TransformerListener transformerListener;
    /**
     * Pixel size that every draw method centers on and scales to.
     */
    Dimension size = new Dimension();
    /**
     * Radians set by updateNorths; 0 points straight up and angles grow counter-clockwise.
     */
    double cartographicNorth;
    double geographicNorth;
    double previousCartographicNorth;
    double previousGeographicNorth;
    Color decorationForeground = Color.black;
    Color decorationBackground = Color.lightGray;
    Color cartographicForeground = Color.black;
    Color cartographicBackground = Color.white;
    Color geographicForeground = Color.black;
    Color geographicBackground = Color.red;
    int cartographicNeedleStyle = IlvCompass.NEEDLE_STYLE_COMPASS_ROSE;
    int geographicNeedleStyle = IlvCompass.NEEDLE_STYLE_SIMPLE;

    IlvManagerView getView()
    {
        return view;
    }

    /** Recomputes both angles from the view's transformer and the map's coordinate system. */
    void updateNorths()
    {
        // Without a view both needles point straight up.
        if (view == null) {
            cartographicNorth = geographicNorth = 0;
            return;
        }
        IlvTransformer t = view.getTransformer();
        // After the inverse transform, c is the center of the view in manager coordinates.
        IlvPoint c = new IlvPoint(view.getWidth() / 2f, view.getHeight() / 2f);
        t.inverse(c);
        // Manager y grows southwards: the map's north is manager (0, -1).
        cartographicNorth = angle(t, c, new IlvPoint(c.x, c.y - 1000f));
        // The geographic needle keeps the cartographic angle when the manager has no coordinate
        // system or the geographic step below fails.
        geographicNorth = cartographicNorth;
        IlvCoordinateSystem cs = view.getManager() == null ? null
            : IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager());
        if (cs == null)
            return;
        try {
            // The manager point becomes a map coordinate by negating y; further down the stepped
            // point goes back the same way.
            IlvCoordinate g = new IlvCoordinate(c.x, -c.y);
            IlvCoordinateTransformation.CreateTransformation(
                cs, IlvGeographicCoordinateSystem.KERNEL).transform(g, g);
            // The step in g.y normally goes north. When g.y is above 1.5 it goes south, and the
            // angle is turned by π afterwards, so the needle still points north: a south step
            // measured at 0.2 gives 0.2 + π.
            double d = g.y > 1.5 ? -1e-4 : 1e-4;
            IlvCoordinate n = new IlvCoordinate(g.x, g.y + d);
            IlvCoordinateTransformation.CreateTransformation(
                IlvGeographicCoordinateSystem.KERNEL, cs).transform(n, n);
            IlvPoint p = new IlvPoint((float)n.x, (float)-n.y);
            double a = angle(t, c, p);
            geographicNorth = d > 0 ? a : a + Math.PI;
        } catch (Exception e) {
            // outside the projection's domain: keep the cartographic north
        }
    }

    /** Counter-clockwise screen angle from the view's top to the image of p0 to p1. */
    private static double angle(IlvTransformer t, IlvPoint p0, IlvPoint p1)
    {
        IlvPoint a = new IlvPoint(p0);
        IlvPoint b = new IlvPoint(p1);
        t.apply(a);
        t.apply(b);
        // Uses atan2 of a minus b. When b is straight above a on screen, dx is 0 and dy is
        // positive, giving 0; when b is to the left, dx is positive and dy is 0, giving π/2. So
        // angles grow counter-clockwise from the top.
        return Math.atan2(a.x - b.x, a.y - b.y);
    }

    void paint(Graphics g)
    {
        drawDecorations(g);
        drawCartographicNorth(g);
        drawGeographicNorth(g);
    }

    void drawDecorations(Graphics g)
    {
        // The disc is the shorter side minus 2, centered; a size of 60 by 40 gives a diameter of
        // 38 at (11, 1).
        int d = Math.min(size.width, size.height) - 2;
        int x = (size.width - d) / 2, y = (size.height - d) / 2;
        // A null color skips that part, leaving the disc unfilled or without an outline.
        if (decorationBackground != null) {
            g.setColor(decorationBackground);
            g.fillOval(x, y, d, d);
        }
        if (decorationForeground != null) {
            g.setColor(decorationForeground);
            g.drawOval(x, y, d, d);
        }
    }

    void drawCartographicNorth(Graphics g)
    {
        drawNeedle(cartographicNeedleStyle, cartographicNorth, cartographicForeground,
                   cartographicBackground, size.width / 2, size.height / 2, g);
    }

    void drawGeographicNorth(Graphics g)
    {
        drawNeedle(geographicNeedleStyle, geographicNorth, geographicForeground,
                   geographicBackground, size.width / 2, size.height / 2, g);
    }

    /** Draws a needle of the given style centred at (xc, yc), pointing at angle. */
    void drawNeedle(int style, double angle, Color fg, Color bg, int xc, int yc, Graphics g)
    {
        // The radius leaves 3 pixels to the edge, so a 60 by 60 compass gives r = 27.
        double r = Math.min(size.width, size.height) / 2.0 - 3;
        // Simple draws one arm and compass draws two opposite arms. Any other style, rose or
        // cross, draws four arms a quarter turn apart.
        int arms = style == IlvCompass.NEEDLE_STYLE_SIMPLE ? 1
            : style == IlvCompass.NEEDLE_STYLE_COMPASS ? 2 : 4;
        double w = style == IlvCompass.NEEDLE_STYLE_SIMPLE ? r / 8 : r / 5;
        for (int i = 0; i < arms; i++) {
            double a = angle + i * 2 * Math.PI / arms;
            // In a rose the odd arms, the sideways ones, are cut to 60% of the radius.
            double len = style == IlvCompass.NEEDLE_STYLE_COMPASS_ROSE && i % 2 == 1 ? r * .6 : r;
            Polygon p = new Polygon();
            // The tip lies len pixels along angle a; an angle of 0 gives (xc, yc - len), straight
            // up, which matches the angle convention of updateNorths.
            p.addPoint(xc - (int)Math.round(len * Math.sin(a)), yc - (int)Math.round(len * Math.cos(a)));
            // The two base points lie w pixels on each side of the center, at right angles to the
            // arm; the simple style adds the center between them.
            p.addPoint(xc - (int)Math.round(w * Math.cos(a)), yc + (int)Math.round(w * Math.sin(a)));
            if (style == IlvCompass.NEEDLE_STYLE_SIMPLE)
                p.addPoint(xc, yc);
            p.addPoint(xc + (int)Math.round(w * Math.cos(a)), yc - (int)Math.round(w * Math.sin(a)));
            // the north arm is filled with the foreground, the others with the background
            Color fill = i == 0 || style == IlvCompass.NEEDLE_STYLE_CROSS ? fg : bg;
            // In the cross style every arm takes the foreground. A null fill leaves an arm
            // unfilled, and a null foreground leaves it without an outline.
            if (fill != null) {
                g.setColor(fill);
                g.fillPolygon(p);
            }
            if (fg != null) {
                g.setColor(fg);
                g.drawPolygon(p);
            }
        }
    }

    Dimension getMinimumSize()
    {
        return new Dimension(20, 20);
    }

    Dimension getPreferredSize()
    {
        return new Dimension(60, 60);
    }

    void setDecorationForeground(Color c) { decorationForeground = c; }
    void setDecorationBackground(Color c) { decorationBackground = c; }
    void setCartographicForeground(Color c) { cartographicForeground = c; }
    void setCartographicBackground(Color c) { cartographicBackground = c; }
    void setGeographicForeground(Color c) { geographicForeground = c; }
    void setGeographicBackground(Color c) { geographicBackground = c; }
    void setCartographicNeedleStyle(int s) { cartographicNeedleStyle = s; }
    void setGeographicNeedleStyle(int s) { geographicNeedleStyle = s; }
}
