package ilog.views.maps.measures;

import ilog.views.IlvManager;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;

/**
 * A distance attribute: a double value measured on the map of a manager.
 */
public class IlvDistanceAttribute extends IlvDoubleAttribute
{
    private final IlvManager manager;

    /**
     * Creates a distance attribute.
     * @param manager The manager of the map.
     * @param value The distance.
     */
    public IlvDistanceAttribute(IlvManager manager, double value) {
        super(value);
        this.manager = manager;
    }

    /**
     * Creates a distance attribute, without a manager, from its value as a plain number,
     * the form an attribute property writes it in and reads it back from.
     */
    public IlvDistanceAttribute(String value) {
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
        return new IlvDistanceAttribute(manager, getValue());
    }

    /**
     * Returns the distance in the display preferences of the manager, if any.
     */
    @Override
    public String toString() {
        return manager == null ? super.toString()
            : IlvDisplayPreferencesProperty.GetDisplayPreferences(manager).formatDistance(getValue());
    }
}
