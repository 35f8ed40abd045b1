/*
 * Projects stereographically about the central meridian and central parallel on the sphere or an
 * ellipsoid, and back, using two extra settings: the scale factor and the latitude of true scale.
 * These are read from "+k_0"/"+k" and "+lat_ts" descriptions, from a stream, or from a copy. write
 * and toString output them again. The aspect is chosen on every call from the current central
 * parallel: within 1e-10 of a pole the polar formulas run; otherwise the oblique ones work through
 * the conformal latitude. The spherical entry points only delegate, because an eccentricity of 0
 * turns the ellipsoid formulas into the spherical ones.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class represents the Stereographic projection (Snyder, chapter 21)
 * centered on (central meridian, central parallel), on the sphere or an
 * ellipsoid, with an inverse. When the central parallel is a pole, the polar
 * aspect is used: its scale is the scale factor at the pole when the latitude
 * of true scale is a pole (the default), and is true at that latitude
 * otherwise.
 */
public class IlvStereographicProjection extends IlvProjection {

    /**
     * Defaults to 1.0. toString leaves the parameter out at this value.
     */
    private double scaleFactor = 1.0;
    /**
     * Defaults to pi/2. This value picks the scale-factor branch of polarRatio and is left out of
     * toString.
     */
    private double latitudeOfTrueScale = HALF_PI;

    /**
     * Creates an equatorial Stereographic projection centered on (0, 0).
     */
    public IlvStereographicProjection() {
        super(true, true, CONFORMAL);
    }

    /**
     * Package-private constructor that IlvStringProjectionFactory calls by reflection for
     * "+proj=stere".
     */
    IlvStereographicProjection(Properties p) throws IlvBadProjectionParameter {
        super(true, true, CONFORMAL, p);
        // "+k_0" wins over "+k" when both are given.
        String k = p.getProperty("+k_0");
        if (k == null)
            k = p.getProperty("+k");
        if (k != null)
            scaleFactor = IlvStringProjectionFactory.parseNumber(k);
        String ts = p.getProperty("+lat_ts");
        if (ts != null)
            latitudeOfTrueScale = IlvProjectionUtil.DMSToRadian(ts);
    }

    /**
     * Reads a Stereographic projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the projection cannot be read.
     */
    public IlvStereographicProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        // These reads must follow the superclass data and be in the same order as write, which
        // puts scaleFactor and then latitudeOfTrueScale after super.write.
        scaleFactor = stream.readDouble("scaleFactor");
        latitudeOfTrueScale = stream.readDouble("latitudeOfTrueScale");
    }

    /**
     * Makes a copy of a Stereographic projection.
     * @param source The projection to copy.
     */
    public IlvStereographicProjection(IlvStereographicProjection source) {
        super(source);
        // Both settings are copied together with the base state, so the copy projects identically.
        scaleFactor = source.scaleFactor;
        latitudeOfTrueScale = source.latitudeOfTrueScale;
    }

    public IlvProjection copy() {
        return new IlvStereographicProjection(this);
    }

    /**
     * Sets the scale factor at the center (k0).
     * @param scaleFactor The scale factor.
     */
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Returns the scale factor at the center.
     * @return The scale factor.
     */
    public double getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Sets the latitude of true scale, used by the polar aspect when it is not a pole.
     * @param latitude The latitude (in radians).
     */
    public void setLatitudeOfTrueScale(double latitude) {
        latitudeOfTrueScale = latitude;
    }

    /**
     * Returns the latitude of true scale.
     * @return The latitude (in radians).
     */
    public double getLatitudeOfTrueScale() {
        return latitudeOfTrueScale;
    }

    private boolean isPolar() {
        // Polar means the central parallel is within 1e-10 of either pole. The sign is handled by
        // the callers through n.
        return Math.abs(Math.abs(getCentralParallel()) - HALF_PI) < 1e-10;
    }

    /**
     * Polar aspect: ratio rho / t, 2 k0 / sqrt((1+e)^(1+e) (1-e)^(1-e)) (Snyder 21-33)
     * or mc / tc (21-34).
     */
    private double polarRatio(double e) {
        // The absolute value lets a south-pole aspect reuse the northern formulas.
        double phic = Math.abs(latitudeOfTrueScale);
        // On the sphere, e = 0 makes both powers 1, so the ratio is simply 2 k0.
        if (Math.abs(phic - HALF_PI) < 1e-10)
            return 2 * scaleFactor / Math.sqrt(Math.pow(1 + e, 1 + e) * Math.pow(1 - e, 1 - e));
        double s = Math.sin(phic);
        // When the latitude of true scale is not a pole, the ratio is mc / tc at that latitude,
        // and scaleFactor plays no part.
        return Math.cos(phic) / Math.sqrt(1 - e * e * s * s)
            / IlvProjectionUtil.isometricTerm(phic, s, e);
    }

    /** Conformal latitude chi (Snyder 3-1). */
    private static double chi(double phi, double e) {
        // The conformal latitude turns the ellipsoid into an equivalent sphere for the oblique
        // formulas. On the sphere it equals phi.
        return HALF_PI - 2 * Math.atan(IlvProjectionUtil.isometricTerm(phi, Math.sin(phi), e));
    }

    /** 2 k0 m1 (Snyder 14-15, 21-27). */
    private double twoKM1(double e) {
        double s = Math.sin(getCentralParallel());
        // twoKM1 depends only on the central parallel, scaleFactor and e, and is recomputed on
        // each call.
        return 2 * scaleFactor * Math.cos(getCentralParallel()) / Math.sqrt(1 - e * e * s * s);
    }

    protected void sForward(IlvCoordinate p) throws IlvToleranceConditionException {
        eForward(p);
    }

    /**
     * Oblique and equatorial aspects: Snyder 21-24..21-26; polar: 21-30..21-34.
     * The antipode of the center throws.
     */
    protected void eForward(IlvCoordinate p) throws IlvToleranceConditionException {
        double e = getEllipsoid().getEccentricity();
        double lam = p.x;
        if (isPolar()) {
            // n is +1 for a north-pole center and -1 for a south-pole center. It mirrors the
            // southern case onto the northern one.
            double n = Math.signum(getCentralParallel());
            // p.y + central parallel is near 0 only at the opposite pole, which lies at infinity
            // in this projection.
            if (Math.abs(p.y + getCentralParallel()) < 1e-10)
                throw new IlvToleranceConditionException("antipode");
            double rho = polarRatio(e)
                * IlvProjectionUtil.isometricTerm(n * p.y, Math.sin(n * p.y), e);
            p.x = rho * Math.sin(lam);
            // For a north-pole center the meridian at lambda = 0 runs toward negative y. The
            // factor -n reverses that for the south pole.
            p.y = -n * rho * Math.cos(lam);
            return;
        }
        double c1 = chi(getCentralParallel(), e), c = chi(p.y, e);
        double den = Math.cos(c1) * (1 + Math.sin(c1) * Math.sin(c)
                                     + Math.cos(c1) * Math.cos(c) * Math.cos(lam));
        // den is zero at the antipode of the center, which lies at infinity.
        if (Math.abs(den) < 1e-12)
            throw new IlvToleranceConditionException("antipode");
        double a = twoKM1(e) / den;
        p.x = a * Math.cos(c) * Math.sin(lam);
        p.y = a * (Math.cos(c1) * Math.sin(c) - Math.sin(c1) * Math.cos(c) * Math.cos(lam));
    }

    protected void sInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        eInverse(p);
    }

    /**
     * Snyder 21-35..21-41 (polar: 21-38, 21-39, 21-36, 7-9).
     */
    protected void eInverse(IlvCoordinate p) throws IlvToleranceConditionException {
        double e = getEllipsoid().getEccentricity();
        double rho = Math.sqrt(p.x * p.x + p.y * p.y);
        // At the center the direction from the center is undefined, so the center is returned
        // directly: longitude 0 on the central parallel.
        if (rho < 1e-12) {
            p.x = 0;
            p.y = getCentralParallel();
            return;
        }
        if (isPolar()) {
            double n = Math.signum(getCentralParallel());
            // This reverses the forward polar formulas. Reading y through -n recovers the
            // longitude for either pole.
            double lam = Math.atan2(p.x, -n * p.y);
            // rho divided by the polar ratio gives back the isometric term. inversePhi2 turns it
            // into a latitude, and n restores the hemisphere.
            p.y = n * IlvProjectionUtil.inversePhi2(rho / polarRatio(e), e);
            p.x = lam;
            return;
        }
        double c1 = chi(getCentralParallel(), e);
        // ce is the angular distance from the center on the conformal sphere, found from rho.
        double ce = 2 * Math.atan(rho * Math.cos(c1) / twoKM1(e));
        double sc = Math.sin(ce), cc = Math.cos(ce);
        double c = IlvProjectionUtil.asinClamped(cc * Math.sin(c1)
                                                 + p.y * sc * Math.cos(c1) / rho);
        p.x = Math.atan2(p.x * sc, rho * Math.cos(c1) * cc - p.y * Math.sin(c1) * sc);
        // tan(pi/4 - chi/2) is the isometric term of the conformal latitude. inversePhi2 turns it
        // back into a geodetic latitude.
        p.y = IlvProjectionUtil.inversePhi2(Math.tan(QUARTER_PI - 0.5 * c), e);
    }

    public void write(IlvOutputStream stream) throws IOException {
        // The superclass data comes first, then the two settings, in the order the stream
        // constructor reads them.
        super.write(stream);
        stream.write("scaleFactor", scaleFactor);
        stream.write("latitudeOfTrueScale", latitudeOfTrueScale);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=stere");
        // Only values that differ from the defaults are written. The comparisons are exact, so any
        // other value, however close, is written out.
        if (scaleFactor != 1.0)
            buffer.append(" +k_0=" + scaleFactor);
        if (latitudeOfTrueScale != HALF_PI)
            buffer.append(" +lat_ts=" + IlvProjectionUtil.RadianToDMS(latitudeOfTrueScale, true));
        super.addDescription(buffer);
        return buffer.toString();
    }
}
