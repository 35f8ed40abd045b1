/*
 * Draws a small thumbnail of a manager layer for a legend. It takes the union of the bounding
 * boxes of the first graphics of the layer, at most 20, and fits that box into the component with
 * a one-pixel margin. It then draws those same graphics through the fitting transformer. Instances
 * are made only through GetRepresentation.
 */
package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The default sample of a manager layer in a legend: the first graphics of the layer drawn
 * small, fitted into the sample.
 */
public class DefaultMapRepresentation extends JComponent {
    /**
     * Caps how many graphics are measured and drawn, so painting a large layer stays bounded.
     */
    private static final int MAX_GRAPHICS = 20;
    private final IlvManagerLayer layer;

    private DefaultMapRepresentation(IlvManagerLayer layer) {
        this.layer = layer;
        setPreferredSize(new Dimension(20, 15));
    }

    /**
     * Returns a 20 by 15 sample drawing of a layer.
     */
    public static java.awt.Component GetRepresentation(IlvManagerLayer layer) {
        return new DefaultMapRepresentation(layer);
    }

    @Override
    protected void paintComponent(Graphics g) {
        int n = Math.min(layer.getCardinal(), MAX_GRAPHICS);
        // An empty layer paints nothing, which also keeps box non-null below.
        if (n == 0)
            return;
        IlvRect box = null;
        for (int i = 0; i < n; i++) {
            IlvRect r = layer.getObject(i).boundingBox(null);
            if (box == null)
                box = new IlvRect(r);
            else
                box.add(r);
        }
        IlvTransformer t = new IlvTransformer();
        // A zero-width or zero-height box, such as one point or one horizontal line, grows by one
        // unit on every side so the fit has a source box with area.
        if (box.width == 0 || box.height == 0)
            box.setRect(box.x - 1, box.y - 1, box.width + 2, box.height + 2);
        IlvTransformer.computeTransformer(box,
                                          new IlvRect(1, 1, getWidth() - 2, getHeight() - 2), t);
        for (int i = 0; i < n; i++) {
            IlvGraphic graphic = layer.getObject(i);
            graphic.draw(g, t);
        }
    }
}
