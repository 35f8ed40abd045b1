/*
 * Attaches display preferences to a manager as a named property, taking its own copy when built
 * from preferences or from another property. The stream constructor reads the base property fields
 * and then the preferences under one key, mirroring write, so key and order must match in both.
 * GetDisplayPreferences is the lookup that also installs defaults on a manager that has none.
 */
package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.IlvMapPropertyPersistenceManager;

import java.io.IOException;

/**
 * The named property that attaches <code>IlvDisplayPreferences</code> to a manager.
 */
public class IlvDisplayPreferencesProperty extends IlvNamedProperty
{
    /**
     * The name of this property.
     */
    public static final String NAME = "__IlvDisplayPreferencesProperty";

    private IlvDisplayPreferences displayPreferences;

    /**
     * Creates a property holding a copy of the given preferences.
     * @param displayPreferences The display preferences.
     */
    public IlvDisplayPreferencesProperty(IlvDisplayPreferences displayPreferences) {
        super(NAME);
        // The copy decouples the property from the caller's object, so later changes to the
        // argument do not reach the manager; a null argument throws NullPointerException here.
        this.displayPreferences = displayPreferences.copy();
    }

    /**
     * Copy constructor.
     * @param property The property to copy.
     */
    public IlvDisplayPreferencesProperty(IlvDisplayPreferencesProperty property) {
        super(property);
        displayPreferences = property.getDisplayPreferences().copy();
    }

    /**
     * Reads the property from a stream.
     * @exception IlvReadFileException if the property cannot be read.
     */
    public IlvDisplayPreferencesProperty(IlvInputStream in) throws IlvReadFileException {
        super(in);
        // Unlike the other constructors, this keeps the object read from the stream without
        // copying it.
        displayPreferences = (IlvDisplayPreferences)in.readPersistentObject("preferences");
    }

    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        out.write("preferences", displayPreferences);
    }

    public IlvNamedProperty copy() {
        return new IlvDisplayPreferencesProperty(this);
    }

    /**
     * Persistent as the <code>IlvMapPropertyPersistenceManager</code> setting says.
     */
    public boolean isPersistent() {
        // Saving depends on a static setting rather than on this instance.
        return IlvMapPropertyPersistenceManager.isMapPropertyPersistent();
    }

    /**
     * Returns the display preferences held by this property.
     */
    public IlvDisplayPreferences getDisplayPreferences() {
        return displayPreferences;
    }

    /**
     * Returns the display preferences of a manager. When the manager has none, default
     * preferences are created, attached to it and returned.
     * @param manager The manager.
     * @return The display preferences of the manager, not a copy.
     */
    public static IlvDisplayPreferences GetDisplayPreferences(IlvManager manager) {
        IlvDisplayPreferencesProperty p =
            (IlvDisplayPreferencesProperty)manager.getNamedProperty(NAME);
        // The new property holds a copy of the fresh defaults, and that copy is what is returned,
        // so edits to the returned object change the manager's preferences directly.
        if (p == null) {
            p = new IlvDisplayPreferencesProperty(new IlvDisplayPreferences());
            manager.setNamedProperty(p);
        }
        return p.getDisplayPreferences();
    }
}
