/*
 * Maps readable projection names to new projection instances. The constructor fills three parallel
 * vectors: resource keys, US English names and current-locale names. One index therefore
 * identifies a built-in projection in all three. getProjection turns a name into that index
 * through indexOfProjection, then picks the concrete class by key. Names added by
 * registerProjection are appended only to the two name vectors, and their classes live in a
 * hashtable that getProjection checks first and instantiates by reflection.
 */
package ilog.views.maps.projection;

import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.IlvResourceUtil;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * This class stores and organizes IlvProjection so that you
 * can find them by name. The default set of projections include all the
 * map projections
 * supported. They are provided for
 * convenience, but there will be times you'll wish to use
 * a different set. You can do this by extending
 * IlvProjectionDictionary, giving it a different set of projections,
 * and then using an instance
 * of this new class.
 *
 * <p>Each projection must be given a name that is both human-readable and
 * unique.
 *
 */
public class IlvProjectionDictionary
    implements Serializable
{
    /**
     * Resource keys for the built-in projections. A key added to the constructor list but not to
     * getProjection's branches makes its name return null there.
     */
    private static final String KEY_WAGNER_IV = "IlvProjectionDictionary.WagnerIV";
    private static final String KEY_UNIVERSAL_TRANSVERSE_MERCATOR = "IlvProjectionDictionary.UniversalTransverseMercator";
    private static final String KEY_UNIVERSAL_POLAR_STEREOGRAPHIC = "IlvProjectionDictionary.UniversalPolarStereographic";
    private static final String KEY_STEREOGRAPHIC = "IlvProjectionDictionary.Stereographic";
    private static final String KEY_TRANSVERSE_MERCATOR = "IlvProjectionDictionary.TransverseMercator";
    private static final String KEY_SINUSOIDAL = "IlvProjectionDictionary.Sinusoidal";
    private static final String KEY_ROBINSON = "IlvProjectionDictionary.Robinson";
    private static final String KEY_POLYCONIC = "IlvProjectionDictionary.Polyconic";
    private static final String KEY_ORTHOGRAPHIC = "IlvProjectionDictionary.Orthographic";
    private static final String KEY_OBLIQUE_MERCATOR = "IlvProjectionDictionary.ObliqueMercator";
    private static final String KEY_MOLLWEIDE = "IlvProjectionDictionary.Mollweide";
    private static final String KEY_MILLER_CYLINDRICAL = "IlvProjectionDictionary.MillerCylindrical";
    private static final String KEY_MERCATOR = "IlvProjectionDictionary.Mercator";
    private static final String KEY_LAMBERT_EQUAL_AREA_CONIC = "IlvProjectionDictionary.LambertEqualAreaConic";
    private static final String KEY_LAMBERT_CONFORMAL_CONIC = "IlvProjectionDictionary.LambertConformalConic";
    private static final String KEY_LAMBERT_AZIMUTHAL_EQUAL_AREA = "IlvProjectionDictionary.LambertAzimuthalEqualArea";
    private static final String KEY_GNOMONIC = "IlvProjectionDictionary.Gnomonic";
    private static final String KEY_GEOGRAPHIC = "IlvProjectionDictionary.Geographic";
    private static final String KEY_FRENCH_LAMBERT = "IlvProjectionDictionary.FrenchLambert";
    private static final String KEY_EQUIDISTANT_CYLINDRICAL = "IlvProjectionDictionary.EquidistantCylindricalProjection";
    private static final String KEY_ECKERT_VI = "IlvProjectionDictionary.EckertVI";
    private static final String KEY_ECKERT_IV = "IlvProjectionDictionary.EckertIV";
    private static final String KEY_CYLINDRICAL_EQUAL_AREA = "IlvProjectionDictionary.CylindricalEqualArea";
    private static final String KEY_CASSINI = "IlvProjectionDictionary.Cassini";
    private static final String KEY_AZIMUTHAL_EQUIDISTANT = "IlvProjectionDictionary.AzimuthalEquidistant";
    private static final String KEY_ALBERS_EQUAL_AREA = "IlvProjectionDictionary.AlbersEqualArea";

    /**
     * Reads the key through IlvResourceUtil from the "projections" resources tied to this class,
     * for the given locale. The constructor calls it twice per key: once with Locale.US and once
     * with the current locale.
     */
    private static String getLocalizedName(String key,
                                           Locale locale) {
        return IlvResourceUtil.getString(key,
                                         "projections",
                                         IlvProjectionDictionary.class,
                                         locale);
    }

    /**
     * Name-to-Class map filled only by registerProjection, keyed by the exact name given at
     * registration. Built-in projections have no entry here.
     */
    private Hashtable projectionClasses = new Hashtable();

    /**
     * Entry i holds the Locale.US name of projectionKeys entry i for built-ins. Registered names
     * follow after the last built-in, past the end of projectionKeys.
     */
    private Vector<String> englishNames = new Vector<String>();

    /**
     * Indexed exactly like englishNames but holding current-locale names; getProjectionNames
     * enumerates this vector.
     */
    private Vector<String> localizedNames = new Vector<String>();

    /**
     * Only built-in entries have a key, so any index at or beyond this vector's size denotes a
     * registered projection.
     */
    Vector<String> projectionKeys = new Vector<String>();

    /**
     * Creates a dictionary holding the default set of projections.
     */
    public IlvProjectionDictionary() {
        projectionKeys.addElement(KEY_ALBERS_EQUAL_AREA);
        projectionKeys.addElement(KEY_AZIMUTHAL_EQUIDISTANT);
        projectionKeys.addElement(KEY_CASSINI);
        projectionKeys.addElement(KEY_CYLINDRICAL_EQUAL_AREA);
        projectionKeys.addElement(KEY_ECKERT_IV);
        projectionKeys.addElement(KEY_ECKERT_VI);
        projectionKeys.addElement(KEY_EQUIDISTANT_CYLINDRICAL);
        projectionKeys.addElement(KEY_FRENCH_LAMBERT);
        projectionKeys.addElement(KEY_GEOGRAPHIC);
        projectionKeys.addElement(KEY_GNOMONIC);
        projectionKeys.addElement(KEY_LAMBERT_AZIMUTHAL_EQUAL_AREA);
        projectionKeys.addElement(KEY_LAMBERT_CONFORMAL_CONIC);
        projectionKeys.addElement(KEY_LAMBERT_EQUAL_AREA_CONIC);
        projectionKeys.addElement(KEY_MERCATOR);
        projectionKeys.addElement(KEY_MILLER_CYLINDRICAL);
        projectionKeys.addElement(KEY_MOLLWEIDE);
        projectionKeys.addElement(KEY_OBLIQUE_MERCATOR);
        projectionKeys.addElement(KEY_ORTHOGRAPHIC);
        projectionKeys.addElement(KEY_POLYCONIC);
        projectionKeys.addElement(KEY_ROBINSON);
        projectionKeys.addElement(KEY_SINUSOIDAL);
        projectionKeys.addElement(KEY_STEREOGRAPHIC);
        projectionKeys.addElement(KEY_TRANSVERSE_MERCATOR);
        projectionKeys.addElement(KEY_UNIVERSAL_POLAR_STEREOGRAPHIC);
        projectionKeys.addElement(KEY_UNIVERSAL_TRANSVERSE_MERCATOR);
        projectionKeys.addElement(KEY_WAGNER_IV);

        // Both name vectors are appended in key order, which is what lets a single index refer to
        // the same projection in all three vectors.
        for (int i=0; i<projectionKeys.size(); i++){
            String key = projectionKeys.get(i);
            englishNames.add(getLocalizedName(key, Locale.US));
            localizedNames.add(getLocalizedName(key, IlvLocaleUtil.getCurrentLocale()));
        }
    }

    /**
     * Returns a new IlvProjection object for this name.
     * The name is any localized display name or English name
     * returned by this class.
     * @param name A name of a projection.
     * @return A new projection, or <code>null</code> if
     * the projection type is unknown.
     * @see #getProjectionNames
     */
    public IlvProjection getProjection(String name) {
        // Registered classes are tried first, so registering a class under a built-in's name
        // overrides it whenever instantiation succeeds.
        IlvProjection projection = createProjection(name);
        if (projection != null)
            return projection;

        int index = indexOfProjection(name);
        // An index past the key list belongs to a registered name whose class could not be
        // instantiated. Returning null here avoids reading a key that does not exist.
        if (index == -1 || index >= projectionKeys.size())
            return null;

        String key = projectionKeys.get(index);
        if (key.equals(KEY_ALBERS_EQUAL_AREA)) {
            return new IlvAlbersEqualAreaProjection();
        } else if (key.equals(KEY_AZIMUTHAL_EQUIDISTANT)) {
            return new IlvAzimuthalEquidistantProjection();
        } else if (key.equals(KEY_CASSINI)) {
            return new IlvCassiniProjection();
        } else if (key.equals(KEY_CYLINDRICAL_EQUAL_AREA)) {
            return new IlvCylindricalEqualAreaProjection();
        } else if (key.equals(KEY_ECKERT_IV)) {
            return new IlvEckert4Projection();
        } else if (key.equals(KEY_ECKERT_VI)) {
            return new IlvEckert6Projection();
        } else if (key.equals(KEY_EQUIDISTANT_CYLINDRICAL)) {
            return new IlvEquidistantCylindricalProjection();
        } else if (key.equals(KEY_FRENCH_LAMBERT)) {
            return new IlvFrenchLambertProjection();
        } else if (key.equals(KEY_GEOGRAPHIC)) {
            return new IlvGeographicProjection();
        } else if (key.equals(KEY_GNOMONIC)) {
            return new IlvGnomonicProjection();
        } else if (key.equals(KEY_LAMBERT_AZIMUTHAL_EQUAL_AREA)) {
            return new IlvLambertAzimuthalEqualAreaProjection();
        } else if (key.equals(KEY_LAMBERT_CONFORMAL_CONIC)) {
            return new IlvLambertConformalConicProjection();
        } else if (key.equals(KEY_LAMBERT_EQUAL_AREA_CONIC)) {
            return new IlvLambertEqualAreaConicProjection();
        } else if (key.equals(KEY_MERCATOR)) {
            return new IlvMercatorProjection();
        } else if (key.equals(KEY_MILLER_CYLINDRICAL)) {
            return new IlvMillerCylindricalProjection();
        } else if (key.equals(KEY_MOLLWEIDE)) {
            return new IlvMollweideProjection();
        } else if (key.equals(KEY_OBLIQUE_MERCATOR)) {
            return new IlvObliqueMercatorProjection();
        } else if (key.equals(KEY_ORTHOGRAPHIC)) {
            return new IlvOrthographicProjection();
        } else if (key.equals(KEY_POLYCONIC)) {
            return new IlvPolyconicProjection();
        } else if (key.equals(KEY_ROBINSON)) {
            return new IlvRobinsonProjection();
        } else if (key.equals(KEY_SINUSOIDAL)) {
            return new IlvSinusoidalProjection();
        } else if (key.equals(KEY_STEREOGRAPHIC)) {
            return new IlvStereographicProjection();
        } else if (key.equals(KEY_TRANSVERSE_MERCATOR)) {
            return new IlvTransverseMercatorProjection();
        } else if (key.equals(KEY_UNIVERSAL_POLAR_STEREOGRAPHIC)) {
            return new IlvUniversalPolarStereographicProjection();
        } else if (key.equals(KEY_UNIVERSAL_TRANSVERSE_MERCATOR)) {
            return new IlvUniversalTransverseMercatorProjection();
        } else if (key.equals(KEY_WAGNER_IV)) {
            return new IlvWagner4Projection();
        } else {
            return null;
        }
    }

    private IlvProjection createProjection(String name){
        Class projClass =
            (Class)projectionClasses.get(name);
        if (projClass != null){
            try {
                // Requires a public no-argument constructor. Any reflective failure, such as a
                // missing constructor, an abstract class or a constructor that throws, is
                // swallowed and yields null, so getProjection falls back to the index lookup.
                Constructor constructor = projClass.getConstructor((Class[])null);
                return (IlvProjection)constructor.newInstance((Object[])null);
            } catch (Exception e){
                return null;
            }
        }
        return null;
    }

    /**
     * Returns an enumeration of this
     * dictionary's projection names.  The elements of
     * the enumeration are Strings.
     * @return An enumeration of this
     *  dictionary's projection names.
     * @see #getProjection
     */
    public Enumeration getProjectionNames() {
        return localizedNames.elements();
    }

    /**
     * Registers a projection with name <code>name</code>.
     * @param name The unique name of the projection.
     * @param projectionClass The class of the projection.
     */
    public void registerProjection(String name, Class projectionClass){
        // The walk starts at the direct superclass, so IlvProjection itself is rejected and only
        // its subclasses pass. A null class throws NullPointerException at this line.
        Class superClass = projectionClass.getSuperclass();
        boolean registered = false;
        while (superClass != null){
            if (superClass.equals(IlvProjection.class)){
                registered = true;
                break;
            }
            superClass = superClass.getSuperclass();
        }
        if (!registered) {
            throw new IllegalArgumentException("Not a subclass of ilog.views.maps.projection.IlvProjection");
        }

        int index = this.indexOfProjection(name);
        // A name already present in either list, built-in or registered earlier, is not appended
        // again, so the name vectors get no duplicates. Only the class mapping is replaced.
        if (index == -1){
            localizedNames.addElement(name);
            englishNames.addElement(name);
        }
        projectionClasses.put(name, projectionClass);
    }

    /**
     * Unregisters the projection with name <code>name</code>.
     * @param name The unique name of the projection.
     * @return <code>true</code> if the projection was successfully unregistered.
     */
    public boolean unregisterProjection(String name){
        int index = this.indexOfProjection(name);
        if (index != -1){
            // The class entry is removed under the English name stored at the index found, not
            // necessarily under the name passed in.
            projectionClasses.remove(englishNames.get(index));
            englishNames.remove(index);
            localizedNames.remove(index);
            // Registered names sit past the key list, so only built-ins have a key to remove.
            // Removing the same index from every vector keeps later entries aligned.
            if (index < projectionKeys.size())
                projectionKeys.remove(index);
            return true;
        }
        return false;
    }

    private int indexOfProjection(String name){
        int index1 = englishNames.indexOf(name);
        int index2 = localizedNames.indexOf(name);
        // An English match wins over a localized one. For example, if "X" is the English name at
        // index 3 and a localized name at index 7, the result is 3.
        if (index1 == -1 && index2 == -1)
            return -1;
        else if (index1 == -1)
            return index2;
        else
            return index1;
    }

}
