/*
 * Prints a map legend component inside a rectangle of a page. The constructor binds the legend to
 * a view. Each print then sizes the component to the rectangle, lays it out and paints it through
 * clipped graphics.
 */
package ilog.views.maps.print;

import ilog.views.IlvManagerView;
import ilog.views.maps.beans.IlvMapLegend;
import ilog.views.util.print.IlvPrintableObject;
import ilog.views.util.print.IlvUnit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

/**
 * A printable object that prints the legend of a view's map layers into a rectangle of a page.
 */
public class IlvPrintableLegend extends IlvPrintableObject {
    private IlvMapLegend legend;

    /**
     * Creates a printable legend.
     * @param legend The legend to print; it is attached to the view.
     * @param bounds Where the legend is printed on the page.
     * @param view The view whose layers the legend shows.
     */
    public IlvPrintableLegend(IlvMapLegend legend, IlvUnit.Rectangle bounds,
            IlvManagerView view) {
        super(bounds);
        this.legend = legend;
        // Transparent, so that a legend sharing a page with the map does not hide it.
        legend.setOpaque(false);
        legend.setView(view);
    }

    /**
     * Lays the legend out to the printed rectangle (one point a pixel) and prints it there.
     */
    public void print(Graphics g) {
        Rectangle2D r = getBounds().getRectangle();
        // The component is not shown on screen, so it gets its size and layout here; the int casts
        // drop any fraction of a point.
        legend.setSize((int) r.getWidth(), (int) r.getHeight());
        layout(legend);
        // Translated and clipped to the rectangle so the legend paints from its own origin; it is
        // disposed after use because it was created here.
        Graphics lg = g.create((int) r.getX(), (int) r.getY(),
                (int) r.getWidth(), (int) r.getHeight());
        legend.printAll(lg);
        lg.dispose();
    }

    private static void layout(Container c) {
        c.doLayout();
        // Lays out a parent before its children, so each child container already has its size.
        for (Component child : c.getComponents())
            if (child instanceof Container)
                layout((Container) child);
    }
}
