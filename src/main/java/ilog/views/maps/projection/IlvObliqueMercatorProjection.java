/*
 * Hotine oblique Mercator projection in its centre-and-azimuth form. The transform's constants
 * depend on the ellipsoid, the central parallel, the azimuth and the scale factor.
 * computeParameters recomputes them after every constructor and every setter that changes one of
 * these, and the forward and inverse methods only read them. The forward transform maps a point to
 * skew coordinates (u, v), shifts u so the centre is at 0, and rotates by the azimuth. The inverse
 * undoes the rotation and the shift before solving for latitude and longitude. Both spherical
 * entry points use the ellipsoidal code.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class represents the Hotine Oblique Mercator projection (Snyder,
 * chapter 9, center and azimuth form), on the sphere or an ellipsoid, with an
 * inverse. The projection center is (central meridian, central parallel),
 * where x = y = 0; the central line crosses it at the given azimuth (east of
 * north) with the scale factor k0, and the grid is rectified by the azimuth.
 */
public class IlvObliqueMercatorProjection extends IlvProjection {

    private double azimuth = 0.0;
    private double scaleFactor = 1.0;

    // Constants of Snyder 9-11..9-19 on the unit ellipsoid (bigE is E).
    private double a, b, e, bigE, sinG0, cosG0, lamShift, uc;

    /**
     * Creates an Oblique Mercator projection centered on (0, 0) with azimuth 0.
     */
    public IlvObliqueMercatorProjection() {
        super(true, true, CONFORMAL);
        computeParameters();
    }

    IlvObliqueMercatorProjection(Properties p) throws IlvBadProjectionParameter {
        super(true, true, CONFORMAL, p);
        // +k_0 takes precedence over +k. If neither is present, the scale factor stays 1.
        String k = p.getProperty("+k_0");
        if (k == null)
            k = p.getProperty("+k");
        if (k != null)
            scaleFactor = IlvStringProjectionFactory.parseNumber(k);
        String alpha = p.getProperty("+alpha");
        // The azimuth text is read as degrees-minutes-seconds and stored in radians.
        if (alpha != null)
            azimuth = IlvProjectionUtil.DMSToRadian(alpha);
        computeParameters();
    }

    /**
     * Reads an Oblique Mercator projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the projection cannot be read.
     */
    public IlvObliqueMercatorProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        azimuth = stream.readDouble("azimuth");
        scaleFactor = stream.readDouble("scaleFactor");
        computeParameters();
    }

    /**
     * Makes a copy of an Oblique Mercator projection.
     * @param source The projection to copy.
     */
    public IlvObliqueMercatorProjection(IlvObliqueMercatorProjection source) {
        super(source);
        azimuth = source.azimuth;
        scaleFactor = source.scaleFactor;
        computeParameters();
    }

    public IlvProjection copy() {
        return new IlvObliqueMercatorProjection(this);
    }

    /**
     * Sets the projection center and the azimuth of the central line there.
     * @param center The center: x is the longitude, y the latitude (in radians).
     * @param azimuth The azimuth, east of north (in radians).
     */
    public void setProjectionCenter(IlvCoordinate center, double azimuth) {
        // The azimuth must be stored before setLLCenter is called, because that call recomputes
        // the constants from it.
        this.azimuth = azimuth;
        setLLCenter(center.x, center.y);
    }

    /**
     * Returns the azimuth of the central line at the projection center.
     * @return The azimuth (in radians).
     */
    public double getAzimuth() {
        return azimuth;
    }

    /**
     * Sets the scale factor on the central line.
     * @param scaleFactor The scale factor.
     */
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
        computeParameters();
    }

    /**
     * Returns the scale factor on the central line.
     * @return The scale factor.
     */
    public double getScaleFactor() {
        return scaleFactor;
    }

    public void setLLCenter(double meridian, double parallel) {
        super.setLLCenter(meridian, parallel);
        computeParameters();
    }

    public void setEllipsoid(IlvEllipsoid ellipsoid) {
        super.setEllipsoid(ellipsoid);
        computeParameters();
    }

    private void computeParameters() {
        double es = getEllipsoid().getES();
        double phi0 = getCentralParallel();
        double s = Math.sin(phi0), c = Math.cos(phi0);
        e = getEllipsoid().getEccentricity();
        // These are B, A and D of Snyder 9-11 to 9-13, on the unit ellipsoid.
        b = Math.sqrt(1 + es * c * c * c * c / (1 - es));
        a = b * scaleFactor * Math.sqrt(1 - es) / (1 - es * s * s);
        double d = b * Math.sqrt(1 - es) / (c * Math.sqrt(1 - es * s * s));
        // D is at least 1 in theory. Clamping D² - 1 at 0 keeps the root real when rounding makes
        // it slightly negative.
        double d2 = Math.max(d * d - 1, 0);
        // F takes the sign of the central parallel. On the equator D = 1, so F = 1.
        double f = d + Math.copySign(Math.sqrt(d2), phi0);
        bigE = f * Math.pow(IlvProjectionUtil.isometricTerm(phi0, s, e), b);
        double g0 = Math.asin(Math.sin(azimuth) / d);
        sinG0 = Math.sin(g0);
        cosG0 = Math.cos(g0);
        // lamShift is Snyder's longitude offset from the central meridian, divided by B. The
        // argument is clamped into [-1, 1] so that rounding cannot make asin return NaN.
        lamShift = Math.asin(Math.max(-1, Math.min(1, 0.5 * (f - 1 / f) * Math.tan(g0)))) / b;
        // uc is the value of u at the projection centre, with the sign of the central parallel.
        // Example on the sphere with the centre on the equator: es = 0 gives B = 1, A = k0, D = 1,
        // d2 = 0 and F = 1, so g0 equals the azimuth when |azimuth| ≤ pi/2, and both lamShift and
        // uc are 0.
        uc = Math.copySign(a / b * Math.atan2(Math.sqrt(d2), Math.abs(Math.cos(azimuth))), phi0);
    }

    protected void sForward(IlvCoordinate p) throws IlvToleranceConditionException {
        eForward(p);
    }

    /**
     * Snyder 9-20..9-26, then u is taken from the center and (u, v) rotated
     * by the azimuth (9-27, 9-28). A point where |U| = 1 throws.
     */
    protected void eForward(IlvCoordinate p) throws IlvToleranceConditionException {
        // l is B times the longitude measured from Snyder's lambda0, which is the central meridian
        // offset by lamShift.
        double l = b * (p.x + lamShift);
        double uu, u;
        // At a pole the isometric term is degenerate, so U and u take their limiting values
        // instead.
        if (Math.abs(Math.abs(p.y) - HALF_PI) < 1e-10) {
            uu = Math.copySign(sinG0, p.y);
            u = a * p.y / b;
        } else {
            double q = bigE / Math.pow(IlvProjectionUtil.isometricTerm(p.y, Math.sin(p.y), e), b);
            double s = 0.5 * (q - 1 / q), t = 0.5 * (q + 1 / q), v = Math.sin(l);
            uu = (-v * cosG0 + s * sinG0) / t;
            u = a / b * Math.atan2(s * cosG0 + v * sinG0, Math.cos(l));
        }
        // |U| = 1 would send v to infinity through the logarithm below, so the point is refused.
        if (Math.abs(Math.abs(uu) - 1) < 1e-10)
            throw new IlvToleranceConditionException();
        double v = a * Math.log((1 - uu) / (1 + uu)) / (2 * b);
        // Measuring u from the centre puts the centre at x = y = 0. The rotation by the azimuth
        // then rectifies the grid.
        u -= uc;
        p.x = v * Math.cos(azimuth) + u * Math.sin(azimuth);
        p.y = u * Math.cos(azimuth) - v * Math.sin(azimuth);
    }

    protected void sInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        eInverse(p);
    }

    /**
     * Snyder 9-29..9-37.
     */
    protected void eInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        // Reverses eForward's rotation and adds back the uc offset before applying the skew
        // formulas.
        double v = p.x * Math.cos(azimuth) - p.y * Math.sin(azimuth);
        double u = p.y * Math.cos(azimuth) + p.x * Math.sin(azimuth) + uc;
        double q = Math.exp(-b * v / a);
        double s = 0.5 * (q - 1 / q), t = 0.5 * (q + 1 / q), vv = Math.sin(b * u / a);
        double uu = (vv * cosG0 + s * sinG0) / t;
        // |U'| = 1 means a pole, where longitude has no meaning, so 0 is returned.
        if (Math.abs(Math.abs(uu) - 1) < 1e-10) {
            p.x = 0;
            p.y = Math.copySign(HALF_PI, uu);
            return;
        }
        // t is rebuilt from U' and E, then IlvProjectionUtil solves it for the latitude.
        double tt = Math.pow(bigE / Math.sqrt((1 + uu) / (1 - uu)), 1 / b);
        p.y = IlvProjectionUtil.inversePhi2(tt, e);
        p.x = -Math.atan2(s * cosG0 - vv * sinG0, Math.cos(b * u / a)) / b - lamShift;
    }

    /**
     * Field order must match the stream constructor: the superclass data, then azimuth, then
     * scaleFactor.
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("azimuth", azimuth);
        stream.write("scaleFactor", scaleFactor);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=omerc");
        buffer.append(" +alpha=" + IlvProjectionUtil.RadianToDMS(azimuth, false));
        // k_0 is written only when it differs from 1, the value the properties constructor assumes
        // when neither +k_0 nor +k is present.
        if (scaleFactor != 1.0)
            buffer.append(" +k_0=" + scaleFactor);
        super.addDescription(buffer);
        return buffer.toString();
    }
}
