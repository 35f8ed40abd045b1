/*
 * Attaches one IlvMapStyleController to an IlvManager as a named property. Any code holding the
 * manager reaches the same controller through GetMapStyleController, which creates and stores it
 * on the first call.
 */
package ilog.views.maps.theme;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;

/**
 * The named property that attaches a style controller to a manager. It is not saved.
 */
public class IlvMapStyleControllerProperty extends IlvNamedProperty
{
    /**
     * The name of this property.
     */
    public static final String NAME = "__IlvMapStyleControllerProperty";

    private final IlvMapStyleController controller;

    /**
     * Private: instances come only from GetMapStyleController and copy.
     */
    private IlvMapStyleControllerProperty(IlvMapStyleController controller) {
        super(NAME);
        this.controller = controller;
    }

    /**
     * The copy shares the same controller object, which stays bound to the manager it was created
     * for.
     */
    public IlvNamedProperty copy() {
        return new IlvMapStyleControllerProperty(controller);
    }

    public boolean isPersistent() {
        return false;
    }

    /**
     * Returns the style controller of a manager, created and attached on first use.
     */
    public static IlvMapStyleController GetMapStyleController(IlvManager manager) {
        IlvMapStyleControllerProperty p =
            (IlvMapStyleControllerProperty)manager.getNamedProperty(NAME);
        // Once the first call has stored the property, later calls on the same manager return that
        // same controller.
        if (p == null) {
            p = new IlvMapStyleControllerProperty(new IlvMapStyleController(manager));
            manager.setNamedProperty(p);
        }
        return p.controller;
    }
}
