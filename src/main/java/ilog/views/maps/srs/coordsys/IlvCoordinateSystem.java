/*
 * Abstract base for coordinate systems, which subclasses describe axis by axis through
 * getDimension, getAxisName and getUnit. The name is the only state kept here. It is read and
 * written under the field "name", and subclass stream constructors and write methods call these
 * first, then handle their own fields. hashCode depends only on the class, which matches subclass
 * equals methods that ignore the name. The static equivalent helper lets those methods compare
 * datums that may be null.
 */
package ilog.views.maps.srs.coordsys;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvHorizontalDatum;

import java.io.IOException;

/**
 * The base class of coordinate systems: a named set of axes, each with a name and a unit.
 * Coordinate systems are saved in map files (see
 * {@link ilog.views.maps.IlvCoordinateSystemProperty}).
 */
public abstract class IlvCoordinateSystem implements IlvPersistentObject {

    /**
     * Set once by either constructor and never changed; may be null.
     */
    private final String name;

    /**
     * Creates a coordinate system.
     * @param name The name of the system, or <code>null</code>.
     */
    protected IlvCoordinateSystem(String name) {
        this.name = name;
    }

    /**
     * Reads a coordinate system from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the system cannot be read.
     */
    protected IlvCoordinateSystem(IlvInputStream stream) throws IlvReadFileException {
        // The name is read before any subclass field, mirroring the order in which write stores
        // it.
        this.name = stream.readString("name");
    }

    /**
     * Writes this coordinate system to a stream.
     * @param stream The output stream.
     * @exception IOException On an output error.
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write("name", name);
    }

    /**
     * Returns the name of this coordinate system, or <code>null</code>.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a copy of this coordinate system.
     */
    public abstract IlvCoordinateSystem copy();

    /**
     * Returns the number of axes of this coordinate system.
     */
    public abstract int getDimension();

    /**
     * Returns the name of an axis.
     * @param dimension The axis index, from 0 to <code>getDimension() - 1</code>.
     */
    public abstract String getAxisName(int dimension);

    /**
     * Returns the unit of an axis.
     * @param dimension The axis index, from 0 to <code>getDimension() - 1</code>.
     */
    public abstract IlvUnit getUnit(int dimension);

    /**
     * All instances of a class share one hash code, since {@link #equals} compares
     * definitions, not names.
     */
    @Override
    public int hashCode() {
        // For example, two WGS 84 geographic systems named differently are equal and so must hash
        // alike; using the class alone keeps that true.
        return getClass().hashCode();
    }

    /** Tells whether two datums are both null or equivalent. */
    static boolean equivalent(IlvHorizontalDatum d1, IlvHorizontalDatum d2) {
        // Both null gives true, exactly one null gives false, and otherwise the datums' own
        // equivalent test decides.
        return d1 == null ? d2 == null : d2 != null && d1.equivalent(d2);
    }
}
