/*
 * Attaches a coordinate system to an object's property list as a named property that owns its own
 * copy of the system. The system constructor and the copy constructor both call copy(), while the
 * stream constructor keeps the instance it has just read. write() and the stream constructor
 * exchange the system under the field name "coordsys". The static GetCoordinateSystem searches a
 * manager's properties, preferring this property and falling back to a projection property.
 */
package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.io.IOException;

/**
 * IlvCoordinateSystemProperty is a IlvNamedProperty subclass that stores
 * an IlvCoordinateSystem instance.
 * It is meant to the inserted in the property list of some object, like
 * an IlvGraphic instance and/or an IlvManager instance.
 */
public class IlvCoordinateSystemProperty extends IlvNamedProperty 
{
    /**
     * The name under which this property is stored and under which it is found on a manager.
     */
    public static final String NAME = "__IlvCoordinateSystemProperty";

    private IlvCoordinateSystem coordinateSystem;

    /**
     * @param coordinateSystem An instance of an IlvCoordinateSystem subclass.
     */
    public IlvCoordinateSystemProperty(IlvCoordinateSystem coordinateSystem)
    {
	super(NAME);
	// Copied so later changes to the caller's system do not reach this property; a null argument
	// throws NullPointerException here.
	this.coordinateSystem = coordinateSystem.copy();
    }

    /**
     * This constructor creates a clone of the passed IlvCoordinateSystemProperty instance.
     * @param other Instance of IlvCoordinateSystemProperty to be cloned.
     */
    public IlvCoordinateSystemProperty(IlvCoordinateSystemProperty other) {
	super(other);
	// Each clone gets its own system, so changes to one property's system do not reach the other.
	this.coordinateSystem = other.getCoordinateSystem().copy();
    }

    /**
     * Reads an <i>IlvCoordinateSystemProperty</i> from an input stream.
     * @param stream  The input stream
     * @exception IlvReadFileException if the property cannot be read.
     */
    public IlvCoordinateSystemProperty(IlvInputStream stream)
	throws IlvReadFileException
    {
	super(stream);
	// Not copied, because the instance just read is held only by this property.
	this.coordinateSystem = (IlvCoordinateSystem)stream.readPersistentObject("coordsys");
    }
    
    /**
     * Writes this IlvCoordinateSystemProperty to the specified output stream.
     * @param out  The output stream
     * @exception IOException IO Error
     */
    public void write(IlvOutputStream out) throws IOException 
    {
	super.write(out);
	out.write("coordsys", coordinateSystem);
    }
    
    /**
     * Returns a copy of this IlvCoordinateSystemProperty.
     */
    public IlvNamedProperty copy()
    {
	return new IlvCoordinateSystemProperty(this);
    }

    public boolean isPersistent() {
	// Always persistent; unlike the attribute properties, this class has no setter for the flag.
	return true;
    }

    public IlvCoordinateSystem getCoordinateSystem() {
	// Returns the held instance itself, so changes made through it alter this property's system.
	return coordinateSystem;
    }

    /**
     * Look-up the property list of a manager to find a property of
     * type IlvCoordinateSystemProperty or a property of type IlvProjectionProperty.
     * Note that if only a IlvProjectionProperty is found, a new instance of
     * IlvProjectedCoordinateSystem is returned, built from the IlvProjection instance
     * stored in the IlvProjectionProperty.
     * @param manager The manager to be looked-up.
     * @return Either a IlvCoordinateSystem instance found in the property list of <i>manager</i>,
     * a IlvProjectedCoordinateSystem instance if a IlvProjectionProperty was found, or null.
     */
    public static IlvCoordinateSystem GetCoordinateSystem(IlvManager manager) {
	// A property stored under NAME must be of this class for the cast to succeed.
	IlvCoordinateSystemProperty  csp  = (IlvCoordinateSystemProperty)manager.getNamedProperty(NAME);
	if (csp == null) {
	    // Looked up by its literal name, and only when no coordinate-system property exists.
	    IlvProjectionProperty pp = (IlvProjectionProperty)manager.getNamedProperty("__IlvProjectionProperty");
	    if (pp == null) {
		return null;
	    }
	    // A new projected system is built from the stored projection on every call, so repeated
	    // calls return distinct instances.
	    return new IlvProjectedCoordinateSystem(null, pp.getProjection());
	}
	// Returns the stored instance itself, not a copy.
	return csp.getCoordinateSystem();
    }
}
