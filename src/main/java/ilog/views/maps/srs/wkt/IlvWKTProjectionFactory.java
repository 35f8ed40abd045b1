/*
 * Converts between OGC WKT projection names with their parameter lists and configured projection
 * objects. fromName normalizes the name, looks up its class in a static table, instantiates it by
 * reflection and sets ellipsoid, datum and unit from the geographic system; it then reads angles
 * and numbers from the properties, using defaults and fallbacks. toWKT and wktName both go through
 * describe, which picks a WKT name from the projection's class and fills a list of name and value
 * pairs that fromName can read back. describe converts angles to the given unit and false origins
 * from meters. The class table is built once and only read afterwards.
 */
package ilog.views.maps.srs.wkt;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.projection.*;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A factory that maps the OGC WKT projection names and parameters to projections, and
 * back. Parameter names are the OGC ones in lower case (<code>central_meridian</code>,
 * <code>latitude_of_origin</code>, <code>standard_parallel_1</code>,
 * <code>scale_factor</code>, <code>false_easting</code>...); angles are in the angular unit
 * of the geographic system, counted from its prime meridian, and false easting and northing
 * in the linear unit of the projected system.
 */
public class IlvWKTProjectionFactory {

    private static final double HALF_PI = Math.PI / 2;
    /**
     * Key of the Pseudo-Mercator entry; fromName also compares against it to force a sphere.
     */
    private static final String PSEUDO_MERCATOR = "popular visualisation pseudo mercator";
    /**
     * Key of the polar case, which fromName handles apart from plain stereographic.
     */
    private static final String POLAR_STEREOGRAPHIC = "polar stereographic";

    /** Lower-case WKT names, with spaces for underscores, and their projection classes. */
    private static final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();

    static {
        // Names and classes alternate; several names map to one class, so the names written back
        // come from describe, not from this table.
        Object[] table = {
            "transverse mercator", IlvTransverseMercatorProjection.class,
            "gauss kruger", IlvTransverseMercatorProjection.class,
            "mercator", IlvMercatorProjection.class,
            "mercator 1sp", IlvMercatorProjection.class,
            PSEUDO_MERCATOR, IlvMercatorProjection.class,
            "lambert conformal conic", IlvLambertConformalConicProjection.class,
            "lambert conformal conic 1sp", IlvLambertConformalConicProjection.class,
            "lambert conformal conic 2sp", IlvLambertConformalConicProjection.class,
            "albers conic equal area", IlvAlbersEqualAreaProjection.class,
            "albers", IlvAlbersEqualAreaProjection.class,
            "lambert azimuthal equal area", IlvLambertAzimuthalEqualAreaProjection.class,
            "azimuthal equidistant", IlvAzimuthalEquidistantProjection.class,
            "cassini soldner", IlvCassiniProjection.class,
            "cylindrical equal area", IlvCylindricalEqualAreaProjection.class,
            "eckert iv", IlvEckert4Projection.class,
            "eckert vi", IlvEckert6Projection.class,
            "equirectangular", IlvEquidistantCylindricalProjection.class,
            "equidistant cylindrical", IlvEquidistantCylindricalProjection.class,
            "gnomonic", IlvGnomonicProjection.class,
            "miller cylindrical", IlvMillerCylindricalProjection.class,
            "mollweide", IlvMollweideProjection.class,
            "oblique mercator", IlvObliqueMercatorProjection.class,
            "hotine oblique mercator azimuth center", IlvObliqueMercatorProjection.class,
            "orthographic", IlvOrthographicProjection.class,
            "polyconic", IlvPolyconicProjection.class,
            "robinson", IlvRobinsonProjection.class,
            "sinusoidal", IlvSinusoidalProjection.class,
            "stereographic", IlvStereographicProjection.class,
            POLAR_STEREOGRAPHIC, IlvStereographicProjection.class,
            "wagner iv", IlvWagner4Projection.class,
        };
        // Steps by two, pairing each name with the class that follows it.
        for (int i = 0; i < table.length; i += 2)
            classes.put((String)table[i], (Class<?>)table[i + 1]);
    }

    /**
     * Creates a WKT projection factory.
     */
    public IlvWKTProjectionFactory() {
    }

    /**
     * Creates a projection from its WKT name and parameters. The projection gets the datum
     * of <code>crs</code> and its ellipsoid; a projection that supports only the sphere (and
     * the Pseudo-Mercator) gets the sphere of radius the semi-major axis.
     * @param name The WKT name, with underscores or spaces, in any case.
     * @param crs The geographic system the projection applies to.
     * @param unit The linear unit of the projection.
     * @param parameters The parameters, keyed by lower-case WKT name, as text.
     * @return The projection.
     * @exception IllegalArgumentException If the name is unknown or a parameter is wrong.
     * @exception IlvProjectionException If the projection rejects a parameter.
     */
    public IlvProjection fromName(String name, IlvGeographicCoordinateSystem crs, IlvLinearUnit unit,
                                  Properties parameters) throws IlvProjectionException {
        // Normalizes so that " Transverse_Mercator" and "transverse mercator" give the same key;
        // Locale.US keeps lower-casing independent of the default locale.
        String key = name.replace('_', ' ').trim().toLowerCase(Locale.US);
        Class<?> c = classes.get(key);
        if (c == null)
            throw new IllegalArgumentException("Unsupported projection: " + name);
        IlvProjection p;
        try {
            // Each class needs a no-argument constructor; a reflective failure becomes an
            // IllegalArgumentException.
            p = (IlvProjection)c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e.toString());
        }
        IlvEllipsoid e = crs.getDatum().getEllipsoid();
        // A sphere of radius a replaces the ellipsoid when the projection has no ellipsoidal form,
        // and always replaces it for Pseudo-Mercator.
        if (!e.isSphere() && (!p.isEllipsoidEnabled() || key.equals(PSEUDO_MERCATOR)))
            e = new IlvEllipsoid(e.getA(), 0, e.getName(), null);
        p.setEllipsoid(e);
        p.setDatum(crs.getDatum());
        // The unit is set here, but false easting and northing are still handed to the projection
        // in meters below.
        p.setUnit(unit);

        // Angles are read in the unit of the first geographic axis and turned into radians.
        IlvAngularUnit au = (IlvAngularUnit)crs.getUnit(0);
        // Names are tried in order, so central_meridian wins over longitude_of_center when both
        // are present; 0 is the default.
        double lon0 = angle(parameters, au, 0, "central_meridian", "longitude_of_center", "longitude_of_origin");
        double lat0 = angle(parameters, au, 0, "latitude_of_origin", "latitude_of_center");
        // Each standard parallel defaults to the one before it; with only latitude_of_origin 45,
        // lat0, sp1 and sp2 are all 45 degrees in radians, so a conic projection gets equal secant
        // latitudes at its origin latitude.
        double sp1 = angle(parameters, au, lat0, "standard_parallel_1");
        double sp2 = angle(parameters, au, sp1, "standard_parallel_2");
        double k = number(parameters, 1, "scale_factor");

        // The center is set in one of three ways: the oblique Mercator takes its center and
        // azimuth together; the polar stereographic takes the pole from the sign of
        // latitude_of_origin, so -71 degrees gives a center at -π/2 with true scale at -71
        // degrees; every other projection takes lon0 and lat0.
        if (p instanceof IlvObliqueMercatorProjection) {
            ((IlvObliqueMercatorProjection)p).setProjectionCenter(new IlvCoordinate(lon0, lat0),
                                                                   angle(parameters, au, 0, "azimuth"));
            ((IlvObliqueMercatorProjection)p).setScaleFactor(k);
        } else if (key.equals(POLAR_STEREOGRAPHIC)) {
            // The latitude of origin gives the pole by its sign and the latitude of true scale.
            p.setLLCenter(lon0, Math.copySign(HALF_PI, lat0));
            ((IlvStereographicProjection)p).setLatitudeOfTrueScale(lat0);
        } else
            p.setLLCenter(lon0, lat0);

        // Conic projections always get secant latitudes, namely sp1 and sp2 after their defaults.
        if (p instanceof IlvConicProjection)
            ((IlvConicProjection)p).setSecantLatitudes(new IlvCoordinate(sp1, sp2));
        // At most one branch of this chain applies, and the first matching class wins. A Mercator
        // with a scale other than 1, or with a standard_parallel_1, is rejected; because sp1
        // defaults to lat0, so is a Mercator with a nonzero latitude_of_origin.
        if (p instanceof IlvTransverseMercatorProjection)
            ((IlvTransverseMercatorProjection)p).setScaleFactor(k);
        else if (p instanceof IlvLambertConformalConicProjection)
            ((IlvLambertConformalConicProjection)p).setScaleFactor(k);
        else if (p instanceof IlvStereographicProjection)
            ((IlvStereographicProjection)p).setScaleFactor(k);
        else if (p instanceof IlvCylindricalEqualAreaProjection)
            ((IlvCylindricalEqualAreaProjection)p).setLatitudeOfTrueScale(sp1);
        else if (p instanceof IlvEquidistantCylindricalProjection)
            ((IlvEquidistantCylindricalProjection)p).setLatitudeOfTrueScale(sp1);
        else if (p instanceof IlvMercatorProjection && (k != 1 || sp1 != 0))
            throw new IllegalArgumentException("Mercator with a scale factor is not supported");

        // Values are read in the projection's linear unit and converted to meters; false_easting
        // 500 with a unit of 1000 meters becomes 500000.
        p.setFalseEasting(unit.toMeters(number(parameters, 0, "false_easting")));
        p.setFalseNorthing(unit.toMeters(number(parameters, 0, "false_northing")));
        return p;
    }

    /** Returns the first parameter found among the names, in radians, or the default. */
    private static double angle(Properties parameters, IlvAngularUnit unit, double def, String... names) {
        // The first name present wins; text that is not a number throws NumberFormatException,
        // which is an IllegalArgumentException as fromName declares.
        for (String n : names) {
            String v = parameters.getProperty(n);
            if (v != null)
                return unit.toRadians(Double.parseDouble(v));
        }
        return def;
    }

    private static double number(Properties parameters, double def, String name) {
        String v = parameters.getProperty(name);
        // A missing parameter gives the default; malformed text throws as in angle.
        return v == null ? def : Double.parseDouble(v);
    }

    /**
     * Returns the WKT description of a projection: <code>PROJECTION["name"]</code>,
     * followed when asked by its <code>PARAMETER["name", value]</code> nodes.
     * @param projection The projection.
     * @param withParameters Whether to write the parameters.
     * @param linearUnit The unit of false easting and northing.
     * @param angularUnit The unit of angles.
     * @return The WKT text, or <code>null</code> if the projection has no WKT name.
     */
    public String toWKT(IlvProjection projection, boolean withParameters, IlvLinearUnit linearUnit,
                        IlvAngularUnit angularUnit) {
        List<String[]> parameters = new ArrayList<String[]>();
        // describe fills the pair list even when only the name is written.
        String name = describe(projection, parameters, linearUnit, angularUnit);
        if (name == null)
            return null;
        // A spherical Mercator with central_meridian 0 gives
        // PROJECTION["Popular_Visualisation_Pseudo_Mercator"], PARAMETER["central_meridian", 0.0],
        // followed by the false easting and northing pairs.
        StringBuffer sb = new StringBuffer("PROJECTION[\"").append(name).append("\"]");
        if (withParameters)
            for (String[] parameter : parameters)
                sb.append(", PARAMETER[\"").append(parameter[0]).append("\", ").append(parameter[1]).append("]");
        return sb.toString();
    }

    /**
     * Returns the WKT name of a projection and puts its parameters in a property list, as
     * {@link #fromName} reads them.
     * @param projection The projection.
     * @param parameters The list receiving the parameters.
     * @param linearUnit The unit of false easting and northing.
     * @param angularUnit The unit of angles.
     * @return The WKT name, or <code>null</code> if the projection has none.
     */
    public String wktName(IlvProjection projection, Properties parameters, IlvLinearUnit linearUnit,
                          IlvAngularUnit angularUnit) {
        List<String[]> list = new ArrayList<String[]>();
        String name = describe(projection, list, linearUnit, angularUnit);
        // Pairs are copied into the properties under the same names fromName looks up, replacing
        // any earlier value for a name; when the projection has no WKT name the list stays empty
        // and nothing is set.
        for (String[] parameter : list)
            parameters.setProperty(parameter[0], parameter[1]);
        return name;
    }

    private static String describe(IlvProjection p, List<String[]> l, IlvLinearUnit lu, IlvAngularUnit au) {
        // Angles are converted and rounded once here and then reused by every branch.
        double lon0 = angle(au, p.getCentralMeridian());
        double lat0 = angle(au, p.getCentralParallel());
        String name;
        // The order of the tests decides the name; Lambert conformal conic is tested inside the
        // conic branch, and any other conic projection is written as Albers.
        if (p instanceof IlvTransverseMercatorProjection) {
            name = "Transverse_Mercator";
            add(l, "latitude_of_origin", lat0, "central_meridian", lon0,
                "scale_factor", ((IlvTransverseMercatorProjection)p).getScaleFactor());
        } else if (p instanceof IlvConicProjection) {
            IlvCoordinate sp = ((IlvConicProjection)p).getSecantLatitudes();
            if (!(p instanceof IlvLambertConformalConicProjection)) {
                name = "Albers_Conic_Equal_Area";
                add(l, "standard_parallel_1", angle(au, sp.x), "standard_parallel_2", angle(au, sp.y),
                    "latitude_of_center", lat0, "longitude_of_center", lon0);
            } else {
                double k = ((IlvLambertConformalConicProjection)p).getScaleFactor();
                // Equal secant latitudes lying on the central parallel mark the one-parallel form,
                // the shape fromName produces when only latitude_of_origin is given.
                if (sp.x == sp.y && sp.x == p.getCentralParallel()) {
                    name = "Lambert_Conformal_Conic_1SP";
                    add(l, "latitude_of_origin", lat0, "central_meridian", lon0, "scale_factor", k);
                } else {
                    name = "Lambert_Conformal_Conic_2SP";
                    add(l, "standard_parallel_1", angle(au, sp.x), "standard_parallel_2", angle(au, sp.y),
                        "latitude_of_origin", lat0, "central_meridian", lon0);
                    // The scale factor is written only when it differs from 1, the default that
                    // fromName assumes.
                    if (k != 1)
                        add(l, "scale_factor", k);
                }
            }
        } else if (p instanceof IlvMercatorProjection) {
            // A spherical Mercator is written as Pseudo-Mercator, which fromName reads back as a
            // sphere; an ellipsoidal one is written as Mercator_1SP with scale 1, the only scale
            // fromName accepts for Mercator.
            if (p.getEllipsoid().isSphere()) {
                name = "Popular_Visualisation_Pseudo_Mercator";
                add(l, "central_meridian", lon0);
            } else {
                name = "Mercator_1SP";
                add(l, "central_meridian", lon0, "scale_factor", 1.0);
            }
        } else if (p instanceof IlvStereographicProjection) {
            IlvStereographicProjection s = (IlvStereographicProjection)p;
            // A central parallel within 1e-10 radians of ±π/2 counts as polar.
            if (Math.abs(Math.abs(p.getCentralParallel()) - HALF_PI) < 1e-10) {
                name = "Polar_Stereographic";
                double ts = s.getLatitudeOfTrueScale();
                // A true scale at the pole writes lat0 itself; otherwise the true-scale latitude
                // takes the pole's sign, so 71 degrees with a south-pole center is written as -71,
                // which fromName turns back into the same center and true scale.
                add(l, "latitude_of_origin", Math.abs(Math.abs(ts) - HALF_PI) < 1e-10 ? lat0
                                             : angle(au, Math.copySign(ts, p.getCentralParallel())),
                    "central_meridian", lon0, "scale_factor", s.getScaleFactor());
            } else {
                name = "Stereographic";
                add(l, "latitude_of_origin", lat0, "central_meridian", lon0, "scale_factor", s.getScaleFactor());
            }
        } else if (p instanceof IlvObliqueMercatorProjection) {
            IlvObliqueMercatorProjection om = (IlvObliqueMercatorProjection)p;
            name = "Hotine_Oblique_Mercator_Azimuth_Center";
            add(l, "latitude_of_center", lat0, "longitude_of_center", lon0,
                "azimuth", angle(au, om.getAzimuth()), "scale_factor", om.getScaleFactor());
        } else if (p instanceof IlvLambertAzimuthalEqualAreaProjection || p instanceof IlvAzimuthalEquidistantProjection) {
            name = p instanceof IlvAzimuthalEquidistantProjection ? "Azimuthal_Equidistant"
                                                                  : "Lambert_Azimuthal_Equal_Area";
            add(l, "latitude_of_center", lat0, "longitude_of_center", lon0);
        } else if (p instanceof IlvCassiniProjection || p instanceof IlvOrthographicProjection
                   || p instanceof IlvPolyconicProjection || p instanceof IlvGnomonicProjection) {
            name = p instanceof IlvCassiniProjection ? "Cassini_Soldner"
                 : p instanceof IlvOrthographicProjection ? "Orthographic"
                 : p instanceof IlvPolyconicProjection ? "Polyconic" : "Gnomonic";
            add(l, "latitude_of_origin", lat0, "central_meridian", lon0);
        } else if (p instanceof IlvCylindricalEqualAreaProjection) {
            name = "Cylindrical_Equal_Area";
            add(l, "standard_parallel_1",
                angle(au, ((IlvCylindricalEqualAreaProjection)p).getLatitudeOfTrueScale()),
                "central_meridian", lon0);
        } else if (p instanceof IlvEquidistantCylindricalProjection) {
            name = "Equirectangular";
            add(l, "latitude_of_origin", lat0, "central_meridian", lon0, "standard_parallel_1",
                angle(au, ((IlvEquidistantCylindricalProjection)p).getLatitudeOfTrueScale()));
        } else {
            // These projections get only central_meridian; a class not matched by this point
            // yields null before anything is added to the list.
            name = p instanceof IlvSinusoidalProjection ? "Sinusoidal"
                 : p instanceof IlvRobinsonProjection ? "Robinson"
                 : p instanceof IlvMollweideProjection ? "Mollweide"
                 : p instanceof IlvEckert4Projection ? "Eckert_IV"
                 : p instanceof IlvEckert6Projection ? "Eckert_VI"
                 : p instanceof IlvMillerCylindricalProjection ? "Miller_Cylindrical"
                 : p instanceof IlvWagner4Projection ? "Wagner_IV" : null;
            if (name == null)
                return null;
            add(l, "central_meridian", lon0);
        }
        // False origins are held in meters and written in the linear unit, the reverse of the
        // conversion in fromName.
        add(l, "false_easting", lu.fromMeters(p.getFalseEasting()),
            "false_northing", lu.fromMeters(p.getFalseNorthing()));
        return name;
    }

    /** Returns an angle in a unit, rounded to 1e-12 unit so that 3 degrees is not 3.0000000000000004. */
    private static double angle(IlvAngularUnit unit, double radians) {
        // Rounding keeps 12 decimals of the unit, so differences finer than 1e-12 of the unit are
        // lost.
        return Math.rint(unit.fromRadians(radians) * 1e12) / 1e12;
    }

    /** Adds (name, value) pairs to the parameter list. */
    private static void add(List<String[]> list, Object... pairs) {
        // Even positions hold names and odd positions values; values pass through String.valueOf,
        // so doubles are written as Java prints them, such as 1.0 or 1.0E-5.
        for (int i = 0; i < pairs.length; i += 2)
            list.add(new String[] { (String)pairs[i], String.valueOf(pairs[i + 1]) });
    }
}
