/*
 * Describes a length unit by a single factor, the number of meters in one unit, and converts
 * values to and from meters by multiplying or dividing by that factor. The kernel conversions that
 * IlvUnit callers use go through meters. Copies and stream round trips carry the factor along with
 * the IlvUnit part. Two units count as equivalent when their factors are exactly equal.
 */
package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * This class represents a linear unit. Its kernel unit is the meter.
 */
public class IlvLinearUnit extends IlvUnit
{
    /**
     * The length of one unit in meters; 1000 for KILOMETER.
     */
    private double metersPerUnit;

    /**
     * The meter, kernel unit of the linear units.
     */
    public static final IlvLinearUnit METER = new IlvLinearUnit(1, "m", "Meter");

    /**
     * The kilometer, 1000 meters.
     */
    public static final IlvLinearUnit KILOMETER = new IlvLinearUnit(1000, "km", "Kilometer");

    /**
     * Creates a linear unit.
     * @param metersPerUnit The number of meters in one unit.
     * @param abbreviation The unit abbreviation.
     * @param name The unit name.
     */
    public IlvLinearUnit(double metersPerUnit, String abbreviation, String name) {
        // The IlvUnit constructor takes the name first, then the abbreviation, which is the
        // reverse of this constructor's parameter order.
        super(name, abbreviation);
        this.metersPerUnit = metersPerUnit;
    }

    /**
     * Copy constructor.
     * @param source The unit to copy.
     */
    public IlvLinearUnit(IlvLinearUnit source) {
        super(source);
        metersPerUnit = source.getMetersPerUnit();
    }

    /**
     * Reads a linear unit from a stream.
     * @param in The input stream.
     */
    public IlvLinearUnit(IlvInputStream in) throws IlvReadFileException {
        // Reads the IlvUnit part first and then metersPerUnit, the same order that write uses to
        // store them.
        super(in);
        metersPerUnit = in.readDouble("metersPerUnit");
    }

    /**
     * Writes the IlvUnit part and then the factor under the key "metersPerUnit", which the stream
     * constructor reads back.
     */
    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        out.write("metersPerUnit", getMetersPerUnit());
    }

    /**
     * Returns the number of meters in one unit.
     */
    public double getMetersPerUnit() {
        return metersPerUnit;
    }

    /**
     * Converts a value in this unit to meters.
     * @param value The value in this unit.
     */
    public double toMeters(double value) {
        // For KILOMETER, 2.5 units gives 2.5 * 1000 = 2500 meters.
        return value * metersPerUnit;
    }

    /**
     * Converts a value in meters to this unit.
     * @param meters The value in meters.
     */
    public double fromMeters(double meters) {
        // Divides by the factor, so a factor of zero gives infinity or NaN. For KILOMETER, 500
        // meters gives 0.5.
        return meters / metersPerUnit;
    }

    /**
     * Meters are the kernel unit, so the kernel conversions simply delegate to toMeters and
     * fromMeters.
     */
    public double toKernel(double value) {
        return toMeters(value);
    }

    public double fromKernel(double value) {
        return fromMeters(value);
    }

    public IlvUnit copy() {
        return new IlvLinearUnit(this);
    }

    /**
     * Only the meter factors are compared; names and abbreviations are ignored.
     */
    public boolean equivalent(IlvUnit other) {
        // Uses exact double equality, so a unit of 0.3048 under any name matches Foot, but
        // 0.30480001 does not.
        return other instanceof IlvLinearUnit
            && ((IlvLinearUnit) other).getMetersPerUnit() == getMetersPerUnit();
    }
}
