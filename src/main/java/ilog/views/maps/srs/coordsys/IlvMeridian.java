/*
 * Holds a prime meridian as a name, a longitude east of Greenwich and the angular unit of that
 * longitude, all fixed at construction, and saves it to or reads it from a stream. The stream
 * constructor reads the three keys in the same order that write stores them. GREENWICH is the
 * shared zero-longitude instance, in degrees.
 */
package ilog.views.maps.srs.coordsys;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAngularUnit;

import java.io.IOException;

/**
 * A prime meridian: the meridian from which the longitudes of a geographic coordinate
 * system are counted, given by its longitude east of Greenwich.
 */
public class IlvMeridian implements IlvPersistentObject {

    /** The Greenwich meridian. */
    public static final IlvMeridian GREENWICH = new IlvMeridian("Greenwich", 0, IlvAngularUnit.DEGREE);

    private final String name;
    /**
     * Kept in its own unit, not in radians; IlvCoordinateTransformation converts it with that
     * unit, so 90 with DEGREE becomes π/2 and is added to longitudes.
     */
    private final double longitude;
    private final IlvAngularUnit unit;

    /**
     * Creates a meridian.
     * @param name The name of the meridian.
     * @param longitude The longitude east of Greenwich, in <code>unit</code>.
     * @param unit The unit of the longitude.
     */
    public IlvMeridian(String name, double longitude, IlvAngularUnit unit) {
        this.name = name;
        this.longitude = longitude;
        this.unit = unit;
    }

    /**
     * Reads a meridian from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the meridian cannot be read.
     */
    public IlvMeridian(IlvInputStream stream) throws IlvReadFileException {
        // Keys and order mirror write; changing one side alone breaks the reading of saved
        // meridians.
        name = stream.readString("name");
        longitude = stream.readDouble("longitude");
        unit = (IlvAngularUnit)stream.readPersistentObject("unit");
    }

    public void write(IlvOutputStream stream) throws IOException {
        stream.write("name", name);
        stream.write("longitude", longitude);
        stream.write("unit", unit);
    }

    /** Returns the name of this meridian. */
    public String getName() {
        return name;
    }

    /** Returns the longitude east of Greenwich, in {@link #getUnit()}. */
    public double getLongitude() {
        return longitude;
    }

    /** Returns the unit of the longitude. */
    public IlvAngularUnit getUnit() {
        return unit;
    }
}
