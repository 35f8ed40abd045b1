/*
 * Describes longitude/latitude coordinates, with an optional height, on a datum and relative to a
 * prime meridian. Whether the height unit is null decides between two and three axes, and
 * getDimension, getUnit and equals all rely on that. Reading and writing handle the name first
 * through the base class, then the datum, meridian, unit and height unit in that order.
 * equivalentLinearUnit turns the angular unit into a length along the equator and falls back to
 * WGS 84 when no datum is set.
 */
package ilog.views.maps.srs.coordsys;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;

import java.io.IOException;

/**
 * A geographic coordinate system: longitude and latitude on the ellipsoid of a datum,
 * counted from a prime meridian, and optionally a height as third axis.
 */
public class IlvGeographicCoordinateSystem extends IlvCoordinateSystem {

    /**
     * The kernel system: WGS 84 longitude and latitude in radians from Greenwich. This is
     * the system of the geographic coordinates that projections and formatters handle.
     */
    public static final IlvGeographicCoordinateSystem KERNEL =
        new IlvGeographicCoordinateSystem("Kernel", IlvHorizontalShiftDatum.WGS84,
                                          IlvMeridian.GREENWICH, IlvAngularUnit.RADIAN, null);

    /** WGS 84 longitude and latitude in degrees from Greenwich. */
    public static final IlvGeographicCoordinateSystem WGS84 =
        new IlvGeographicCoordinateSystem("WGS84", IlvHorizontalShiftDatum.WGS84,
                                          IlvMeridian.GREENWICH, IlvAngularUnit.DEGREE, null);

    /**
     * May be null; equals then requires the other datum to be null too, and equivalentLinearUnit
     * uses WGS 84 in its place.
     */
    private final IlvHorizontalDatum datum;
    private final IlvMeridian primeMeridian;
    private final IlvAngularUnit unit;
    /**
     * Null marks a two-axis system; non-null adds a height axis in this unit.
     */
    private final IlvLinearUnit heightUnit;

    /**
     * Creates a geographic coordinate system.
     * @param name The name of the system.
     * @param datum The datum.
     * @param primeMeridian The meridian of longitude 0.
     * @param unit The unit of longitude and latitude.
     * @param heightUnit The unit of the height, or <code>null</code> for a two-axis system.
     */
    public IlvGeographicCoordinateSystem(String name, IlvHorizontalDatum datum,
                                         IlvMeridian primeMeridian, IlvAngularUnit unit,
                                         IlvLinearUnit heightUnit) {
        super(name);
        this.datum = datum;
        this.primeMeridian = primeMeridian;
        this.unit = unit;
        this.heightUnit = heightUnit;
    }

    /**
     * Creates an unnamed two-axis geographic coordinate system in radians.
     * @param datum The datum.
     * @param primeMeridian The meridian of longitude 0.
     */
    public IlvGeographicCoordinateSystem(IlvHorizontalDatum datum, IlvMeridian primeMeridian) {
        // Gives a system with a null name, radian angles and no height axis.
        this(null, datum, primeMeridian, IlvAngularUnit.RADIAN, null);
    }

    /**
     * Reads a geographic coordinate system from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the system cannot be read.
     */
    public IlvGeographicCoordinateSystem(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        datum = (IlvHorizontalDatum)stream.readPersistentObject("datum");
        primeMeridian = (IlvMeridian)stream.readPersistentObject("primeMeridian");
        unit = (IlvAngularUnit)stream.readPersistentObject("unit");
        // Read last, matching write; its value decides the dimension of the system that is read.
        heightUnit = (IlvLinearUnit)stream.readPersistentObject("heightUnit");
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("datum", datum);
        stream.write("primeMeridian", primeMeridian);
        stream.write("unit", unit);
        stream.write("heightUnit", heightUnit);
    }

    @Override
    public IlvCoordinateSystem copy() {
        // The copy keeps the name and shares the same datum, meridian and unit objects.
        return new IlvGeographicCoordinateSystem(getName(), datum, primeMeridian, unit, heightUnit);
    }

    /** Returns the datum of this system. */
    public IlvHorizontalDatum getDatum() {
        return datum;
    }

    /** Returns the meridian of longitude 0. */
    public IlvMeridian getPrimeMeridian() {
        return primeMeridian;
    }

    /** Returns 3 when the system has a height axis, 2 otherwise. */
    @Override
    public int getDimension() {
        return heightUnit == null ? 2 : 3;
    }

    @Override
    public String getAxisName(int dimension) {
        // Any index other than 0 or 1 is named "Height", even in a two-axis system.
        return dimension == 0 ? "Longitude" : dimension == 1 ? "Latitude" : "Height";
    }

    /** Returns the angular unit for axes 0 and 1, the height unit for axis 2. */
    @Override
    public IlvUnit getUnit(int dimension) {
        // For index 2 or above the height unit is returned, which is null in a two-axis system.
        return dimension < 2 ? unit : heightUnit;
    }

    /**
     * Returns the linear unit whose length is one angular unit of this system along the
     * equator of its ellipsoid, e.g. about 111319 m for the degree on WGS 84.
     */
    public IlvLinearUnit equivalentLinearUnit() {
        // a is the ellipsoid's equatorial semi-axis; multiplying by the radians in one unit gives
        // the arc length of that unit along the equator. With the radian unit on WGS 84 the length
        // is a itself, 6378137 m.
        double a = (datum == null ? IlvHorizontalShiftDatum.WGS84 : datum).getEllipsoid().getA();
        // The angular unit's abbreviation and name are reused, so the linear unit is labeled like
        // the angle it comes from.
        return new IlvLinearUnit(a * unit.getRadiansPerUnit(), unit.getAbbreviation(), unit.getName());
    }

    /**
     * Two geographic systems are equal when they have equivalent datums and units and the
     * same prime meridian longitude; names are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IlvGeographicCoordinateSystem))
            return false;
        IlvGeographicCoordinateSystem g = (IlvGeographicCoordinateSystem)o;
        // Height units match when both are null or both are non-null and equivalent, so a two-axis
        // system never equals a three-axis one.
        return equivalent(datum, g.datum) && unit.equivalent(g.unit)
            && (heightUnit == null ? g.heightUnit == null
                                   : g.heightUnit != null && heightUnit.equivalent(g.heightUnit))
            && meridianRadians() == g.meridianRadians();
    }

    /**
     * The meridian longitude is converted to radians so that meridians stated in different units
     * compare on one scale; for example Greenwich, at longitude 0, gives 0.0 in any unit.
     */
    private double meridianRadians() {
        return primeMeridian.getUnit().toRadians(primeMeridian.getLongitude());
    }
}
