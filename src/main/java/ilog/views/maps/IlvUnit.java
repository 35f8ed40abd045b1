package ilog.views.maps;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.util.IlvResourceUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;

/** 
    <code>IlvUnit</code> represents a unit of measurement. This
    class provides access to conversion between such units and to a
    registry of units.
*/ 

public abstract class IlvUnit implements IlvPersistentObject {	
    /**
     * Constructor.
     * @param name The name of the unit.
     * @param abbreviation An abbreviation for this unit, used by toString.
     */
    protected IlvUnit(String name, String abbreviation) {
        this.name = name;
        this.abbreviation = abbreviation;
    }

    /**
     * Copy constructor.
     * @param source The unit to be copied.
     */
    protected IlvUnit(IlvUnit source) {
        this.name = source.getName();
        this.abbreviation = source.getAbbreviation();
    }

    /**
     * Constructor to be used while reading from a stream.
     * @param is The source stream.
     */
    protected IlvUnit(IlvInputStream is) throws IlvReadFileException {
        // Fields missing from the stream stay null. write skips null fields, so a write then read
        // keeps them null.
        name = null;
        abbreviation = null;
        try {
            name = is.readString("name");
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            abbreviation = is.readString("abbreviation");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    /**
     * Writes the persistent data of this unit.
     * @param os The stream to be written to.
     */
    public void write(IlvOutputStream os) throws IOException {
        if (getName() != null) {
            os.write("name", getName());
        }
        if (getAbbreviation() != null) {
            os.write("abbreviation", getAbbreviation());
        }
    }

    /**
     * @return The symbolic name of the unit.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the localized name of this unit.
     * @param locale The Locale to localize the unit name to.
     */
    public String getLocalizedName(Locale locale) {
        // The resource key is built from the abbreviation with spaces removed, so "km h" looks up
        // "IlvUnit.kmh". The name is used only when there is no abbreviation.
        if (getAbbreviation() != null) {
            String s = getAbbreviation().replaceAll(" ", "");
            return IlvResourceUtil.getSafeString(
                "IlvUnit." + s,
                "units",
                IlvUnit.class,
                locale);
        } else {
            return IlvResourceUtil.getSafeString(
                "IlvUnit." + name,
                "units",
                IlvUnit.class,
                locale);
        }
    }

    /**
     * @return The abbreviation of the unit.
     */
    public String getAbbreviation() {
        return abbreviation;
    }

    /**
     * Returns the localized abbreviation of this unit.
     * @param locale The Locale to localize the unit abbreviation to.
     */
    public String getLocalizedAbbreviation(Locale locale) {
        // Uses the abbreviation key with a "_s" suffix. A missing resource falls back to the raw
        // abbreviation, and a null abbreviation returns null.
        if (getAbbreviation() != null) {
            String s = getAbbreviation().replaceAll(" ", "");
            try {
                return IlvResourceUtil.getString(
                    "IlvUnit." + s + "_s",
                    "units",
                    IlvUnit.class,
                    locale);
            } catch (MissingResourceException e) {
                return getAbbreviation();
            }
        } else {
            return null;
        }
    }

    /**
     * The default implementation returns the abbreviation. If undefined, the empty string is returned.
     */
    public String toString() {
        // Never returns null, so units can be concatenated or displayed directly.
        if (getAbbreviation() == null) {
            return "";
        }
        return getAbbreviation();
    }

    /**
     * Converts the given value expressed with this unit to the corresponding unit kernel.
     * @param value The value to be converted.
     */
    public abstract double toKernel(double value);

    /**
     * Converts the given value expressed with this unit's kernel to the corresponding value for the considered unit.
     * @param value The value to be converted.
     *  @see #toKernel
     */
    public abstract double fromKernel(double value);

    /**
     * Determines whether two units are equivalent.
     * @param unit The potential equivalent unit.
     */
    public abstract boolean equivalent(IlvUnit unit);

    /**
     * Returns <code>true</code> if both instances are equal.
     * This method returns true if both units are equivalent and have the
     * same name and the same abbreviation.
     */
    public boolean equals(Object o) {
        // Equal only when equivalent holds and name and abbreviation both match, where two nulls
        // count as a match.
        if (!(o instanceof IlvUnit)) {
            return false;
        }
        IlvUnit u = (IlvUnit) o;
        // The check runs equivalent on this object against u.
        if (equivalent(u)) {
            boolean b1 = false;
            if ((u.getName() == null) && (getName() == null)) {
                b1 = true;
            } else if (
                (u.getName() != null) && (getName() != null) && u.getName().equals(getName())) {
                b1 = true;
            }
            if (!b1) {
                return false;
            }
            b1 = false;
            if ((u.getAbbreviation() == null) && (getAbbreviation() == null)) {
                b1 = true;
            } else if (
                (u.getAbbreviation() != null) && (getAbbreviation() != null) && u.getAbbreviation().equals(getAbbreviation())) {
                b1 = true;
            }
            if (!b1) {
                return false;
            }
            return true; 
        }
        return false;
    }

    /**	
		Returns a unit of the registry, given its symbolic name. 
		@param name The name of the registered unit.
    */		
    public static IlvUnit GetRegisteredUnit(String name) {
        return getRegistry().getUnit(name);
    }

    /**	
		Returns an enumeration over all units in the registry.  
    */		
    public static Enumeration GetRegisteredUnits() {
        return getRegistry().getUnits();
    }
    
    /**
     * Created lazily under the class lock so concurrent first calls share one registry. Every read
     * also takes the lock.
     */
    private static _UnitCollection getRegistry() {
        synchronized (IlvUnit.class) {
            if (registry == null) {
                registry = new _UnitCollection();
            }
            return registry;
        }
    }

    private String name;
    private String abbreviation;
    private static _UnitCollection registry = null;
}
