/*
 * Describes the shape of the earth by its semi-major axis and eccentricity squared, and gives the
 * values the projections derive from them. All fields are final except a transient array of
 * meridian-arc coefficients, which en() fills on first use and which meridianArc and
 * latitudeOfMeridianArc share. createEllipsoid turns +key parameters into an instance, looking
 * names up in the kernel collection, and toString gives back the +a/+es form. equivalent compares
 * shapes within tolerances, whereas equals also compares names.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import java.util.Properties;

/**
 * An ellipsoid of revolution, given by its semi-major axis <code>A</code>
 * (in meters) and its first eccentricity squared <code>ES</code>.
 * An ellipsoid whose <code>ES</code> is 0 is a sphere.
 */
public class IlvEllipsoid implements Serializable, IlvPersistentObject {
    /**
     * The normal sphere (radius 6370997 m).
     */
    public static final IlvEllipsoid SPHERE =
        new IlvEllipsoid(6370997.0, 0.0, "sphere", "Normal Sphere (r=6370997)");

    /**
     * The WGS 84 ellipsoid.
     */
    public static final IlvEllipsoid WGS84 =
        new IlvEllipsoid(6378137.0, ESFromFlattening(1 / 298.257223563), "WGS84", "WGS 84");

    private final double a;
    private final double es;
    private final String name;
    private final String comment;
    /** Meridian arc series coefficients (unit semi-major axis). */
    private transient double[] en;

    /**
     * Creates an unnamed ellipsoid.
     * @param a The semi-major axis (in meters).
     * @param es The first eccentricity squared.
     */
    public IlvEllipsoid(double a, double es) {
        this(a, es, null, null);
    }

    /**
     * Creates a named ellipsoid.
     * @param a The semi-major axis (in meters).
     * @param es The first eccentricity squared.
     * @param name The name of the ellipsoid.
     * @param comment A description of the ellipsoid.
     */
    public IlvEllipsoid(double a, double es, String name, String comment) {
        // The constructors store a and es as given; only createEllipsoid checks their range.
        this.a = a;
        this.es = es;
        this.name = name;
        this.comment = comment;
    }

    /**
     * Reads an ellipsoid from an <code>IlvInputStream</code>.
     */
    public IlvEllipsoid(IlvInputStream stream) throws IlvReadFileException {
        this.a = stream.readDouble("a");
        this.es = stream.readDouble("es");
        this.name = stream.readString("name");
        this.comment = stream.readString("comment");
    }

    /**
     * Writes this ellipsoid to an <code>IlvOutputStream</code>.
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write("a", a);
        stream.write("es", es);
        stream.write("name", name);
        stream.write("comment", comment);
    }

    /**
     * Returns the eccentricity squared of an ellipsoid of flattening <code>f</code>.
     */
    public static double ESFromFlattening(double f) {
        // Example: the WGS 84 value f = 1/298.257223563 ≈ 0.0033528 gives ES ≈ 0.0066944.
        return f * (2 - f);
    }

    /**
     * Returns the eccentricity squared of an ellipsoid of semi-major axis <code>a</code>
     * and semi-minor axis <code>b</code>.
     */
    public static double ESFromPolarRadius(double a, double b) {
        // A sphere (b = a) gives 0, and a b larger than a gives a negative value.
        return 1 - (b * b) / (a * a);
    }

    /**
     * Creates an ellipsoid from "+key" parameters: <code>+ellps</code> (a name of the kernel
     * collection), <code>+R</code> (sphere radius), or <code>+a</code> with one of
     * <code>+es</code>, <code>+e</code>, <code>+b</code>, <code>+rf</code>, <code>+f</code>.
     * @return The ellipsoid, or <code>null</code> if none of these keys is given.
     * @exception IlvBadProjectionParameter If a name is unknown or a value is wrong.
     */
    public static IlvEllipsoid createEllipsoid(Properties p) throws IlvBadProjectionParameter {
        // Keys are tried in a fixed order: +ellps, then +R, then +a. The first one present
        // decides, and the later ones are ignored.
        String s = p.getProperty("+ellps");
        if (s != null) {
            IlvEllipsoid e = IlvEllipsoidCollection.GetKernelCollection().getEllipsoid(s);
            if (e == null)
                throw new IlvBadProjectionParameter("unknown ellipsoid: " + s);
            return e;
        }
        // +R makes a sphere; like the named branch, it returns before the range check at the end.
        s = p.getProperty("+R");
        if (s != null)
            return new IlvEllipsoid(IlvStringProjectionFactory.parseDouble(s), 0);
        s = p.getProperty("+a");
        // Without +a no ellipsoid is described, so the method returns null rather than a default.
        if (s == null)
            return null;
        double a = IlvStringProjectionFactory.parseDouble(s);
        double es;
        // ES comes from the first of +es, +e, +b, +rf and +f that is present; with none of them,
        // ES is 0 and the result is a sphere of radius a.
        if ((s = p.getProperty("+es")) != null)
            es = IlvStringProjectionFactory.parseDouble(s);
        else if ((s = p.getProperty("+e")) != null) {
            es = IlvStringProjectionFactory.parseDouble(s);
            es *= es;
        } else if ((s = p.getProperty("+b")) != null)
            es = ESFromPolarRadius(a, IlvStringProjectionFactory.parseDouble(s));
        else if ((s = p.getProperty("+rf")) != null)
            es = ESFromFlattening(1 / IlvStringProjectionFactory.parseDouble(s));
        else if ((s = p.getProperty("+f")) != null)
            es = ESFromFlattening(IlvStringProjectionFactory.parseDouble(s));
        else
            es = 0;
        // ES must lie in [0, 1) so that 1 - ES stays positive for getB, getGeocentricFactor and
        // the arc methods.
        if (a <= 0 || es < 0 || es >= 1)
            throw new IlvBadProjectionParameter("bad ellipsoid: a=" + a + " es=" + es);
        return new IlvEllipsoid(a, es);
    }

    /** Returns the semi-major axis (in meters). */
    public double getA() {
        return a;
    }

    /** Returns the semi-minor axis (in meters). */
    public double getB() {
        // Example: WGS 84 gives b ≈ 6378137 × sqrt(1 - 0.0066944) ≈ 6356752.3 m.
        return a * Math.sqrt(1 - es);
    }

    /** Returns the first eccentricity squared. */
    public double getES() {
        return es;
    }

    /** Returns the first eccentricity. */
    public double getEccentricity() {
        return Math.sqrt(es);
    }

    /**
     * Returns <code>1 / (1 - ES)</code>, the factor between the tangents of the geodetic
     * and the geocentric latitudes.
     */
    public double getGeocentricFactor() {
        return 1 / (1 - es);
    }

    /** Returns <code>true</code> if this ellipsoid is a sphere. */
    public boolean isSphere() {
        return es == 0;
    }

    /** Returns the name of this ellipsoid, or <code>null</code>. */
    public String getName() {
        return name;
    }

    /** Returns the description of this ellipsoid, or <code>null</code>. */
    public String getComment() {
        return comment;
    }

    private double[] en() {
        // The array is built on the first call and cached. Being transient, it is null again after
        // deserialization and is rebuilt here. With ES = 0 it becomes {1, 0, 0, 0, 0}.
        if (en == null) {
            double t = es * es;
            en = new double[] {
                1 - es * (.25 + es * (.046875 + es * (.01953125 + es * .01068115234375))),
                es * (.75 - es * (.046875 + es * (.01953125 + es * .01068115234375))),
                t * (.46875 - es * (.01302083333333333333 + es * .00712076822916666666)),
                t * es * (.36458333333333333333 - es * .00569661458333333333),
                t * t * .3076171875 };
        }
        return en;
    }

    /**
     * Returns the meridian arc length from the equator to latitude <code>phi</code>
     * on this ellipsoid with a semi-major axis of 1.
     * @param phi The latitude (in radians).
     * @param sinphi The sine of <code>phi</code>.
     * @param cosphi The cosine of <code>phi</code>.
     */
    public double meridianArc(double phi, double sinphi, double cosphi) {
        double[] c = en();
        // The parameters are reused: cosphi becomes sin·cos and sinphi becomes sin², the terms the
        // series needs. Nothing checks that they are the sine and cosine of phi itself.
        cosphi *= sinphi;
        sinphi *= sinphi;
        // On a sphere only c[0] = 1 remains, so the arc equals phi.
        return c[0] * phi - cosphi * (c[1] + sinphi * (c[2] + sinphi * (c[3] + sinphi * c[4])));
    }

    /**
     * Returns the latitude whose meridian arc (on a semi-major axis of 1) is
     * <code>arc</code>: the inverse of {@link #meridianArc(double, double, double)}.
     */
    public double latitudeOfMeridianArc(double arc) {
        // k is 1 / (1 - ES). Together with the factor (1 - ES sin²)^1.5 it forms the reciprocal of
        // the arc's derivative, which makes each step a Newton step.
        double k = 1 / (1 - es);
        double phi = arc;
        // Starts from phi = arc and takes up to 10 steps, stopping when a step is under 1e-11. On
        // a sphere the arc already equals phi, so the first step is 0.
        for (int i = 0; i < 10; i++) {
            double s = Math.sin(phi);
            double t = 1 - es * s * s;
            t = (meridianArc(phi, s, Math.cos(phi)) - arc) * (t * Math.sqrt(t)) * k;
            phi -= t;
            if (Math.abs(t) < 1e-11)
                break;
        }
        return phi;
    }

    /**
     * Returns <code>true</code> if <code>e</code> has the same shape as this ellipsoid,
     * whatever its name.
     */
    public boolean equivalent(IlvEllipsoid e) {
        // Names and comments are ignored, a may differ by up to 1e-4 m and ES by up to 1e-9. So
        // WGS84 matches an unnamed instance built from the same numbers.
        return e != null && Math.abs(e.a - a) < 1e-4 && Math.abs(e.es - es) < 1e-9;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IlvEllipsoid))
            return false;
        IlvEllipsoid e = (IlvEllipsoid)o;
        // Unlike equivalent, this needs exactly equal a and ES and equal names, with two nulls
        // counting as equal; the comment is ignored.
        return e.a == a && e.es == es && Objects.equals(e.name, name);
    }

    @Override
    public int hashCode() {
        // Combines only a and ES; the name is left out, although equals compares it.
        return Double.hashCode(a) ^ Double.hashCode(es);
    }

    /**
     * Returns the ellipsoid in "+key" syntax, e.g. "+a=6378137.0 +es=0.0066943799901413165".
     */
    @Override
    public String toString() {
        // Name and comment are dropped. Parsing this string with createEllipsoid therefore yields
        // an unnamed ellipsoid of the same shape, equivalent to a named one but not equal to it.
        return "+a=" + a + " +es=" + es;
    }
}
