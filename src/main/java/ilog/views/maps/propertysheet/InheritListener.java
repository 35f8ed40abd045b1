package ilog.views.maps.propertysheet;

import java.util.EventListener;

/**
 * Listens to the inherit toggles of an {@link IlvMapStylePropertySheet}.
 */
public interface InheritListener extends EventListener {

    /**
     * Called when a property of the edited style is set to inherit, or not, from its parent.
     */
    void inherit(InheritEvent event);
}
