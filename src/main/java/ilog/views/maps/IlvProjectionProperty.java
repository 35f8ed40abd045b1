/*
 * Attaches a projection to a manager as a named property. The constructors keep their own copy of
 * the projection, so later changes to the caller's object do not reach the property. The
 * projection is saved under the key "projection", and the global map property setting decides
 * whether the property is saved.
 */
package ilog.views.maps;

import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.IlvMapPropertyPersistenceManager;
import ilog.views.maps.projection.IlvProjection;

import java.io.IOException;

/**
 * The named property, found in older maps, that attaches a projection to a manager. A manager
 * holding it and no <code>IlvCoordinateSystemProperty</code> is in the projected coordinate
 * system of that projection.
 */
public class IlvProjectionProperty extends IlvNamedProperty
{
    /**
     * The name of this property.
     */
    public static final String NAME = "__IlvProjectionProperty";

    private IlvProjection projection;

    /**
     * Creates a property holding a copy of the given projection.
     */
    public IlvProjectionProperty(IlvProjection projection) {
        super(NAME);
        // Calls copy() on the argument, so a null projection throws NullPointerException.
        this.projection = projection.copy();
    }

    /**
     * Copy constructor.
     */
    public IlvProjectionProperty(IlvProjectionProperty property) {
        super(property);
        // Copies the source's projection as well, so the two properties never share one
        // projection.
        projection = property.getProjection().copy();
    }

    /**
     * Reads the property from a stream.
     * @exception IlvReadFileException if the property cannot be read.
     */
    public IlvProjectionProperty(IlvInputStream in) throws IlvReadFileException {
        super(in);
        // Keeps the object read from the stream as is, without copying it.
        projection = (IlvProjection)in.readPersistentObject("projection");
    }

    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        out.write("projection", projection);
    }

    public IlvNamedProperty copy() {
        return new IlvProjectionProperty(this);
    }

    /**
     * Persistent as the <code>IlvMapPropertyPersistenceManager</code> setting says.
     */
    public boolean isPersistent() {
        return IlvMapPropertyPersistenceManager.isMapPropertyPersistent();
    }

    /**
     * Returns the projection held by this property.
     */
    public IlvProjection getProjection() {
        // Returns the held instance itself, so changing it changes this property's projection.
        return projection;
    }
}
