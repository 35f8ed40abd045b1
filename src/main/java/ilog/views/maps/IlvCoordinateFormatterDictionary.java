/*
 * Keeps a registry of coordinate formatters, each identified by a display name in formatterNames
 * and by a key at the same index in formatterKeys. Built-in entries use resource keys whose names
 * are looked up for the current locale at construction. User entries use their name as key and map
 * that name to a class in formatterClasses. createFormatter first tries a registered class for the
 * name, then falls back to mapping the name's key to a built-in formatter, and finally attaches
 * the ellipsoid.
 */
package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.IlvResourceUtil;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * This class describes a dictionary of coordinate formatters.
 * A dictionary of formatters consists of two components:
 * <ul>
 * <li> A list of registered predefined formatters, </li>
 * <li> A list of user registered formatters. </li>
 * </ul>
 *
 */

public class IlvCoordinateFormatterDictionary implements Serializable{

    /**
     * Fixes the serialization identity of the class.
     */
    static final long serialVersionUID = -8247951642080464311L;

    private static final String GEODESIC_KEY = "IlvCoordinateFormatterDictionary.Geodesic";
    private static final String DECIMAL_KEY = "IlvCoordinateFormatterDictionary.Decimal";
    private static final String DMS_KEY ="IlvCoordinateFormatterDictionary.DMS";
    private static final String GEOCENTRIC_KEY = "IlvCoordinateFormatterDictionary.Geocentric";
    private static final String UTM_KEY ="IlvCoordinateFormatterDictionary.UTM";
    private static final String MGRS_KEY ="IlvCoordinateFormatterDictionary.MGRS";
    
    /**
     * Parallel to formatterNames: every add or remove touches both at the same index.
     */
    Vector<String> formatterKeys;
    private Vector formatterNames;
    /**
     * Maps a user formatter name to its Class; an entry may also shadow a built-in display name.
     */
    private Hashtable formatterClasses;

    /**
     * Creates a formatter dictionary and populates it with the built-in formatters.
     */
    public IlvCoordinateFormatterDictionary()
    {
        // Names are resolved once here, so a later locale change does not rename existing entries.
        Locale locale = IlvLocaleUtil.getCurrentLocale();
        formatterKeys = new Vector();
        formatterNames = new Vector();
        formatterClasses = new Hashtable();
        formatterKeys.addElement(GEODESIC_KEY);
        formatterKeys.addElement(DECIMAL_KEY);
        formatterKeys.addElement(DMS_KEY);
        formatterKeys.addElement(GEOCENTRIC_KEY);
        formatterKeys.addElement(UTM_KEY);
        formatterKeys.addElement(MGRS_KEY);

        // Names are appended in key order, so index i of formatterNames is the display name for
        // key i.
        for (int i=0; i<formatterKeys.size(); i++) {
            String key = formatterKeys.get(i);
            String name = IlvResourceUtil.getString(key, IlvCoordinateFormatterDictionary.class, locale);
            formatterNames.addElement(name);
        }
    }

    /**
     * Creates a formatter instance for the specified formatter name and associates it with the
     * given ellipsoid.
     *
     * @param formatterName The formatter name.
     * @param ellipsoid The associated ellipsoid.
     */
    public IlvCoordinateFormatter createFormatter(String formatterName,
                                                  IlvEllipsoid ellipsoid)
    {
        // A registered class takes precedence even when its name equals a built-in display name;
        // if it cannot be instantiated, the lookup below continues.
        IlvCoordinateFormatter formatter = newFormatterInstance(formatterName);
        if (formatter == null) {
            int index = formatterNames.indexOf(formatterName);
            // An unknown name, or a user name whose class failed to instantiate, matches no branch
            // and yields null.
            if (index == -1) {
                formatter = null;
            } else if (formatterKeys.get(index).equals(DMS_KEY)) {
                formatter = new IlvDMSCoordinateFormatter();
            } else if (formatterKeys.get(index).equals(GEOCENTRIC_KEY)) {
                formatter = new IlvGeocentricCoordinateFormater();
            } else if (formatterKeys.get(index).equals(GEODESIC_KEY)) {
                formatter = new IlvGeodesicCoordinateFormatter();
            } else if (formatterKeys.get(index).equals(DECIMAL_KEY)) {
                formatter = new IlvDecimalCoordinateFormatter();
            } else if (formatterKeys.get(index).equals(UTM_KEY)) {
                formatter = new IlvUTMCoordinateFormatter();
            } else if (formatterKeys.get(index).equals(MGRS_KEY)) {
                formatter = new MGRSConverter();
            }
        }
        if (formatter != null) {
            // Only a created formatter receives the ellipsoid; a null result is returned as is.
            formatter.setEllipsoid(ellipsoid);
        }
        return formatter;
    }

    /**
     * The formatter names
     * (the locale-sensitive strings that can be presented to users).
     */
    public Enumeration getFormatterNames(){
        return formatterNames.elements();
    }
    
    /**
     * Registers a user formatter under the specified name.
     * The specified class must be a subclass of <code>IlvCoordinateFormatter</code>
     * and must implement a zero-argument public constructor.
     * @param formatterName the name of this formatter.
     * @param formatterClass the class of the formatter.
     * @throws IllegalArgumentException if the class is not a
     * subclass of IlvCoordinateFormatter.
     */
    public void registerFormatter(String formatterName, Class formatterClass)
    {
	if (IlvCoordinateFormatter.class.isAssignableFrom(formatterClass)) {
            // Registering a name again replaces its class without duplicating the name;
            // registering a built-in display name stores a class that overrides the built-in in
            // createFormatter.
            if (!formatterNames.contains(formatterName)) {
                formatterNames.addElement(formatterName);
                // User entries use the name itself as key, so they never match the built-in keys
                // in createFormatter.
                formatterKeys.addElement(formatterName);
            }
	    formatterClasses.put(formatterName, formatterClass);
	} else {
	    throw new IllegalArgumentException("Not a subclass of ilog.views.maps.formatter.IlvFormatter");
	}
    }

    /**
     * Unregisters a user formatter.
     * @param formatterName the name of this formatter.
     * @return <code>true</code> if this formatter was actually removed.
     */
    public boolean unregisterFormatter(String formatterName)
    {
	// Removed from the class map even when the name is not listed, so the return value reflects
	// only the name list.
	formatterClasses.remove(formatterName);
        int index = formatterNames.indexOf(formatterName);
        if (index != -1) {
            // Both vectors lose the same index, which keeps names and keys aligned; a built-in
            // display name can be removed this way too.
            formatterNames.remove(index);
            formatterKeys.remove(index);
            return true;
	}
	return false;
    }

    private  IlvCoordinateFormatter newFormatterInstance(String formatterName){
	Class cls = (Class)formatterClasses.get(formatterName);
	if (cls != null) {
	    try {
		// A null parameter array selects the public no-argument constructor; a missing
		// constructor, an abstract class or a throwing constructor ends in the catch with a null
		// result.
		Constructor c = cls.getConstructor((Class[])null);
		return (IlvCoordinateFormatter)c.newInstance((Object[])null);
	    } catch (Exception ex) {
		return null;
	    }
	} else {
	    return null;
	}
    }
    
    //////////////// MGRSConverter inner class- begin
    /**
     * Formats a geographic point as an MGRS point.
     */
    public static class MGRSConverter extends IlvUTMCoordinateFormatter {

        public MGRSConverter(){
            // Switches the inherited UTM formatting to MGRS output; the stream constructor does
            // not call this and keeps whatever state the superclass reads.
            setMGRSOutput(true);
        }

        public MGRSConverter(IlvInputStream stream)
            throws IlvReadFileException
        {
            super(stream);
        }
    };
    //////////////// MGRSConverter inner class- end
}
