package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.IlvMapPropertyPersistenceManager;

import java.io.IOException;

/**
 * This class represents the property that associates an area of interest
 * vector to a manager.
 * It is used to add a <code>IlvAreaOfInterestVector</code> to a manager.
 * <p>
 * When the manager has no such property, the <code>GetAreasOfInterest</code>
 * method creates and attaches a default area of interest vector.
 * @see IlvAreaOfInterestVector
 */
public class IlvAreasOfInterestProperty extends IlvNamedProperty {

	// JDOC: HIDDEN: attribute
    private static final long serialVersionUID = 2884399820920981073L;
    
    /**
     * The name of this property.
     */
    public static final String NAME = "__IlvAreasOfInterest";

    /**
     * Copied on construction, so the caller's vector is not shared.
     */
    private IlvAreaOfInterestVector areasOfInterest;

    /**
     * Constructs an <code>IlvAreasOfInterestProperty</code> object.
     * @param areasOfInterest The areas of interest stored 
     * into a vector object.
     */
    public IlvAreasOfInterestProperty(IlvAreaOfInterestVector areasOfInterest) {
        super(NAME);
        // Stores a copy, so later changes to the caller's vector do not reach this property; a
        // null vector throws NullPointerException.
        this.areasOfInterest = areasOfInterest.copy();
    }

    /**
     * Copy constructor.
     * @param property to be copied.
     */
    public IlvAreasOfInterestProperty(IlvAreasOfInterestProperty property) {
        super(property);
        // Copied again, so each copy of the property owns its own vector.
        this.areasOfInterest = property.getAreasOfInterest().copy();
    }

	/**
	 * Constructs an instance of <code>IlvAreasOfInterestProperty</code> from an input stream.
	 *
	 * @param in An input stream.
	 *
	 * @exception IlvReadFileException if an error occurs during the read.
	 */
    public IlvAreasOfInterestProperty(IlvInputStream in) throws IlvReadFileException {
        super(in);
        // The key must match the one used in write.
        areasOfInterest = (IlvAreaOfInterestVector)in.readPersistentObject("AreasOfInterest");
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
        out.write("AreasOfInterest", areasOfInterest);
    }

    /**
     * Creates a copy of this <code>IlvAreasOfInterestProperty</code>.
     * @return The copied areas of interest property.
     */
    public IlvNamedProperty copy() {
        return new IlvAreasOfInterestProperty(this);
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
     * Returns the area of interest attached to this property.
     * @return The area of interest.
     */
    public IlvAreaOfInterestVector getAreasOfInterest() {
        return areasOfInterest;
    }

    /**
     * Returns the area of interest vector of the manager.
     * If the manager does not contain an
     * <code>IlvAreasOfInterestProperty</code>, a default area of interest
     * vector is created, attached to the manager and returned.
     * @return The area of interest vector.
     * @see #copy()
     */
    public static IlvAreaOfInterestVector GetAreasOfInterest(IlvManager manager) {
	
        // Assumes that any property registered under NAME is of this class.
        IlvAreasOfInterestProperty layerableManagerArea = (IlvAreasOfInterestProperty)
            manager.getNamedProperty(NAME);
        if (layerableManagerArea == null) {
            layerableManagerArea =
                new IlvAreasOfInterestProperty(new IlvAreaOfInterestVector());
            // Attached so later calls and edits reach this same vector instead of a new default.
            manager.setNamedProperty(layerableManagerArea);
        }
        // Returns the stored vector itself, not a copy, so changes to it affect the manager's
        // property.
        return layerableManagerArea.getAreasOfInterest();
    }
}
