/*
 * Groups several areas and answers the area queries from them. A point is inside when any area
 * contains it, the outline gathers each area's outline into a new IlvMapMultiCurve, and the bounds
 * are the union from IlvMapGeometryCollection.Union.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * An area made of several separate areas.
 */
public class IlvMapMultiArea extends IlvMapArea {

    private final ArrayList<IlvMapArea> areas = new ArrayList<IlvMapArea>();

    /**
     * Creates an empty multi-area.
     */
    public IlvMapMultiArea() {
    }

    /**
     * Appends an area.
     */
    public void addArea(IlvMapArea area) {
        areas.add(area);
    }

    /**
     * Returns the number of areas.
     */
    public int getCardinal() {
        return areas.size();
    }

    /**
     * Returns the area at the given index.
     */
    public IlvMapArea getArea(int index) {
        return areas.get(index);
    }

    /**
     * Removes all the areas.
     */
    public void removeAll() {
        areas.clear();
    }

    /**
     * Tells whether one of the areas contains the point.
     */
    @Override
    public boolean contains(IlvCoordinate point) {
        // Areas are tried in order, and the first hit ends the search; an empty multi-area
        // contains nothing.
        for (IlvMapArea a : areas) {
            if (a.contains(point))
                return true;
        }
        return false;
    }

    /**
     * Returns a multi-curve holding the outline of each area.
     */
    @Override
    public IlvMapCurve getOutline() {
        // A new multi-curve is built on every call, so it does not follow areas added later.
        IlvMapMultiCurve outline = new IlvMapMultiCurve();
        for (IlvMapArea a : areas)
            outline.addCurve(a.getOutline());
        return outline;
    }

    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        // An empty multi-area gives an empty rectangle at (0, 0).
        return IlvMapGeometryCollection.Union(r, areas);
    }
}
