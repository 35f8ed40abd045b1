/*
 * Registers the built-in linear and angular units in a fixed order and indexes each one by name,
 * abbreviation and optional alias in a single map. Lookup is an exact, case-sensitive string
 * match. For example, "Nautical mile", "kmi" and "nmi" all find the 1852 m unit.
 */
package ilog.views.maps;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The registry of units behind IlvUnit.GetRegisteredUnit. A unit is found by its name, its
 * abbreviation (which is also its PROJ "+units" id) or an alias (MapInfo names).
 */
class _UnitCollection {
    /**
     * Keeps the registration order for getUnits, while keys serves lookups.
     */
    private final Vector<IlvUnit> units = new Vector<IlvUnit>();
    private final Hashtable<String, IlvUnit> keys = new Hashtable<String, IlvUnit>();

    _UnitCollection() {
        add(IlvLinearUnit.METER, null);
        add(IlvLinearUnit.KILOMETER, null);
        add(new IlvLinearUnit(0.01, "cm", "Centimeter"), null);
        add(new IlvLinearUnit(0.001, "mm", "Millimeter"), null);
        add(new IlvLinearUnit(0.0254, "in", "Inch"), null);
        add(new IlvLinearUnit(0.3048, "ft", "Foot"), null);
        // The factor 1200/3937 is about 0.3048006 m, slightly longer than the international foot
        // of 0.3048 m.
        add(new IlvLinearUnit(1200.0 / 3937.0, "us-ft", "US survey foot"), "survey ft");
        add(new IlvLinearUnit(0.9144, "yd", "Yard"), null);
        add(new IlvLinearUnit(1609.344, "mi", "Mile"), null);
        add(new IlvLinearUnit(1852, "kmi", "Nautical mile"), "nmi");
        add(new IlvLinearUnit(1.8288, "fath", "Fathom"), null);
        add(new IlvLinearUnit(20.1168, "ch", "Chain"), null);
        add(new IlvLinearUnit(0.201168, "link", "Link"), "li");
        add(new IlvLinearUnit(5.0292, "rd", "Rod"), null);
        add(IlvAngularUnit.RADIAN, null);
        add(IlvAngularUnit.DEGREE, "degree");
        add(IlvAngularUnit.GRAD, null);
    }

    /**
     * All keys share one map, so a later unit whose name, abbreviation or alias repeats an earlier
     * key replaces it for lookups. Hashtable rejects null, so a unit with a null name or
     * abbreviation throws NullPointerException.
     */
    private void add(IlvUnit unit, String alias) {
        units.addElement(unit);
        keys.put(unit.getName(), unit);
        keys.put(unit.getAbbreviation(), unit);
        if (alias != null) {
            keys.put(alias, unit);
        }
    }

    /**
     * Returns the unit with this name, abbreviation or alias, or null.
     */
    IlvUnit getUnit(String name) {
        // The null check is needed because Hashtable.get(null) throws NullPointerException.
        return name == null ? null : keys.get(name);
    }

    /**
     * Returns the units in registration order.
     */
    Enumeration getUnits() {
        return units.elements();
    }
}
