// Stand-in for the framework's Java2D helpers (ilog.views.internal.impl.IlvUtility2D).
package ilog.views.internal.impl;

import ilog.views.IlvRect;

import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Java2D helpers.
 */
public final class IlvUtility2D
{
    private IlvUtility2D()
    {
    }

    /**
     * Fits a paint to a rectangle: the points of a gradient, given in the unit square, are
     * mapped onto the rectangle; the tiles of a texture start at its top-left corner. Other
     * paints are returned as they are.
     */
    public static Paint AdaptPaint(IlvRect r, Paint p)
    {
        if (p instanceof GradientPaint) {
            GradientPaint g = (GradientPaint) p;
            return new GradientPaint(map(r, g.getPoint1()), g.getColor1(), map(r, g.getPoint2()),
                                     g.getColor2(), g.isCyclic());
        }
        if (p instanceof TexturePaint) {
            TexturePaint t = (TexturePaint) p;
            Rectangle2D a = t.getAnchorRect();
            return new TexturePaint(t.getImage(), new Rectangle2D.Double(r.x, r.y, a.getWidth(),
                                                                         a.getHeight()));
        }
        return p;
    }

    private static Point2D map(IlvRect r, Point2D p)
    {
        return new Point2D.Double(r.x + p.getX() * r.width, r.y + p.getY() * r.height);
    }
}
