/*
 * Solves geodesic problems on one ellipsoid fixed at construction, keeping two points, a distance
 * and a forward azimuth as mutable state shared by both computations. computeGeodeticInverse reads
 * both points and writes distance and forwardAzimuth; computeGeodeticForward reads the first
 * point, distance and forwardAzimuth and writes the second point. With no setter for the azimuth,
 * a forward computation uses the one left by the last inverse computation, or 0 on a new object;
 * setDistance can change the distance in between.
 */
package ilog.views.maps;

import ilog.views.maps.projection.IlvEllipsoid;

/**
 * Geodesics on an ellipsoid, by Vincenty's formulae (T. Vincenty, "Direct and inverse
 * solutions of geodesics on the ellipsoid with application of nested equations", Survey
 * Review XXIII, 1975). The inverse problem gives the distance and azimuths between two
 * points; the direct problem gives the point at a distance from the first point along its
 * forward azimuth. Longitudes, latitudes and azimuths (clockwise from north) are in radians,
 * distances in the unit of the ellipsoid axes (meters).
 */
public class IlvGeodeticComputation {

    /**
     * Both loops stop when the iterated angle changes by less than EPSILON radians, or after
     * MAX_ITERATIONS rounds, in which case the last value is used as it stands.
     */
    private static final int MAX_ITERATIONS = 200;
    private static final double EPSILON = 1e-12;

    private final double a;
    private final double b;
    private final double f;
    private double longitude1, latitude1, longitude2, latitude2;
    private double distance;
    private double forwardAzimuth;

    /**
     * Creates a computation on the WGS 84 ellipsoid.
     */
    public IlvGeodeticComputation() {
        this(IlvEllipsoid.WGS84);
    }

    /**
     * Creates a computation on an ellipsoid.
     */
    public IlvGeodeticComputation(IlvEllipsoid ellipsoid) {
        a = ellipsoid.getA();
        b = ellipsoid.getB();
        // f is the flattening from the two axes; a sphere, where a equals b, gives 0, so c, uSq
        // and bigB vanish and the results reduce to great-circle ones.
        f = (a - b) / a;
    }

    /**
     * Sets the first point.
     */
    public void setPoint1(double longitude, double latitude) {
        longitude1 = longitude;
        latitude1 = latitude;
    }

    /**
     * Sets the second point.
     */
    public void setPoint2(double longitude, double latitude) {
        longitude2 = longitude;
        latitude2 = latitude;
    }

    /**
     * Sets the longitude of the first point.
     */
    public void setLongitude1(double longitude) {
        longitude1 = longitude;
    }

    /**
     * Sets the latitude of the first point.
     */
    public void setLatitude1(double latitude) {
        latitude1 = latitude;
    }

    /**
     * Sets the longitude of the second point.
     */
    public void setLongitude2(double longitude) {
        longitude2 = longitude;
    }

    /**
     * Sets the latitude of the second point.
     */
    public void setLatitude2(double latitude) {
        latitude2 = latitude;
    }

    /**
     * Returns the longitude of the second point.
     */
    public double getLongitude2() {
        return longitude2;
    }

    /**
     * Returns the latitude of the second point.
     */
    public double getLatitude2() {
        return latitude2;
    }

    /**
     * Returns the distance between the points.
     */
    public double getDistance() {
        return distance;
    }

    /**
     * Sets the distance used by {@link #computeGeodeticForward}.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Returns the azimuth of the geodesic at the first point.
     */
    public double getForwardAzimuth() {
        return forwardAzimuth;
    }

    /**
     * Computes the distance and forward azimuth from the first point to the second.
     */
    public void computeGeodeticInverse() {
        double l = longitude2 - longitude1;
        // Latitudes are mapped to reduced latitudes on an auxiliary sphere, where the loop refines
        // lambda, the longitude difference there, starting from the plain difference l.
        double u1 = Math.atan((1 - f) * Math.tan(latitude1));
        double u2 = Math.atan((1 - f) * Math.tan(latitude2));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1);
        double sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
        double lambda = l, sinLambda, cosLambda;
        double sinSigma, cosSigma, sigma, cos2Alpha, cos2SigmaM;
        int i = 0;
        while (true) {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            double t = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            sinSigma = Math.sqrt(cosU2 * sinLambda * cosU2 * sinLambda + t * t);
            // sinSigma is 0 when the two points coincide; the method then stops with zero distance
            // and azimuth instead of dividing by zero just below.
            if (sinSigma == 0) {
                distance = 0;
                forwardAzimuth = 0;
                return;
            }
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cos2Alpha = 1 - sinAlpha * sinAlpha;
            // cos2Alpha is 0 for a line along the equator, where the division would fail, so
            // cos2SigmaM is taken as 0.
            cos2SigmaM = (cos2Alpha == 0) ? 0 : cosSigma - 2 * sinU1 * sinU2 / cos2Alpha;
            double c = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
            double previous = lambda;
            lambda = l + (1 - c) * f * sinAlpha
                * (sigma + c * sinSigma
                   * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
            if (Math.abs(lambda - previous) < EPSILON || ++i >= MAX_ITERATIONS) {
                break;
            }
        }
        // On the equator both reduced latitudes are 0, sinAlpha is 1 and cos2Alpha 0, so c is 0
        // and lambda settles where lambda = l + f·lambda, that is l/(1−f); uSq is 0, giving bigA 1
        // and bigB 0, so distance is b·l/(1−f), which equals a·l.
        double uSq = cos2Alpha * (a * a - b * b) / (b * b);
        double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = bigB * sinSigma
            * (cos2SigmaM + bigB / 4
               * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                  - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma)
                  * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        distance = b * bigA * (sigma - deltaSigma);
        // atan2 gives an angle in (−π, π], clockwise from north; the equator case gives atan2(sin
        // lambda, 0), which is π/2, due east, for a small eastward l.
        forwardAzimuth = Math.atan2(cosU2 * Math.sin(lambda),
                                    cosU1 * sinU2 - sinU1 * cosU2 * Math.cos(lambda));
    }

    /**
     * Computes the second point: the point at the distance from the first point along the
     * forward azimuth.
     */
    public void computeGeodeticForward() {
        double sinAlpha1 = Math.sin(forwardAzimuth), cosAlpha1 = Math.cos(forwardAzimuth);
        double u1 = Math.atan((1 - f) * Math.tan(latitude1));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1);
        // sigma1 is the angular distance on the auxiliary sphere from the equator to the first
        // point along the geodesic, used in cos2SigmaM.
        double sigma1 = Math.atan2(Math.tan(u1), cosAlpha1);
        double sinAlpha = cosU1 * sinAlpha1;
        double cos2Alpha = 1 - sinAlpha * sinAlpha;
        double uSq = cos2Alpha * (a * a - b * b) / (b * b);
        double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        // The first guess ignores the ellipsoid correction; each round adds deltaSigma computed
        // from the previous sigma.
        double sigma = distance / (b * bigA);
        double sinSigma, cosSigma, cos2SigmaM;
        int i = 0;
        while (true) {
            cos2SigmaM = Math.cos(2 * sigma1 + sigma);
            sinSigma = Math.sin(sigma);
            cosSigma = Math.cos(sigma);
            double deltaSigma = bigB * sinSigma
                * (cos2SigmaM + bigB / 4
                   * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                      - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma)
                      * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
            double previous = sigma;
            sigma = distance / (b * bigA) + deltaSigma;
            if (Math.abs(sigma - previous) < EPSILON || ++i >= MAX_ITERATIONS) {
                break;
            }
        }
        // Sines and cosines are recomputed because the loop's values belong to the sigma before
        // its last update.
        sinSigma = Math.sin(sigma);
        cosSigma = Math.cos(sigma);
        cos2SigmaM = Math.cos(2 * sigma1 + sigma);
        double t = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
        latitude2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
                               (1 - f) * Math.sqrt(sinAlpha * sinAlpha + t * t));
        double lambda = Math.atan2(sinSigma * sinAlpha1,
                                   cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
        double c = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
        // The ellipsoid correction is taken off the auxiliary-sphere longitude difference;
        // longitude2 is not wrapped, so a result past π is left as it is.
        longitude2 = longitude1 + lambda - (1 - c) * f * sinAlpha
            * (sigma + c * sinSigma
               * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
    }
}
