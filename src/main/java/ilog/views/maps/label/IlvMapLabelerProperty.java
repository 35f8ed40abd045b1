/*
 * Keeps one map labeler per manager as a named property stored under NAME. GetMapLabeler looks the
 * property up and, on first use, attaches a new IlvMapDefaultLabeler, so later calls on the same
 * manager return that same labeler. The labeler is written and read under the key "labeler".
 * Whether the property is saved at all is decided by a shared map persistence setting, not by each
 * instance.
 */
package ilog.views.maps.label;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.IlvMapPropertyPersistenceManager;

import java.io.IOException;

/**
 * The named property that attaches a map labeler to a manager.
 */
public class IlvMapLabelerProperty extends IlvNamedProperty
{
    /**
     * The name of this property.
     */
    public static final String NAME = "__IlvMapLabelerProperty";

    private final IlvMapLabeler labeler;

    /**
     * Creates a property holding a labeler.
     */
    public IlvMapLabelerProperty(IlvMapLabeler labeler) {
        super(NAME);
        this.labeler = labeler;
    }

    /**
     * Reads the property and its labeler from a stream.
     */
    public IlvMapLabelerProperty(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        // Reads the key that write stores after the base property fields, so the two must stay in
        // the same order.
        labeler = (IlvMapLabeler)stream.readPersistentObject("labeler");
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("labeler", labeler);
    }

    public IlvNamedProperty copy() {
        // The copy refers to the same labeler object, so labeling state is shared between the
        // original and the copy.
        return new IlvMapLabelerProperty(labeler);
    }

    public boolean isPersistent() {
        return IlvMapPropertyPersistenceManager.isMapPropertyPersistent();
    }

    /**
     * Returns the labeler held by this property.
     */
    public IlvMapLabeler getMapLabeler() {
        return labeler;
    }

    /**
     * Returns the labeler of a manager. When the manager has none, an
     * {@link IlvMapDefaultLabeler} is created and attached to it.
     * @param manager The manager, or <code>null</code>, which gives <code>null</code>.
     */
    public static IlvMapLabeler GetMapLabeler(IlvManager manager) {
        if (manager == null) {
            return null;
        }
        // Assumes any property stored under NAME is of this class; any other class there makes the
        // cast fail.
        IlvMapLabelerProperty p = (IlvMapLabelerProperty)manager.getNamedProperty(NAME);
        if (p == null) {
            p = new IlvMapLabelerProperty(new IlvMapDefaultLabeler());
            manager.setNamedProperty(p);
        }
        return p.getMapLabeler();
    }
}
