/*
 * Holds an altitude as a double attribute together with the manager it was measured in. Copies
 * keep both the value and the manager. The string constructor leaves the manager null, and the
 * string form is the one inherited from IlvDoubleAttribute.
 */
package ilog.views.maps.measures;

import ilog.views.IlvManager;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;

/**
 * An altitude attribute: a double value measured on the map of a manager.
 */
public class IlvAltitudeAttribute extends IlvDoubleAttribute
{
    private final IlvManager manager;

    /**
     * Creates an altitude attribute.
     * @param manager The manager of the map.
     * @param value The altitude.
     */
    public IlvAltitudeAttribute(IlvManager manager, double value) {
        super(value);
        this.manager = manager;
    }

    /**
     * Creates an altitude attribute, without a manager, from its string form as
     * written by {@link #toString} (used to read it back from an attribute property).
     */
    public IlvAltitudeAttribute(String value) {
        super(value);
        this.manager = null;
    }

    /**
     * Returns the manager of the map.
     */
    public IlvManager getManager() {
        return manager;
    }

    public IlvFeatureAttribute copy() {
        // Shares the manager reference and copies the value.
        return new IlvAltitudeAttribute(manager, getValue());
    }
}
