/*
 * Holds a unit factor, abbreviation and name that are read from a stream and written back under
 * the same three keys. There are no setters, so the values only come from the stream. getToMeters
 * supplies the factor for building an IlvLinearUnit.
 */
package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * Legacy description of a projection unit, found in old map files under the "converter" key.
 * It is read only to build the equivalent IlvLinearUnit.
 */
public class IlvUnitConverter implements IlvPersistentObject {
    private double toMeters;
    private String unit;
    private String description;

    /**
     * Reads a unit converter from a stream.
     * @param in The input stream.
     */
    public IlvUnitConverter(IlvInputStream in) throws IlvReadFileException {
        // Reads the fields in the same key order that write uses: toMeters, then unit, then
        // description.
        toMeters = in.readDouble("toMeters");
        unit = in.readString("unit");
        description = in.readString("description");
    }

    public void write(IlvOutputStream out) throws IOException {
        out.write("toMeters", toMeters);
        out.write("unit", unit);
        out.write("description", description);
    }

    /**
     * Returns the number of meters in one unit.
     */
    public double getToMeters() {
        return toMeters;
    }

    /**
     * Returns the unit abbreviation.
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Returns the unit name.
     */
    public String getDescription() {
        return description;
    }
}
