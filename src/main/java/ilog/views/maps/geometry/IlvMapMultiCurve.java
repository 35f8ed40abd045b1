/*
 * Keeps an ordered list of curves, whose bounds are merged by IlvMapGeometryCollection.Union; an
 * empty list gives an empty rectangle at (0, 0).
 */
package ilog.views.maps.geometry;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A curve made of several separate curves.
 */
public class IlvMapMultiCurve extends IlvMapCurve {

    private final ArrayList<IlvMapCurve> curves = new ArrayList<IlvMapCurve>();

    /**
     * Creates an empty multi-curve.
     */
    public IlvMapMultiCurve() {
    }

    /**
     * Appends a curve.
     */
    public void addCurve(IlvMapCurve curve) {
        // The curve is kept as given, with no check on its kind.
        curves.add(curve);
    }

    /**
     * Returns the number of curves.
     */
    public int getCardinal() {
        return curves.size();
    }

    /**
     * Returns the curve at the given index.
     */
    public IlvMapCurve getCurve(int index) {
        return curves.get(index);
    }

    /**
     * Removes all the curves.
     */
    public void removeAll() {
        // Only the list is cleared; the curves themselves are left untouched.
        curves.clear();
    }

    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        return IlvMapGeometryCollection.Union(r, curves);
    }
}
