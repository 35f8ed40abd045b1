/*
 * Describes a datum as a geocentric translation to WGS 84. toWGS84 adds (dx, dy, dz) to an x, y, z
 * array in place and fromWGS84 subtracts it, so the two calls undo each other exactly. The fields
 * are fixed at construction, either from values or from an IlvInputStream. write emits them in the
 * same order the stream constructor reads them back, so a written datum can be read again.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * A datum given by the translation (DX, DY, DZ) in meters that takes its
 * geocentric coordinates to WGS 84 ones.
 */
public class IlvHorizontalShiftDatum extends IlvHorizontalDatum {
    /** The WGS 84 datum. */
    public static final IlvHorizontalShiftDatum WGS84 =
        new IlvHorizontalShiftDatum("WGS84", "Global Definition", IlvEllipsoid.WGS84, 0, 0, 0);

    /**
     * Stored as given and not used by equivalent.
     */
    private final String regionOfUse;
    private final double dx, dy, dz;

    /**
     * Creates a shift datum.
     * @param name The name of the datum.
     * @param regionOfUse The region where the datum is used.
     * @param ellipsoid The ellipsoid of the datum.
     * @param dx The X translation to WGS 84 (in meters).
     * @param dy The Y translation to WGS 84 (in meters).
     * @param dz The Z translation to WGS 84 (in meters).
     */
    public IlvHorizontalShiftDatum(String name, String regionOfUse, IlvEllipsoid ellipsoid,
                                   double dx, double dy, double dz) {
        super(name, ellipsoid);
        this.regionOfUse = regionOfUse;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /**
     * Reads a shift datum from an <code>IlvInputStream</code>.
     */
    public IlvHorizontalShiftDatum(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        this.regionOfUse = stream.readString("regionOfUse");
        this.dx = stream.readDouble("dx");
        this.dy = stream.readDouble("dy");
        this.dz = stream.readDouble("dz");
    }

    /**
     * Field names and order must match the stream constructor: the superclass data first, then
     * regionOfUse, dx, dy and dz.
     */
    @Override
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("regionOfUse", regionOfUse);
        stream.write("dx", dx);
        stream.write("dy", dy);
        stream.write("dz", dz);
    }

    /** Returns the region where this datum is used. */
    public String getRegionOfUse() {
        return regionOfUse;
    }

    /** Returns the X translation to WGS 84 (in meters). */
    public double getDX() {
        return dx;
    }

    /** Returns the Y translation to WGS 84 (in meters). */
    public double getDY() {
        return dy;
    }

    /** Returns the Z translation to WGS 84 (in meters). */
    public double getDZ() {
        return dz;
    }

    @Override
    public boolean equivalent(IlvHorizontalDatum datum) {
        if (!(datum instanceof IlvHorizontalShiftDatum))
            return false;
        IlvHorizontalShiftDatum d = (IlvHorizontalShiftDatum)datum;
        // Name and region are ignored, so two datums with different names but equal shifts and
        // equivalent ellipsoids are equivalent. The doubles are compared exactly, so -8 and
        // -8.0000001 count as different.
        return d.dx == dx && d.dy == dy && d.dz == dz && getEllipsoid().equivalent(d.getEllipsoid());
    }

    @Override
    protected void toWGS84(double[] xyz) {
        // Example with dx = -8, dy = 160, dz = 176: (1000, 2000, 3000) becomes (992, 2160, 3176).
        xyz[0] += dx;
        xyz[1] += dy;
        xyz[2] += dz;
    }

    @Override
    protected void fromWGS84(double[] xyz) {
        // Inverse of toWGS84: (992, 2160, 3176) goes back to (1000, 2000, 3000).
        xyz[0] -= dx;
        xyz[1] -= dy;
        xyz[2] -= dz;
    }
}
