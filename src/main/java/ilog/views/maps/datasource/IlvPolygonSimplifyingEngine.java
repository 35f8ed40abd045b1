/*
 * Simplifies polylines and graphic paths together so that a border shared by two graphics keeps
 * the same vertices in both. addPolygonsFromGraphic first stores each polyline or path as a Poly
 * with its two ends fixed. splitPolygonCommonParts is then called on pairs to fix the ends of
 * shared runs. filterPolygon simplifies each polygon between its fixed vertices, and makeGraphic
 * builds copies of the origin graphics with the points that are kept. Splitting must come before
 * filtering, because it compares the full vertex lists; filtering first would drop shared vertices
 * before they are matched.
 */
package ilog.views.maps.datasource;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvPointArray;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Simplifies the polylines and polygons of graphics so that the borders they share stay shared.
 * Each polyline, and each path of a graphic path, is a "polygon" of the engine. Splitting two
 * polygons fixes the ends of the runs of vertices they have in common; filtering a polygon then
 * simplifies each part between fixed vertices with the Douglas-Peucker method, so a common
 * border is simplified the same way on both sides.
 */
public class IlvPolygonSimplifyingEngine
{
    /**
     * Tolerance that a vertex's distance from the simplified segment must exceed for the vertex to
     * be kept.
     */
    private final double distance;
    private final ArrayList<Poly> polygons = new ArrayList<Poly>();

    private static class Poly {
        final IlvGraphic origin;
        /** Index of the path in a graphic path, 0 for a polyline. */
        final int path;
        IlvPoint[] points;
        /**
         * Vertices no simplification may remove: the two ends from the start, plus the ends of
         * shared runs added by splitting.
         */
        boolean[] fixed;

        Poly(IlvGraphic origin, int path, IlvPoint[] points) {
            this.origin = origin;
            this.path = path;
            this.points = points;
            fixed = new boolean[points.length];
            if (points.length > 0) {
                fixed[0] = true;
                fixed[points.length - 1] = true;
            }
        }
    }

    /**
     * Creates an engine.
     * @param distance The largest distance, in map units, between a removed vertex and the
     * simplified line.
     * @param cs The coordinate system of the coordinates of the graphics.
     */
    public IlvPolygonSimplifyingEngine(double distance, IlvCoordinateSystem cs) {
        this.distance = distance;
    }

    /**
     * Adds the polygons of a graphic: its points for a polyline, its paths for a graphic path.
     * @return <code>false</code> if the engine cannot simplify the graphic.
     */
    public boolean addPolygonsFromGraphic(IlvGraphic graphic) {
        if (graphic instanceof IlvPolyline) {
            polygons.add(new Poly(graphic, 0, ((IlvPolyline)graphic).getPoints()));
            return true;
        }
        if (graphic instanceof IlvGraphicPath) {
            IlvPointArray[] paths = ((IlvGraphicPath)graphic).getPaths();
            // The paths of one graphic are added one after another, which makeGraphic relies on to
            // gather them back.
            for (int i = 0; i < paths.length; i++)
                polygons.add(new Poly(graphic, i, paths[i].getPoints()));
            return true;
        }
        return false;
    }

    public int getPolygonCount() {
        return polygons.size();
    }

    /**
     * Returns the graphic a polygon comes from.
     */
    public IlvGraphic getOriginGraphic(int i) {
        return polygons.get(i).origin;
    }

    /**
     * Fixes, in two polygons, the vertices where a run of common vertices starts or ends.
     */
    public void splitPolygonCommonParts(int i, int j) {
        Poly a = polygons.get(i);
        Poly b = polygons.get(j);
        fixCommonEnds(a, keys(b.points));
        fixCommonEnds(b, keys(a.points));
    }

    private static HashSet<String> keys(IlvPoint[] points) {
        HashSet<String> set = new HashSet<String>();
        // Points are matched by their exact text form, so shared vertices need identical
        // coordinates: 1.0 and 1.0000001 do not match.
        for (IlvPoint p : points)
            set.add(p.x + "," + p.y);
        return set;
    }

    private static void fixCommonEnds(Poly p, HashSet<String> other) {
        int n = p.points.length;
        boolean[] common = new boolean[n];
        for (int k = 0; k < n; k++)
            common[k] = other.contains(p.points[k].x + "," + p.points[k].y);
        for (int k = 0; k < n; k++) {
            // A common vertex is fixed when a neighbour is not common, which marks where a shared
            // run begins or ends. For common flags [no, yes, yes, yes, no], vertices 1 and 3 are
            // fixed, and vertex 2 stays free to be simplified the same way on both sides.
            if (common[k] && ((k > 0 && !common[k - 1]) || (k < n - 1 && !common[k + 1])))
                p.fixed[k] = true;
        }
    }

    /**
     * Simplifies a polygon part by part between its fixed vertices.
     */
    public void filterPolygon(int i) {
        Poly p = polygons.get(i);
        int n = p.points.length;
        // With fewer than 3 points there is no inner vertex to remove.
        if (n < 3)
            return;
        boolean[] keep = p.fixed.clone();
        int start = 0;
        // Each span between two consecutive fixed vertices is simplified on its own. The last
        // vertex is always fixed, so the final span is closed too.
        for (int k = 1; k < n; k++) {
            if (p.fixed[k]) {
                simplify(p.points, start, k, keep);
                start = k;
            }
        }
        ArrayList<IlvPoint> points = new ArrayList<IlvPoint>();
        ArrayList<Boolean> fixed = new ArrayList<Boolean>();
        for (int k = 0; k < n; k++) {
            if (keep[k]) {
                points.add(p.points[k]);
                fixed.add(Boolean.valueOf(p.fixed[k]));
            }
        }
        p.points = points.toArray(new IlvPoint[points.size()]);
        // The fixed flags follow the kept points, so a later split or filter keeps the same
        // anchors.
        p.fixed = new boolean[points.size()];
        for (int k = 0; k < p.fixed.length; k++)
            p.fixed[k] = fixed.get(k).booleanValue();
    }

    /**
     * Douglas-Peucker: keeps the vertex farthest from the segment first-last when it is farther
     * than the distance, and goes on with both halves.
     */
    private void simplify(IlvPoint[] pts, int first, int last, boolean[] keep) {
        if (last - first < 2)
            return;
        // Starting below 0 means an inner vertex is always picked, even when all distances are 0.
        double max = -1;
        int index = first;
        for (int k = first + 1; k < last; k++) {
            double d = segmentDistance(pts[k], pts[first], pts[last]);
            if (d > max) {
                max = d;
                index = k;
            }
        }
        // For (0,0), (1,0.1), (2,0) with distance 0.5, the middle vertex is 0.1 away and is
        // dropped; with distance 0.05 it is kept.
        if (max > distance) {
            keep[index] = true;
            simplify(pts, first, index, keep);
            simplify(pts, index, last, keep);
        }
    }

    private static double segmentDistance(IlvPoint p, IlvPoint a, IlvPoint b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
        // The projection is clamped to the segment, so a point beyond an end is measured to that
        // end. A segment of zero length, as in a closed ring, gives the distance to its single
        // point.
        t = Math.max(0, Math.min(1, t));
        double ex = a.x + t * dx - p.x, ey = a.y + t * dy - p.y;
        return Math.sqrt(ex * ex + ey * ey);
    }

    /**
     * Makes the simplified graphic of the origin graphic of a polygon: a copy of the origin with
     * the simplified points of all its polygons. Only the first polygon of a graphic gives the
     * graphic; the others give <code>null</code>.
     */
    public IlvGraphic makeGraphic(int i, IlvGraphic origin) {
        Poly p = polygons.get(i);
        // Only the polygon of path 0 builds the graphic, so each origin yields one copy.
        if (p.path != 0)
            return null;
        IlvGraphic g = origin.copy();
        if (g instanceof IlvPolyline) {
            IlvPolyline line = (IlvPolyline)g;
            IlvPoint[] kept = p.points;
            int k = 0;
            for (int m = 0; m < line.getPointsCardinal();) {
                IlvPoint q = line.getPointAt(m, null);
                // Kept points are matched in order against the copy's points by exact coordinates.
                // Unmatched points are removed from the copy, leaving the simplified points.
                if (k < kept.length && q.x == kept[k].x && q.y == kept[k].y) {
                    k++;
                    m++;
                } else {
                    line.removePoint(m, null);
                }
            }
        } else if (g instanceof IlvGraphicPath) {
            ArrayList<IlvPointArray> paths = new ArrayList<IlvPointArray>();
            // Collects the polygons from i onward that share this origin, which are its paths in
            // order because they were added together.
            for (int k = i; k < polygons.size() && polygons.get(k).origin == origin; k++)
                paths.add(new IlvPointArray(polygons.get(k).points, true));
            ((IlvGraphicPath)g).setPaths(paths.toArray(new IlvPointArray[paths.size()]), false);
        }
        return g;
    }
}
