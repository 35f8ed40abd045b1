/*
 * Describes a two-axis system whose coordinates come from projecting the longitudes and latitudes
 * of a geographic system; it holds the projection, a reference to that geographic system and two
 * axis names. The unit of both axes is not stored but always read from the projection, so setting
 * a unit in the constructor changes the projection itself. IlvCoordinateTransformation reads the
 * projection, plus the prime meridian and datum of the geographic system, to build its steps. The
 * system saves and reads itself through the stream in a fixed key order.
 */
package ilog.views.maps.srs.coordsys;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvProjection;

import java.io.IOException;

/**
 * A projected coordinate system: a projection applied to the longitudes and latitudes of
 * a geographic coordinate system. The projection receives longitudes counted from the prime
 * meridian of that geographic system, in radians; its unit is the unit of both axes.
 */
public class IlvProjectedCoordinateSystem extends IlvCoordinateSystem {

    private final IlvGeographicCoordinateSystem geographicCoordinateSystem;
    private final IlvProjection projection;
    private final String axisName1;
    private final String axisName2;

    /**
     * Creates a projected coordinate system.
     * @param name The name of the system.
     * @param geographicCoordinateSystem The geographic system the projection applies to.
     * @param projection The projection.
     * @param unit The linear unit, set on the projection; <code>null</code> keeps the
     *        projection unit.
     * @param axisName1 The name of the first axis.
     * @param axisName2 The name of the second axis.
     */
    public IlvProjectedCoordinateSystem(String name,
                                        IlvGeographicCoordinateSystem geographicCoordinateSystem,
                                        IlvProjection projection, IlvLinearUnit unit,
                                        String axisName1, String axisName2) {
        super(name);
        this.geographicCoordinateSystem = geographicCoordinateSystem;
        this.projection = projection;
        // The passed projection is changed in place, so a projection shared by two systems ends
        // with whichever unit was set last.
        if (unit != null)
            projection.setUnit(unit);
        this.axisName1 = axisName1;
        this.axisName2 = axisName2;
    }

    /**
     * Creates a projected coordinate system on a geographic system in radians from
     * Greenwich, whose datum is the projection datum. Without a datum, transformations do
     * not shift datums to or from this system.
     * @param name The name of the system.
     * @param projection The projection.
     */
    public IlvProjectedCoordinateSystem(String name, IlvProjection projection) {
        // The geographic system uses Greenwich and radians, so IlvCoordinateTransformation adds no
        // unit or meridian step after the inverse projection; the null unit keeps the projection's
        // own unit.
        this(name, new IlvGeographicCoordinateSystem(null, projection.getDatum(), IlvMeridian.GREENWICH,
                                                     IlvAngularUnit.RADIAN, null),
             projection, null, "X", "Y");
    }

    /**
     * Reads a projected coordinate system from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the system cannot be read.
     */
    public IlvProjectedCoordinateSystem(IlvInputStream stream) throws IlvReadFileException {
        // The superclass part comes first, as in write; the four fields then follow under the same
        // keys and in the same order.
        super(stream);
        geographicCoordinateSystem =
            (IlvGeographicCoordinateSystem)stream.readPersistentObject("geographicCoordinateSystem");
        projection = (IlvProjection)stream.readPersistentObject("projection");
        axisName1 = stream.readString("axisName1");
        axisName2 = stream.readString("axisName2");
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("geographicCoordinateSystem", geographicCoordinateSystem);
        stream.write("projection", projection);
        stream.write("axisName1", axisName1);
        stream.write("axisName2", axisName2);
    }

    /** Returns a copy holding a copy of the projection. */
    @Override
    public IlvCoordinateSystem copy() {
        // The projection is copied but the geographic system is shared; the null unit keeps the
        // unit already carried by the copied projection.
        return new IlvProjectedCoordinateSystem(getName(), geographicCoordinateSystem,
                                                projection.copy(), null, axisName1, axisName2);
    }

    /** Returns the geographic system the projection applies to. */
    public IlvGeographicCoordinateSystem getGeographicCoordinateSystem() {
        return geographicCoordinateSystem;
    }

    /** Returns the projection. */
    public IlvProjection getProjection() {
        return projection;
    }

    /** Returns the unit of both axes, which is the projection unit. */
    public IlvLinearUnit getLinearUnit() {
        return projection.getUnit();
    }

    @Override
    public int getDimension() {
        return 2;
    }

    @Override
    public String getAxisName(int dimension) {
        // Index 0 gives the first name, and every other index, including out-of-range ones, gives
        // the second.
        return dimension == 0 ? axisName1 : axisName2;
    }

    @Override
    public IlvUnit getUnit(int dimension) {
        // The same linear unit comes back for every index, because both axes share the projection
        // unit.
        return getLinearUnit();
    }

    /**
     * Two projected systems are equal when their geographic systems and projections are
     * equal; names are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IlvProjectedCoordinateSystem))
            return false;
        IlvProjectedCoordinateSystem p = (IlvProjectedCoordinateSystem)o;
        // Comparing classes first keeps projections of different kinds unequal, even where one
        // kind's equals would accept the other.
        return geographicCoordinateSystem.equals(p.geographicCoordinateSystem)
            && projection.getClass() == p.projection.getClass() && projection.equals(p.projection);
    }
}
