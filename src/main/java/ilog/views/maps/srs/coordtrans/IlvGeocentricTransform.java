/*
 * Converts in place between geodetic coordinates and geocentric X, Y, Z on one ellipsoid, in a
 * direction fixed at construction; the inverse flips the direction and keeps the same ellipsoid
 * and unit. The forward way uses closed formulas. The backward way iterates on the latitude and
 * then derives the height from it.
 */
package ilog.views.maps.srs.coordtrans;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvEllipsoid;

/**
 * The change between geodetic coordinates (longitude and latitude in radians, ellipsoidal
 * height in meters) and geocentric X, Y, Z on an ellipsoid.
 */
final class IlvGeocentricTransform extends IlvMathTransform {

    private final IlvEllipsoid ellipsoid;
    private final double metersPerUnit;
    private final boolean toGeocentric;

    /**
     * @param metersPerUnit The length of the unit of X, Y, Z, in meters.
     * @param toGeocentric <code>true</code> for geodetic to geocentric.
     */
    IlvGeocentricTransform(IlvEllipsoid ellipsoid, double metersPerUnit, boolean toGeocentric) {
        this.ellipsoid = ellipsoid;
        this.metersPerUnit = metersPerUnit;
        this.toGeocentric = toGeocentric;
    }

    @Override
    public IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst) {
        dst = init(src, dst);
        double a = ellipsoid.getA(), es = ellipsoid.getES();
        if (toGeocentric) {
            double sin = Math.sin(dst.y), cos = Math.cos(dst.y);
            // Radius of curvature in the prime vertical at this latitude, with es used as the
            // squared eccentricity; at the equator it equals a.
            double n = a / Math.sqrt(1 - es * sin * sin);
            double lon = dst.x;
            // Computed in meters and then divided by metersPerUnit, so a unit of 1000 meters gives
            // results 1000 times smaller.
            dst.x = (n + dst.z) * cos * Math.cos(lon) / metersPerUnit;
            dst.y = (n + dst.z) * cos * Math.sin(lon) / metersPerUnit;
            dst.z = (n * (1 - es) + dst.z) * sin / metersPerUnit;
        } else {
            // Converted back to meters before any ellipsoid formula, because a and the heights are
            // in meters.
            double x = dst.x * metersPerUnit, y = dst.y * metersPerUnit, z = dst.z * metersPerUnit;
            double p = Math.hypot(x, y);
            // Fixed-point iteration on the latitude (Heiskanen-Moritz), converging to 1e-14.
            double phi = Math.atan2(z, p * (1 - es)), n = a;
            // Bounded to 20 rounds; if the tolerance is not reached, the last estimate is used.
            for (int i = 0; i < 20; i++) {
                double sin = Math.sin(phi);
                n = a / Math.sqrt(1 - es * sin * sin);
                double next = Math.atan2(z + es * n * sin, p);
                boolean done = Math.abs(next - phi) < 1e-14;
                phi = next;
                if (done)
                    break;
            }
            double sin = Math.sin(phi), cos = Math.cos(phi);
            n = a / Math.sqrt(1 - es * sin * sin);
            dst.x = Math.atan2(y, x);
            dst.y = phi;
            // Near the poles cos tends to zero, so when |cos| is 0.5 or less the height comes from
            // z and sin instead of from p and cos.
            dst.z = Math.abs(cos) > 0.5 ? p / cos - n : z / sin - n * (1 - es);
        }
        return dst;
    }

    @Override
    public IlvMathTransform getInverse() {
        return new IlvGeocentricTransform(ellipsoid, metersPerUnit, !toGeocentric);
    }
}
