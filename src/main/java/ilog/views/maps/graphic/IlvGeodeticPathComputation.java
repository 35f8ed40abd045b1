/*
 * Densifies straight segments between map points into paths that follow the geodesic, or a
 * straight interpolation in longitude and latitude. Each path is split wherever it jumps across
 * the date line or leaves the projectable area. Endpoints go into the geographic kernel system and
 * are stepped along at fixed distances with one shared IlvGeodeticComputation, and each new point
 * is transformed back. A jump longer than the threshold, or a failed transformation, starts a
 * binary search for the break point and inserts a null separator. PointVector collects the points
 * and turns the null-delimited runs into point arrays or a GeneralPath. The polyline, polygon and
 * GeneralPath entry points all feed point pairs to computePath(IlvPoint, IlvPoint, boolean), which
 * mutates the instance's shared computation state.
 */
package ilog.views.maps.graphic;

import ilog.views.IlvPoint;
import ilog.views.graphic.IlvPointArray;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvGeodeticComputation;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IlvGeodeticPathComputation
{
    public static final String TEMP_GRAPHIC_PROPERTY_NAME = "gc";

    // Default geodetic step size
    public static double DefaultGeodeticStepSize = 10000.d;

    // Minimum distance between two points. Below this distance, the path will
    // no longer be split.
    public static double DefaultMinDistance = 10.d;

    /**
     * Semi-major axis times π/2. A projected jump between consecutive points longer than this,
     * converted by unit.toKernel, counts as a wrap across the date line.
     */
    final double halfCircumference;
    final IlvGeodeticComputation geodeticComputation;
    final IlvUnit unit;
    /**
     * The code treats kernel coordinates as radians, since it compares them against π.
     */
    final IlvCoordinateTransformation kernelToSystem;
    final IlvCoordinateTransformation systemToKernel;
    /**
     * Copied from the static default at construction, so changing the static later only affects
     * instances created afterwards.
     */
    double stepDistance = DefaultGeodeticStepSize;
    /**
     * The distance and bearing fields hold the results of the inverse computation in computePath.
     * They are cached because computePointAtDistance reruns the inverse on the same
     * geodeticComputation and overwrites its results.
     */
    double distance;
    double bearing;
    /**
     * Recursion floor for findBreakPoint: once the searched step falls below this, the search
     * stops.
     */
    double minDistance = DefaultMinDistance;

    static final double HALF_VALUE = 0.5;

    public IlvGeodeticPathComputation(IlvCoordinateSystem system) {
        IlvEllipsoid ellipsoid = getEllipsoid2(system);
        halfCircumference = ellipsoid.getA() * Math.PI * HALF_VALUE;
        geodeticComputation = new IlvGeodeticComputation(ellipsoid);
        unit = getLinearUnit(system);
        kernelToSystem = IlvCoordinateTransformation.CreateTransformation(
                                                                          IlvGeographicCoordinateSystem.KERNEL,
                                                                          system);

        systemToKernel = IlvCoordinateTransformation.CreateTransformation(system,
                                                                          IlvGeographicCoordinateSystem.KERNEL);

    }

    public double getStepDistance() {
        return stepDistance;
    }

    public void setStepDistance(double stepDistance) {
        this.stepDistance = stepDistance;
    }

    double getMinDistance() {
        return minDistance;
    }

    void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    /**
     * PointVector is a vector of points. Null points delimit the
     * sub-paths.
     */
    public static class PointVector {

        /**
         * Holds IlvPoint elements, where null elements mark the boundary between runs.
         */
        Vector points;

        public PointVector() {
            points = new Vector();
        }

        /**
         * Consecutive equal points and consecutive nulls are dropped, so adding A, A, null, null,
         * B stores A, null, B. This lets appended segment results share endpoints: A→B ends with
         * B, B→C starts with B, and the second B is skipped.
         */
        public void addPoint(IlvPoint p) {
            if (points.size() > 0) {
                IlvPoint lastPoint = getPoint(points.size() - 1);
                if ((lastPoint != null) && (p != null)
                    && (lastPoint.equals(p))) {
                    return;
                }

                if ((lastPoint == null) && (p == null))
                    return;
            }

            points.add(p);
        }

        public void addPoint(float x, float y) {
            addPoint(new IlvPoint(x, y));
        }

        public void append(PointVector pv) {
            for (int i = 0; i < pv.getPointCount(); i++) {
                addPoint(pv.getPoint(i));
            }
        }

        public int getPointCount() {
            return points.size();
        }

        /**
         * An out-of-range index yields null, which makeClosedArrays relies on as an end-of-data
         * sentinel.
         */
        public IlvPoint getPoint(int index) {
            if ((index >= 0) && (index < points.size()))
                return (IlvPoint) points.get(index);

            return null;
        }

        /**
         * Expects a non-empty vector that starts with a point. The first point gets both a moveTo
         * and a lineTo to itself, so even a lone point produces a segment. A null skips ahead and
         * starts a new sub-path with moveTo at the following point.
         */
        public GeneralPath makeShape() {
            int size = getPointCount();
            GeneralPath polygon = new GeneralPath();

            IlvPoint p0 = getPoint(0);
            polygon.moveTo((float) p0.x, (float) p0.y);
            polygon.lineTo((float) p0.x, (float) p0.y);
            for (int i = 1; i < size; ++i) {
                IlvPoint point = getPoint(i);
                if (point == null) {
                    i++;
                    point = getPoint(i);
                    polygon.moveTo((float) point.x, (float) point.y);
                }
                else
                    polygon.lineTo((float) point.x, (float) point.y);
            }

            return polygon;
        }

        /**
         * With isClosed, the index just past the last point is passed, so the final run is joined
         * onto the first. The value -1 never matches an index, so for open paths every run stays
         * separate.
         */
        public IlvPointArray[] makeArrays(boolean isClosed) {
            if (isClosed) {
                return makeClosedArrays(getPointCount());
            }
            return makeClosedArrays(-1);
        }

        IlvPointArray[] makeClosedArrays(int ignorePositions) {
            Vector ret = new Vector();
            Vector keep = new Vector();
            // One extra iteration reads past the end, where getPoint returns null and flushes the
            // last run.
            int size = getPointCount() + 1;
            for (int i = 0; i < size; i++) {
                IlvPoint p0 = getPoint(i);
                if (p0 == null) {
                    // Path break
                    if (i == ignorePositions && ret.size() > 0) {
                        // join the current sub-path with the first one
                        IlvPointArray pa = (IlvPointArray) ret.get(0);
                        for (int j = 0; j < pa.getNumberOfPoints(); j++) {
                            keep.add(pa.getPoint(j));
                        }
                        IlvPoint[] pts = (IlvPoint[]) keep
                            .toArray(new IlvPoint[0]);
                        if (pts.length > 0) {
                            ret.set(0, new IlvPointArray(pts, false));
                        }

                    }
                    else {
                        IlvPoint[] pts = (IlvPoint[]) keep
                            .toArray(new IlvPoint[0]);
                        if (pts.length > 0) {
                            ret.add(new IlvPointArray(pts, false));
                        }
                    }
                    keep = new Vector();
                }
                else {
                    keep.add(p0);
                }
            }

            return (IlvPointArray[]) ret.toArray(new IlvPointArray[0]);
        }

    }

    /**
     * Latitude is clamped to [-π/2, π/2], and longitude is shifted by one turn at most. For
     * example, x = 3.5 becomes about -2.78.
     */
    void normalizeCoordinate(IlvCoordinate c) {
        c.y = Math.min(c.y, Math.PI * HALF_VALUE);
        c.y = Math.max(c.y, -Math.PI * HALF_VALUE);
        if (c.x < -Math.PI)
            c.x = c.x + Math.PI * 2;
        if (c.x > Math.PI)
            c.x = c.x - Math.PI * 2;
    }

    /**
     * Returns p1, the intermediate points and p2 in system coordinates, with nulls where the path
     * breaks. On a null endpoint it returns after adding p1 alone.
     */
    public PointVector computePath(IlvPoint p1, IlvPoint p2, boolean isGeodetic) {
        PointVector resultPath = new PointVector();

        resultPath.addPoint(p1);
        if (p1 == null || p2 == null) {
            return resultPath; // invalid request
        }

        // check for pole
        IlvCoordinate start = new IlvCoordinate(p1.x, -p1.y);
        IlvCoordinate end = new IlvCoordinate(p2.x, -p2.y);

        try {
            systemToKernel.transform(start, start);
            systemToKernel.transform(end, end);

            normalizeCoordinate(end);
            normalizeCoordinate(start);

        } catch (IlvCoordinateTransformationException e) {
            Logger.getLogger("ilog.views.maps.graphic",
                             "ilog.views.maps.graphic.messages").log(Level.SEVERE,
                                                                     "IlvGeodeticPathComputation.transformationError",
                                                                     new Object[] { e });

            // If the endpoints cannot be transformed, p1 and p2 are returned as two separate runs.
            resultPath.addPoint((IlvPoint) null);
            resultPath.addPoint(p2);
            return resultPath;
        }

        boolean closeToPole = Math.abs(start.y) > Math.PI * HALF_VALUE || Math
            .abs(end.y) > Math.PI * HALF_VALUE;
        if (closeToPole) {
            resultPath.addPoint((IlvPoint) null);
            resultPath.addPoint(p2);
            return resultPath;
        }

        geodeticComputation.setPoint1(start.x, start.y);
        geodeticComputation.setPoint2(end.x, end.y);
        geodeticComputation.computeGeodeticInverse();
        distance = geodeticComputation.getDistance();
        bearing = geodeticComputation.getForwardAzimuth();
        // Number of whole steps: a distance of 35000 with a step of 10000 gives 3 intermediate
        // points. Anything shorter than one step gives none. The remainder up to p2 is handled
        // after the loop.
        int nbDivision = (int) (distance / getStepDistance());

        IlvCoordinate prevPt = new IlvCoordinate(p1.x, p1.y);
        IlvCoordinate iPt = new IlvCoordinate();
        IlvCoordinate geoIPt = new IlvCoordinate();

        // Each pass moves one step from start toward end, then start advances to the new point
        // (see the end of the loop). The direction toward end is therefore recomputed from every
        // intermediate point.
        for (int i = 0; i < nbDivision; i++) {
            computePointAtDistance(start, end, getStepDistance(), geoIPt,
                                   isGeodetic);

            try {
                normalizeCoordinate(geoIPt);
                kernelToSystem.transform(geoIPt, iPt);
                iPt.y = -iPt.y;
                double distance = computeDistance(prevPt, iPt);
                double geodeticDistance = unit.toKernel(distance);
                if (geodeticDistance > halfCircumference) {
                    // path crosses date line: split the path

                    IlvCoordinate p12 = findBreakPoint(start, end, getStepDistance(), prevPt, isGeodetic);
                    resultPath.addPoint((float) p12.x, (float) p12.y);
                    resultPath.addPoint((IlvPoint) null);
                    IlvCoordinate p22 = findBreakPoint(geoIPt, start, getStepDistance(), iPt, isGeodetic);
                    resultPath.addPoint((float) p22.x, (float) p22.y);
                }

                resultPath.addPoint((float) iPt.x, (float) iPt.y);
                // setup for next point
                prevPt.x = iPt.x;
                prevPt.y = iPt.y;
            } catch (IlvCoordinateTransformationException e) {

                // find end part visible search mid point
                IlvCoordinate p = findBreakPoint(start, geoIPt, getStepDistance(), null, isGeodetic);

                if (p != null) {
                    resultPath.addPoint((float) p.x, (float) p.y);
                    resultPath.addPoint((IlvPoint) null);
                }

                IlvCoordinate after = findBreakPoint(geoIPt, end, getStepDistance(), null, isGeodetic);
                if (after != null) {
                    resultPath.addPoint((float) after.x, (float) after.y);
                    prevPt.x = after.x;
                    prevPt.y = after.y;
                }

                Logger.getLogger("ilog.views.maps.graphic",
                                 "ilog.views.maps.graphic.messages").log(Level.WARNING,
                                                                         "IlvGeodeticPathComputation.transformationError",
                                                                         new Object[] { e });
            }

            // The next step starts from the unprojected geographic point, even when its
            // transformation failed.
            start.x = geoIPt.x;
            start.y = geoIPt.y;
        }

        // Final stretch from the last intermediate point to p2, using the same date-line test.
        // Here start holds that last intermediate point, or the original start when nbDivision was
        // 0.
        iPt.x = p2.x;
        iPt.y = p2.y;
        double distance = computeDistance(prevPt, iPt);
        double geodeticDistance = unit.toKernel(distance);
        if (geodeticDistance > halfCircumference) {
            // path crosses date line: split the path

            IlvCoordinate p12 = findBreakPoint(start, end, getStepDistance(), prevPt, isGeodetic);
            resultPath.addPoint((float) p12.x, (float) p12.y);
            resultPath.addPoint((IlvPoint) null);

            IlvCoordinate p22 = findBreakPoint(end, start, getStepDistance(), iPt, isGeodetic);
            resultPath.addPoint((float) p22.x, (float) p22.y);
        }

        // If a search already produced p2, PointVector drops the duplicate.
        resultPath.addPoint(p2);

        return resultPath;
    }

    /**
     * Binary search with depth log2(currentStep / minDistance). A midpoint that is unprojectable
     * or too far from prevPt narrows to the first half. Otherwise it becomes the new anchor and
     * the second half is searched.
     */
    IlvCoordinate findBreakPoint(IlvCoordinate start, IlvCoordinate end,
                                 double currentStep, IlvCoordinate prevPt,
                                 boolean isGeodetic) {
        // if distance between 2 points falls below a threshold then keep the
        // first one
        if (currentStep < getMinDistance()) {
            // prevPt can be null here when no projectable midpoint was ever found. With the
            // defaults, steps halve 10000 → 5000 → … → 9.77, so the recursion stops after ten
            // halvings.
            return prevPt;
        }

        IlvCoordinate p = new IlvCoordinate();
        double dist = currentStep / 2.0;
        computePointAtDistance(start, end, dist, p, isGeodetic);

        IlvCoordinate prevP = null;

        double dateLineDistance;
        // check if visible
        try {
            normalizeCoordinate(p);
            prevP = kernelToSystem.transform(p, null);
            prevP.y = -prevP.y;
            if (prevPt != null) {
                double distance = computeDistance(prevPt, prevP);
                dateLineDistance = unit.toKernel(distance);
            }
            else {
                dateLineDistance = 0.0;
            }
        } catch (IlvCoordinateTransformationException e) {
            // An unprojectable midpoint gets twice the threshold, so it is always treated as too
            // far away.
            dateLineDistance = 2.0 * halfCircumference;
        }

        if (dateLineDistance > halfCircumference) {
            return findBreakPoint(start, p, currentStep / 2.0, prevPt,
                                  isGeodetic);
        }

        return findBreakPoint(p, end, currentStep / 2.0, prevP, isGeodetic);

    }

    /**
     * Overwrites the points of the shared geodeticComputation. In geodetic mode it runs a forward
     * computation from start along the inverse azimuth for dist. Otherwise it interpolates
     * linearly, with the ratio capped at 1 and the end longitude shifted by 2π to take the short
     * way. For example, start.x = 3.0 and end.x = -3.0 give lon ≈ 3.283, and a ratio of 0.5 gives
     * ≈ 3.1416, which is then wrapped.
     */
    private void computePointAtDistance(IlvCoordinate start, IlvCoordinate end,
                                        double dist, IlvCoordinate p,
                                        boolean isGeodetic) {
        geodeticComputation.setPoint1(start.x, start.y);
        geodeticComputation.setPoint2(end.x, end.y);
        geodeticComputation.computeGeodeticInverse();
        if (isGeodetic) {
            geodeticComputation.setDistance(dist);
            geodeticComputation.computeGeodeticForward();
            p.x = geodeticComputation.getLongitude2();
            p.y = geodeticComputation.getLatitude2();
        }
        else {
            double ratio = dist / geodeticComputation.getDistance();
            if (ratio > 1)
                ratio = 1;
            double lon = end.x;
            if ((end.x - start.x) > Math.PI)
                lon -= (2 * Math.PI);
            if ((start.x - end.x) > Math.PI)
                lon += (2 * Math.PI);

            p.x = start.x + ratio * (lon - start.x);
            p.y = start.y + ratio * (end.y - start.y);
        }

        normalizeCoordinate(p);
        if (p.x < -Math.PI)
            p.x = p.x + Math.PI * 2;
        if (p.x > Math.PI)
            p.x = p.x - Math.PI * 2;
    }

    /**
     * Each ring is closed by the edge from its last point back to its first, and nulls separate
     * rings. Returns null when a ring fails the stereographic antipode test. With several rings,
     * positionToClose ends up at the separator after the first ring, so only the first ring's last
     * run is joined to its first run. A single ring is joined at the end instead.
     */
    public IlvPointArray[] computeClosedPath(IlvPointArray[] arrays,
                                             boolean isGeodeticDistance) {
        int positionToClose = -1;
        PointVector vector = new PointVector();
        for (int arraynb = 0; arraynb < arrays.length; arraynb++) {
            if (arraynb != 0) {
                // add sub polygon at tail
                vector.addPoint((IlvPoint) null);
            }
            IlvPoint[] points = arrays[arraynb].getPoints();
            if (IlvMapGraphicPath
                .isInsideStereographicAntipode(points, systemToKernel)) {
                return null;
            }
            for (int i = 0; i < points.length; i++) {
                PointVector segment = computePath(points[i],
                                                  points[(i + 1) % points.length],
                                                  isGeodeticDistance);
                vector.append(segment);
                if (arraynb == 0 && arrays.length > 1) {
                    positionToClose = vector.getPointCount();
                }

            }
        }

        IlvPointArray[] ret = null;
        if (positionToClose == -1) {
            ret = vector.makeArrays(true);
        }
        else {
            ret = vector.makeClosedArrays(positionToClose);
        }

        return ret;
    }

    /**
     * Densifies the n-1 consecutive pairs. Fewer than two points give an empty array.
     */
    public IlvPointArray[] computeOpenPath(IlvPoint[] points,
                                           boolean isGeodeticDistance) {
        PointVector vector = new PointVector();
        for (int i = 0; i < points.length - 1; i++) {
            PointVector segment = computePath(points[i], points[i + 1],
                                              isGeodeticDistance);
            vector.append(segment);
        }

        return vector.makeArrays(false);
    }

    /**
     * Curves are replaced by a straight computed segment to their end point, and control points
     * are ignored. The first MOVETO point is not added directly, because the first segment's
     * computePath adds it. Later MOVETOs add a null and the point. SEG_CLOSE returns to
     * subPathStart.
     */
    public GeneralPath computePath(GeneralPath gp, boolean isGeodeticDistance) {
        IlvPoint currentPoint = new IlvPoint();
        IlvPoint nextPoint = new IlvPoint();
        IlvPoint subPathStart = currentPoint;
        float[] coordinates = new float[6];
        PointVector pv = new PointVector();

        PathIterator iter = gp.getPathIterator(new AffineTransform());
        boolean first = true;
        while (!iter.isDone()) {
            int segment = iter.currentSegment(coordinates);
            switch (segment) {
            case PathIterator.SEG_MOVETO:
                if (!first) {
                    pv.addPoint((IlvPoint) null);
                    nextPoint = new IlvPoint(coordinates[0], coordinates[1]);
                    pv.addPoint(nextPoint);
                    currentPoint = nextPoint;
                }
                else {
                    currentPoint = new IlvPoint(coordinates[0], coordinates[1]);
                }
                subPathStart = currentPoint;

                break;

            case PathIterator.SEG_LINETO:
                nextPoint = new IlvPoint(coordinates[0], coordinates[1]);
                pv.append(computePath(currentPoint, nextPoint,
                                      isGeodeticDistance));
                currentPoint = nextPoint;
                break;

            case PathIterator.SEG_CUBICTO:
                nextPoint = new IlvPoint(coordinates[4], coordinates[5]);
                pv.append(computePath(currentPoint, nextPoint,
                                      isGeodeticDistance));
                currentPoint = nextPoint;
                break;

            case PathIterator.SEG_QUADTO:
                nextPoint = new IlvPoint(coordinates[2], coordinates[3]);
                pv.append(computePath(currentPoint, nextPoint,
                                      isGeodeticDistance));
                currentPoint = nextPoint;
                break;

            case PathIterator.SEG_CLOSE:
                // Returns to the start point of the current sub-path.
                nextPoint = subPathStart;
                pv.append(computePath(currentPoint, nextPoint,
                                      isGeodeticDistance));
                currentPoint = nextPoint;
                break;
            default:
                throw new Error("Illegal segment type : " + segment);
            }
            first = false;
            iter.next();
        }

        return pv.makeShape();
    }

    /**
     * A geographic system yields its equivalent linear unit, and any other system the unit of its
     * first axis.
     */
    private static IlvUnit getLinearUnit(IlvCoordinateSystem coordinateSystem) {
        IlvUnit unit;
        if (coordinateSystem instanceof IlvGeographicCoordinateSystem) {
            unit = ((IlvGeographicCoordinateSystem) coordinateSystem).equivalentLinearUnit();
        }
        else {
            unit = coordinateSystem.getUnit(0);
        }
        return unit;
    }

    /**
     * Only projected systems supply an ellipsoid, taken from their projection. Every other system
     * falls back to a sphere.
     */
    private static IlvEllipsoid getEllipsoid2(
                                              IlvCoordinateSystem coordinateSystem) {
        IlvEllipsoid e;
        if (coordinateSystem instanceof IlvProjectedCoordinateSystem) {
            e = ((IlvProjectedCoordinateSystem) coordinateSystem).getProjection().getEllipsoid();
        }
        else {
            e = IlvEllipsoid.SPHERE;
        }
        return e;
    }

    /**
     * Planar Euclidean distance in system units, used as the jump measure before conversion with
     * unit.toKernel.
     */
    private static double computeDistance(IlvCoordinate p1, IlvCoordinate p2) {
        double x2 = (p1.x - p2.x);
        double y2 = (p1.y - p2.y);
        return Math.sqrt(x2 * x2 + y2 * y2);
    }

    public double getBearing() {
        return bearing;
    }

    public double getDistance() {
        return distance;
    }
}
