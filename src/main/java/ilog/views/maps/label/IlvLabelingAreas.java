/*
 * Records the view rectangles already taken by placed labels, so that later labels can test for
 * overlap before claiming space. The taken list only grows, and each test scans it linearly.
 */
package ilog.views.maps.label;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * The areas of a view taken by the labels already placed, in view coordinates.
 * @see IlvMapLabelingLabel#placeLabels
 */
public class IlvLabelingAreas
{
    /**
     * The bounds of the view, in which labels must lie.
     */
    public final Rectangle2D bounds;

    /**
     * The region of the view where labels may be placed.
     */
    public final Shape region;

    private final ArrayList<Rectangle2D> taken = new ArrayList<Rectangle2D>();

    /**
     * Creates an empty set of areas for a view of the given bounds.
     */
    public IlvLabelingAreas(Rectangle2D viewBounds)
    {
        // The placement region is the same object as the bounds, the whole view rectangle.
        bounds = viewBounds;
        region = viewBounds;
    }

    /**
     * Returns <code>true</code> if the rectangle meets an area already taken.
     */
    public boolean intersects(Rectangle2D r)
    {
        for (Rectangle2D t : taken) {
            // Rectangle2D.intersects needs the interiors to overlap, so a label that only touches
            // a taken edge does not count as overlapping.
            if (t.intersects(r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks a rectangle as taken.
     */
    public void add(Rectangle2D r)
    {
        // A copy is stored so that a later change to the caller's rectangle cannot move an area
        // that is already taken.
        taken.add((Rectangle2D)r.clone());
    }
}
