/*
 * Turns a blank-separated PROJ-style description into a projection object. The "+key=value" tokens
 * go into a Properties map. The "+proj" value is looked up in a table of names and class names,
 * and that class's package-private Properties constructor is called by reflection, which reads its
 * own keys from the map. Every failure, from a bad token to an unknown name or a constructor
 * error, is reported as IlvBadProjectionParameter. The number parsers below serve those
 * constructors.
 */
package ilog.views.maps.projection;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Creates projections from their PROJ-style description, as written by
 * <code>IlvProjection.toString()</code>, for example
 * <code>"+proj=tmerc +k=0.9996 +lon_0=9D +ellps=WGS84"</code>.
 */
public class IlvStringProjectionFactory {
    /** Pairs of "+proj" names and class names of this package. */
    private static final String[] PROJECTIONS = {
        "aea", "IlvAlbersEqualAreaProjection", "aeqd", "IlvAzimuthalEquidistantProjection",
        "cass", "IlvCassiniProjection", "cea", "IlvCylindricalEqualAreaProjection",
        "eck4", "IlvEckert4Projection", "eck6", "IlvEckert6Projection",
        "eqc", "IlvEquidistantCylindricalProjection", "latlong", "IlvGeographicProjection",
        "longlat", "IlvGeographicProjection", "gnom", "IlvGnomonicProjection",
        "laea", "IlvLambertAzimuthalEqualAreaProjection",
        "lcc", "IlvLambertConformalConicProjection", "leac", "IlvLambertEqualAreaConicProjection",
        "merc", "IlvMercatorProjection", "mill", "IlvMillerCylindricalProjection",
        "moll", "IlvMollweideProjection", "omerc", "IlvObliqueMercatorProjection",
        "ortho", "IlvOrthographicProjection", "poly", "IlvPolyconicProjection",
        "robin", "IlvRobinsonProjection", "sinu", "IlvSinusoidalProjection",
        "stere", "IlvStereographicProjection", "tmerc", "IlvTransverseMercatorProjection",
        "ups", "IlvUniversalPolarStereographicProjection",
        "utm", "IlvUniversalTransverseMercatorProjection", "wag4", "IlvWagner4Projection" };

    /**
     * Private constructor, because the factory is used only through its static methods.
     */
    private IlvStringProjectionFactory() {
    }

    /**
     * Creates a projection from its description: blank-separated "+key=value" or "+key"
     * parameters, one of which is "+proj=name".
     * @exception IlvBadProjectionParameter If the description cannot be parsed.
     */
    public static IlvProjection createProjection(String s) throws IlvBadProjectionParameter {
        Properties p = new Properties();
        // StringTokenizer splits on whitespace, so values cannot contain blanks.
        StringTokenizer tok = new StringTokenizer(s);
        while (tok.hasMoreTokens()) {
            String t = tok.nextToken();
            if (!t.startsWith("+"))
                throw new IlvBadProjectionParameter("bad parameter: " + t);
            // Keys keep their leading '+' and the split is at the first '='. For example,
            // "+k=0.9996" stores "+k" with "0.9996". A bare "+south" stores an empty value. A
            // repeated key keeps its last value.
            int eq = t.indexOf('=');
            if (eq < 0)
                p.setProperty(t, "");
            else
                p.setProperty(t.substring(0, eq), t.substring(eq + 1));
        }
        String name = p.getProperty("+proj");
        // When there is no "+proj" token, name is null, the loop is skipped and the error reads
        // "unknown projection: null".
        for (int i = 0; name != null && i < PROJECTIONS.length; i += 2) {
            if (PROJECTIONS[i].equals(name)) {
                try {
                    // getDeclaredConstructor is needed because the Properties constructors are
                    // package-private. getConstructor would not find them.
                    return (IlvProjection)Class.forName("ilog.views.maps.projection." + PROJECTIONS[i + 1])
                        .getDeclaredConstructor(Properties.class).newInstance(p);
                } catch (InvocationTargetException e) {
                    // A constructor's own IlvBadProjectionParameter is rethrown unchanged. Any
                    // other cause is wrapped with its text.
                    if (e.getCause() instanceof IlvBadProjectionParameter)
                        throw (IlvBadProjectionParameter)e.getCause();
                    throw new IlvBadProjectionParameter(String.valueOf(e.getCause()));
                } catch (ReflectiveOperationException e) {
                    throw new IlvBadProjectionParameter(e.toString());
                }
            }
        }
        throw new IlvBadProjectionParameter("unknown projection: " + name);
    }

    /**
     * Parses a number of a projection description.
     * @exception IlvBadProjectionParameter If the text is not a number.
     */
    static double parseDouble(String s) throws IlvBadProjectionParameter {
        try {
            // Surrounding blanks are ignored. Double.parseDouble also accepts forms such as "1e3",
            // "NaN" and "Infinity".
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new IlvBadProjectionParameter("bad number: " + s);
        }
    }

    /** Same as {@link #parseDouble}. */
    static double parseNumber(String s) throws IlvBadProjectionParameter {
        return parseDouble(s);
    }

    /** Same as {@link #parseDouble}. */
    static double parseValue(String s) throws IlvBadProjectionParameter {
        return parseDouble(s);
    }
}
