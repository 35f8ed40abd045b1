/*
 * Describes Earth-centered cartesian coordinates: three axes that share one linear unit, on a
 * datum. The stream constructor reads the name through the base class, then the datum and the
 * unit, in the same order in which write stores them. copy and equals depend only on the datum and
 * the unit, so systems that differ only by name compare equal. KERNEL is a shared instance built
 * when the class loads.
 */
package ilog.views.maps.srs.coordsys;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;

import java.io.IOException;

/**
 * A geocentric coordinate system: cartesian X, Y, Z from the center of the ellipsoid of a
 * datum, X toward longitude 0 on the equator, Z toward the north pole.
 */
public class IlvGeocentricCoordinateSystem extends IlvCoordinateSystem {

    /** WGS 84 geocentric coordinates in meters. */
    public static final IlvGeocentricCoordinateSystem KERNEL =
        new IlvGeocentricCoordinateSystem("Kernel", IlvHorizontalShiftDatum.WGS84, IlvLinearUnit.METER);

    /**
     * May be null; equals compares null datums through the base class helper.
     */
    private final IlvHorizontalDatum datum;
    /**
     * One unit serves all three axes, so getUnit ignores its index.
     */
    private final IlvLinearUnit unit;

    /**
     * Creates a geocentric coordinate system.
     * @param name The name of the system.
     * @param datum The datum.
     * @param unit The unit of the three axes.
     */
    public IlvGeocentricCoordinateSystem(String name, IlvHorizontalDatum datum, IlvLinearUnit unit) {
        super(name);
        this.datum = datum;
        this.unit = unit;
    }

    /**
     * Reads a geocentric coordinate system from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the system cannot be read.
     */
    public IlvGeocentricCoordinateSystem(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        // The read objects are cast, so a field holding another type fails with a
        // ClassCastException.
        datum = (IlvHorizontalDatum)stream.readPersistentObject("datum");
        unit = (IlvLinearUnit)stream.readPersistentObject("unit");
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("datum", datum);
        stream.write("unit", unit);
    }

    @Override
    public IlvCoordinateSystem copy() {
        // The copy keeps the name and shares the same datum and unit objects.
        return new IlvGeocentricCoordinateSystem(getName(), datum, unit);
    }

    /** Returns the datum of this system. */
    public IlvHorizontalDatum getHorizontalDatum() {
        return datum;
    }

    /** Returns the unit of the three axes. */
    public IlvLinearUnit getLinearUnit() {
        return unit;
    }

    @Override
    public int getDimension() {
        return 3;
    }

    @Override
    public String getAxisName(int dimension) {
        // Index 0 gives X and 1 gives Y; any other index, out of range or negative, gives Z.
        return dimension == 0 ? "X" : dimension == 1 ? "Y" : "Z";
    }

    @Override
    public IlvUnit getUnit(int dimension) {
        return unit;
    }

    /** Two geocentric systems are equal when their datums and units are equivalent. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IlvGeocentricCoordinateSystem))
            return false;
        IlvGeocentricCoordinateSystem g = (IlvGeocentricCoordinateSystem)o;
        // The units are compared with equivalent rather than by identity, and names are not
        // compared at all.
        return equivalent(datum, g.datum) && unit.equivalent(g.unit);
    }
}
