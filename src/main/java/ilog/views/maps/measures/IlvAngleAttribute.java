package ilog.views.maps.measures;

import ilog.views.IlvManager;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;

/**
 * An angle attribute: a double value measured on the map of a manager.
 */
public class IlvAngleAttribute extends IlvDoubleAttribute
{
    private final IlvManager manager;

    /**
     * Creates an angle attribute.
     * @param manager The manager of the map.
     * @param value The angle.
     */
    public IlvAngleAttribute(IlvManager manager, double value) {
        super(value);
        this.manager = manager;
    }

    /**
     * Creates an angle attribute, without a manager, from its value as a plain number,
     * the form an attribute property writes it in and reads it back from.
     */
    public IlvAngleAttribute(String value) {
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
        return new IlvAngleAttribute(manager, getValue());
    }

    /**
     * Returns the angle in the display preferences of the manager, if any.
     */
    @Override
    public String toString() {
        return manager == null ? super.toString()
            : IlvDisplayPreferencesProperty.GetDisplayPreferences(manager).formatAngle(getValue());
    }
}
