/*
 * Carries one inherit toggle from IlvMapStylePropertySheet to its listeners: which property
 * changed and whether it now inherits. The sheet is the source. All fields are final, so the event
 * cannot change while being passed around.
 */
package ilog.views.maps.propertysheet;

import java.util.EventObject;

/**
 * A style property set to inherit, or not, its value from the parent style.
 */
public class InheritEvent extends EventObject {
    /**
     * This is the property's name as used by the sheet's rows.
     */
    private final String propertyName;
    private final boolean inherited;

    public InheritEvent(Object source, String propertyName, boolean inherited) {
        super(source);
        this.propertyName = propertyName;
        this.inherited = inherited;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public boolean isInherited() {
        return inherited;
    }
}
