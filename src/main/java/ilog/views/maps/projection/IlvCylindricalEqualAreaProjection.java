/*
 * Maps longitude (coord.x) and latitude (coord.y), in radians, onto a cylinder so that areas keep
 * their proportions. The cosine of one standard parallel stretches x and shrinks y by the same
 * factor. The spherical and ellipsoidal forward and inverse methods all work in place on the
 * coordinate, and all read latitudeOfTrueScale. The constructors fill that field from a +lat_ts
 * parameter, a stream or another instance. write and the stream constructor keep it under the same
 * key, and toString emits it in +key syntax only when it differs from 0.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class represents the normal Cylindrical Equal-Area projection (Lambert
 * for a standard parallel at the equator, Behrmann at 30 degrees...), on the
 * sphere or an ellipsoid. See Snyder, "Map Projections: A Working Manual",
 * p. 76.
 */
public class IlvCylindricalEqualAreaProjection extends IlvProjection {
    /**
     * The standard parallel (radians), where the scale is true.
     */
    private double latitudeOfTrueScale;

    /**
     * Creates a Cylindrical Equal-Area projection whose standard parallel is the
     * equator.
     */
    public IlvCylindricalEqualAreaProjection() {
        // Leaves latitudeOfTrueScale at its default of 0, the equator, where k0 = 1.
        super(true, true, EQUAL_AREA);
    }

    IlvCylindricalEqualAreaProjection(Properties p) throws IlvBadProjectionParameter {
        super(true, true, EQUAL_AREA, p);
        // A missing +lat_ts leaves the field at 0, which gives the equatorial form with k0 = 1.
        String lat = p.getProperty("+lat_ts");
        if (lat != null)
            latitudeOfTrueScale = IlvProjectionUtil.DMSToRadian(lat);
    }

    /**
     * Reads a Cylindrical Equal-Area projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvCylindricalEqualAreaProjection(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);
        latitudeOfTrueScale = stream.readDouble("latitudeOfTrueScale");
    }

    /**
     * Copy constructor.
     * @param source The projection to copy.
     */
    public IlvCylindricalEqualAreaProjection(IlvCylindricalEqualAreaProjection source) {
        super(source);
        latitudeOfTrueScale = source.latitudeOfTrueScale;
    }

    public IlvProjection copy() {
        return new IlvCylindricalEqualAreaProjection(this);
    }

    /**
     * Sets the standard parallel, where the scale is true.
     * @param lat The latitude of true scale (radians).
     */
    public void setLatitudeOfTrueScale(double lat) {
        latitudeOfTrueScale = lat;
    }

    /**
     * Returns the standard parallel, where the scale is true.
     * @return The latitude of true scale (radians).
     */
    public double getLatitudeOfTrueScale() {
        return latitudeOfTrueScale;
    }

    /**
     * Snyder 10-1, 10-2 with cos(phi_s) as the scale along the parallels.
     */
    protected void sForward(IlvCoordinate coord) {
        // Example: a 30 degree standard parallel gives k0 = cos 30° ≈ 0.866, so x shrinks to 0.866
        // times the longitude and the pole maps to y = 1 / 0.866 ≈ 1.155; the x stretch and the y
        // shrink cancel, which keeps areas.
        double k0 = Math.cos(latitudeOfTrueScale);
        coord.x *= k0;
        coord.y = Math.sin(coord.y) / k0;
    }

    protected void sInverse(IlvCoordinate coord) throws IlvToleranceConditionException {
        double k0 = Math.cos(latitudeOfTrueScale);
        // Multiplying by k0 restores sin(latitude) before the arcsine; y values beyond ±1/k0 lie
        // outside the map and are left to asinClamped.
        coord.y = IlvProjectionUtil.asinClamped(coord.y * k0);
        coord.x /= k0;
    }

    /**
     * Snyder 10-15, 10-16: x = k0 lambda, y = q / (2 k0), q being the authalic
     * term (3-12).
     */
    protected void eForward(IlvCoordinate coord) {
        // Unlike the spherical k0, this one includes the ellipsoid term; on a 30 degree parallel
        // of WGS 84 it is about 1.0008 times cos 30°.
        double k0 = scaleOnStandardParallel();
        double es = getEllipsoid().getES();
        coord.x *= k0;
        coord.y = IlvProjectionUtil.authalicQ(Math.sin(coord.y),
                                              getEllipsoid().getEccentricity(),
                                              1 - es) / (2 * k0);
    }

    /**
     * Snyder 10-19 and the authalic latitude series 3-18.
     */
    protected void eInverse(IlvCoordinate coord) throws IlvToleranceConditionException {
        double k0 = scaleOnStandardParallel();
        double es = getEllipsoid().getES();
        // qp is the authalic term at the pole (sine 1), the largest value q reaches, so 2 y k0 /
        // qp is the sine of the authalic latitude beta.
        double qp = IlvProjectionUtil.authalicQ(1.0, getEllipsoid().getEccentricity(), 1 - es);
        double beta = IlvProjectionUtil.asinClamped(2 * coord.y * k0 / qp);
        double e4 = es * es, e6 = e4 * es;
        // The series in ES turns the authalic latitude back into a geodetic one; with ES = 0 every
        // correction term vanishes and the latitude equals beta.
        coord.y = beta
            + (es / 3 + 31 * e4 / 180 + 517 * e6 / 5040) * Math.sin(2 * beta)
            + (23 * e4 / 360 + 251 * e6 / 3780) * Math.sin(4 * beta)
            + (761 * e6 / 45360) * Math.sin(6 * beta);
        coord.x /= k0;
    }

    /**
     * k0 = cos(phi_s) / sqrt(1 - e^2 sin^2(phi_s)) (Snyder 10-13).
     */
    private double scaleOnStandardParallel() {
        // With ES = 0 the square root is 1, and the result reduces to the cos(latitudeOfTrueScale)
        // used by the spherical methods.
        double s = Math.sin(latitudeOfTrueScale);
        return Math.cos(latitudeOfTrueScale) / Math.sqrt(1 - getEllipsoid().getES() * s * s);
    }

    public void write(IlvOutputStream stream) throws IOException {
        // The base state is written first, matching the stream constructor, which reads it first;
        // the field then follows under its own key.
        super.write(stream);
        stream.write("latitudeOfTrueScale", latitudeOfTrueScale);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=cea");
        // Left out at 0, the value the Properties constructor keeps when +lat_ts is missing.
        if (latitudeOfTrueScale != 0.0)
            buffer.append(" +lat_ts=" + IlvProjectionUtil.RadianToDMS(latitudeOfTrueScale, true));
        addDescription(buffer);
        return buffer.toString();
    }
}
