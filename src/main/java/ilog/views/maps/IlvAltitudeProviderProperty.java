package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.IlvMapPropertyPersistenceManager;

import java.io.IOException;

/**
 * This class represents the property that associates an altitude provider
 * to a manager.
 * <p>
 * It is used to add a <code>IlvAltitudeProvider</code> to a manager.
 * If the manager does not contain a <code>IlvAltitudeProviderProperty</code>,
 * then a <code>IlvDefaultAltitudeProvider</code> is assumed.
 */
public class IlvAltitudeProviderProperty extends IlvNamedProperty {

    private static final long serialVersionUID = 6986562294922312635L;

    /**
     * The name of this property.
     */
    public static final String NAME = "__IlvAltitudeProviderProperty";

    /**
     * Skipped by Java serialization; the IlvOutputStream persistence writes it under
     * "altprovider".
     */
    private transient IlvAltitudeProvider altitudeProvider;

    /**
     * Constructs a <code>IlvAltitudeProviderProperty</code> object.
     * @param altitudeProvider The altitude provider.
     */
    public IlvAltitudeProviderProperty(IlvAltitudeProvider altitudeProvider) {
        super(NAME);
        // Stores a copy, so later changes to the caller's provider do not reach this property; a
        // null provider throws NullPointerException.
        this.altitudeProvider = altitudeProvider.copy();
    }

    /**
     * Copy constructor.
     * @param property to be copied.
     */
    public IlvAltitudeProviderProperty(IlvAltitudeProviderProperty property) {
        super(property);
        // Copied again, so two copies of the property never share one provider.
        this.altitudeProvider = property.getAltitudeProvider().copy();
    }

	/**
	 * Constructs an instance of <code>IlvAltitudeProviderProperty</code> from an input stream.
	 *
	 * @param in An input stream.
	 * 
	 * @exception IlvReadFileException if an error occurs during the read.
	 */
    public IlvAltitudeProviderProperty(IlvInputStream in) throws IlvReadFileException {
        super(in);
        // The key must match the one used in write.
        altitudeProvider = (IlvAltitudeProvider)in.readPersistentObject("altprovider");
    }

	/**
	 * Serializes this object to the specified output stream.
	 *
	 * @param out An output stream.
	 *
	 * @exception IOException if an exception occurs.
	 */
    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        out.write("altprovider", altitudeProvider);
    }

    /**
     * Creates a copy of this <code>IlvAltitudeProviderProperty</code>.
     * @return The copied altitude provider.
     */
    public IlvNamedProperty copy() {
        return new IlvAltitudeProviderProperty(this);
    }

    /**
     * Returns whether this property is persistent.
     * The <code>IlvMapPropertyPersistenceManager</code> setting defines
     * whether IlvMaps properties are persistent when added to
     * a manager.
     * @see #copy()
     * @see IlvMapPropertyPersistenceManager
     */
    public boolean isPersistent() {
        // Depends on a global setting, not on this instance.
        return IlvMapPropertyPersistenceManager.isMapPropertyPersistent();
    }

    /**
     * Returns the altitude provider.
     * @return The altitude provier.
     */
    public IlvAltitudeProvider getAltitudeProvider() {
        return altitudeProvider;
    }

    /**
     * Returns the altitude provider present in the manager.
     * If the manager does not contain a <code>IlvAltitudeProviderProperty</code>,
     * then a default one is created and returned.
     * 
     * @return The altitude provider.
     * @see #copy()
     */
    public static IlvAltitudeProvider GetAltitudeProvider(IlvManager manager) {
        // Assumes that any property registered under NAME is of this class.
        IlvAltitudeProviderProperty altitudeProvider = (IlvAltitudeProviderProperty)
            manager.getNamedProperty(NAME);
        if (altitudeProvider == null) {
            altitudeProvider =
                new IlvAltitudeProviderProperty(new IlvDefaultAltitudeProvider());
            // Attached so later calls return this same provider instead of creating a new default.
            manager.setNamedProperty(altitudeProvider);
        }
        // Returns the stored provider itself, not a copy, so changes to it affect the manager's
        // property.
        return altitudeProvider.getAltitudeProvider();
    }
}
