package ilog.views.maps.graphic;

import ilog.views.IlvTransformer;

import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * A decoration drawn along a path, such as a railway or a border pattern.
 */
public interface IlvPathDecoration
{
    /**
     * Draws the decoration along a path.
     * @param g The graphics to draw into.
     * @param path The path, in manager coordinates.
     * @param t The transformer from manager to view coordinates, or <code>null</code>.
     */
    void draw(Graphics2D g, Shape path, IlvTransformer t);

    /**
     * Returns the width, in view coordinates, of the band the decoration covers around the
     * path.
     * @param t The transformer from manager to view coordinates, or <code>null</code>.
     */
    float equivalentWidth(IlvTransformer t);
}
