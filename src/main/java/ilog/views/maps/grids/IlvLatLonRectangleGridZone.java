/*
 * Computes the projected bounds of an area bounded by two meridians and two parallels. It does
 * this by sampling its four edges every half degree and pushing each point through the zone's
 * projection. The bounds come from the inherited getProjection, so a subclass must supply a
 * projection before computeXYBounds is called. Equality and hashing rely on the four limits, the
 * exact class and toString.
 */
package ilog.views.maps.grids;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvProjectionException;

import java.awt.geom.Rectangle2D;

/**
 * A grid zone bounded by two meridians and two parallels (in radians).
 */
public abstract class IlvLatLonRectangleGridZone extends IlvGridZone {

    /**
     * The limits are in radians and are set only through the setters; the default constructor
     * leaves all four at zero.
     */
    private double latMin;
    private double latMax;
    private double lonMin;
    private double lonMax;

    /**
     * Creates an empty zone; the bounds are set with the setters.
     */
    public IlvLatLonRectangleGridZone() {
    }

    public double getLatMin() { return latMin; }
    public double getLatMax() { return latMax; }
    public double getLonMin() { return lonMin; }
    public double getLonMax() { return lonMax; }
    public void setLatMin(double latMin) { this.latMin = latMin; }
    public void setLatMax(double latMax) { this.latMax = latMax; }
    public void setLonMin(double lonMin) { this.lonMin = lonMin; }
    public void setLonMax(double lonMax) { this.lonMax = lonMax; }

    /**
     * Returns the latitude in the middle of the zone.
     */
    public double getLatMed() {
        return (latMin + latMax) / 2;
    }

    /**
     * Returns the longitude in the middle of the zone.
     */
    public double getLonMed() {
        return (lonMin + lonMax) / 2;
    }

    /**
     * Computes the bounds of the zone's outline, sampled every half degree,
     * projected with the zone's projection. Points that cannot be projected are
     * left out.
     */
    @Override
    public Rectangle2D.Double computeXYBounds() {
        Rectangle2D.Double r = null;
        // n is the number of half-degree steps along the longer side; for example, a 10° by 6°
        // zone gives 10/0.5 = 20 steps, so 21 samples on each of the four edges.
        int n = (int) Math.ceil(Math.max(latMax - latMin, lonMax - lonMin)
                                / Math.toRadians(0.5));
        // One coordinate is reused for every point, with x as longitude and y as latitude; forward
        // overwrites it with the projected values that are read just after.
        IlvCoordinate c = new IlvCoordinate();
        for (int i = 0; i <= n; i++) {
            // f runs from 0 to 1, so each pass moves the same fraction along the latitude and
            // longitude ranges and yields one point on each edge.
            double f = (double) i / n;
            double lat = latMin + f * (latMax - latMin);
            double lon = lonMin + f * (lonMax - lonMin);
            double[][] border = {{lonMin, lat}, {lonMax, lat}, {lon, latMin}, {lon, latMax}};
            for (double[] p : border) {
                c.x = p[0];
                c.y = p[1];
                try {
                    getProjection().forward(c);
                } catch (IlvProjectionException e) {
                    // A point the projection rejects is skipped alone, and the other edge points
                    // still count.
                    continue;
                }
                if (r == null)
                    r = new Rectangle2D.Double(c.x, c.y, 0, 0);
                else
                    r.add(c.x, c.y);
            }
        }
        // When no point could be projected, an empty rectangle at the origin is returned instead
        // of null.
        return r == null ? new Rectangle2D.Double() : r;
    }

    @Override
    public boolean equals(Object o) {
        // Exact class equality rather than instanceof means zones of different subclasses are
        // never equal, even with the same limits.
        if (o == null || o.getClass() != getClass())
            return false;
        IlvLatLonRectangleGridZone z = (IlvLatLonRectangleGridZone) o;
        return z.latMin == latMin && z.latMax == latMax
            && z.lonMin == lonMin && z.lonMax == lonMax && z.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        // Only toString feeds the hash; equal zones also have equal toString, so this stays
        // consistent with equals.
        return toString().hashCode();
    }
}
