/*
 * Implements the Cassini projection, with closed formulas on the sphere and truncated series on an
 * ellipsoid of unit major axis. On the ellipsoid, y is measured along the central meridian from
 * the meridian arc at the central parallel. That is why the forward subtracts meridianArcAtOrigin
 * and the inverse adds it back.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Cassini (Cassini-Soldner) projection, the
 * transverse aspect of the Equidistant Cylindrical projection, on the sphere
 * or an ellipsoid. The origin is on the central meridian at the central
 * parallel. See Snyder, "Map Projections: A Working Manual", p. 92.
 */
public class IlvCassiniProjection extends IlvProjection {

    /**
     * Creates a Cassini projection with its origin at (0, 0).
     */
    public IlvCassiniProjection() {
        super(true, true, NONE);
    }

    IlvCassiniProjection(Properties p) throws IlvBadProjectionParameter {
        super(true, true, NONE, p);
    }

    /**
     * Reads a Cassini projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvCassiniProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Copy constructor.
     * @param source The projection to copy.
     */
    public IlvCassiniProjection(IlvCassiniProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvCassiniProjection(this);
    }

    /**
     * Snyder 13-1, 13-2.
     */
    protected void sForward(IlvCoordinate coord) {
        double cosPhi = Math.cos(coord.y);
        // x is held in a local because the y formula still reads the input longitude. Example: on
        // the central meridian (x = 0) this gives x = 0 and y = phi - phi0.
        double x = Math.asin(cosPhi * Math.sin(coord.x));
        coord.y = Math.atan2(Math.sin(coord.y), cosPhi * Math.cos(coord.x)) - getCentralParallel();
        coord.x = x;
    }

    /**
     * Snyder 13-3, 13-4.
     */
    protected void sInverse(IlvCoordinate coord) throws IlvToleranceConditionException {
        // D of Snyder 13-3: the angle along the central meridian, counted from the equator.
        double d = coord.y + getCentralParallel();
        double phi = IlvProjectionUtil.asinClamped(Math.sin(d) * Math.cos(coord.x));
        // atan2 takes its quadrant from cos(d), so points past the pole, where cos(d) is negative,
        // get longitudes beyond 90 degrees.
        coord.x = Math.atan2(Math.tan(coord.x), Math.cos(d));
        coord.y = phi;
    }

    /**
     * Snyder 13-5, 13-6 (series in A = lambda cos(phi)), on a unit major axis.
     */
    protected void eForward(IlvCoordinate coord) {
        IlvEllipsoid e = getEllipsoid();
        double sinPhi = Math.sin(coord.y), cosPhi = Math.cos(coord.y);
        // N, T, A and C of Snyder 13-5 and 13-6, with a major axis of 1.
        double n = 1 / Math.sqrt(1 - e.getES() * sinPhi * sinPhi);
        double tan = sinPhi / cosPhi;
        double t = tan * tan;
        double a = coord.x * cosPhi;
        double a2 = a * a;
        double c = e.getES() * cosPhi * cosPhi / (1 - e.getES());
        coord.x = n * (a - t * a2 * a / 6 - (8 - t + 8 * c) * t * a2 * a2 * a / 120);
        // The meridian arc is taken relative to the central parallel, so the origin has y = 0.
        coord.y = e.meridianArc(coord.y, sinPhi, cosPhi) - meridianArcAtOrigin()
            + n * tan * (a2 / 2 + (5 - t + 6 * c) * a2 * a2 / 24);
    }

    /**
     * Snyder 13-7, 13-8 from the footpoint latitude of M = M0 + y. Like the forward
     * series, it is meant for a few degrees either side of the central meridian.
     */
    protected void eInverse(IlvCoordinate coord) {
        IlvEllipsoid e = getEllipsoid();
        double es = e.getES();
        // Footpoint latitude: the latitude whose meridian arc equals M0 + y.
        double phi1 = e.latitudeOfMeridianArc(meridianArcAtOrigin() + coord.y);
        double sinPhi1 = Math.sin(phi1), cosPhi1 = Math.cos(phi1);
        double w = 1 - es * sinPhi1 * sinPhi1;
        double n1 = 1 / Math.sqrt(w);
        double r1 = (1 - es) / (w * Math.sqrt(w));
        double tan1 = sinPhi1 / cosPhi1;
        double t1 = tan1 * tan1;
        // D of Snyder 13-7; coord.x has already been read here, so coord.y can be replaced first.
        double d = coord.x / n1;
        double d2 = d * d;
        coord.y = phi1 - n1 * tan1 / r1 * (d2 / 2 - (1 + 3 * t1) * d2 * d2 / 24);
        coord.x = (d - t1 * d2 * d / 3 + (1 + 3 * t1) * t1 * d2 * d2 * d / 15) / cosPhi1;
    }

    private double meridianArcAtOrigin() {
        double phi0 = getCentralParallel();
        return getEllipsoid().meridianArc(phi0, Math.sin(phi0), Math.cos(phi0));
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=cass");
        addDescription(buffer);
        return buffer.toString();
    }
}
