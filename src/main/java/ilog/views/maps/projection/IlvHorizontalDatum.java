/*
 * Relates a named ellipsoid to WGS 84 and moves geodetic coordinates between datums. A conversion
 * follows one shared path. toGeocentric turns longitude, latitude and height into X, Y, Z on the
 * source ellipsoid. The subclass hooks toWGS84 and fromWGS84 then change frames in place on that
 * array, and toGeodetic solves the result back on the target ellipsoid. The factory always hands
 * out the same converter, whatever the two datums.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.io.Serializable;

/**
 * A horizontal datum: an ellipsoid placed relative to the WGS 84 geocentric frame.
 * Subclasses give the change of geocentric coordinates to and from WGS 84.
 */
public abstract class IlvHorizontalDatum implements Serializable, IlvPersistentObject {
    /**
     * One factory instance serves every caller of GetConverterFactory.
     */
    private static final ConverterFactory converterFactory = new ConverterFactory();

    private final String name;
    private final IlvEllipsoid ellipsoid;

    /**
     * Creates a datum.
     * @param name The name of the datum.
     * @param ellipsoid The ellipsoid of the datum.
     */
    protected IlvHorizontalDatum(String name, IlvEllipsoid ellipsoid) {
        this.name = name;
        this.ellipsoid = ellipsoid;
    }

    /**
     * Reads a datum from an <code>IlvInputStream</code>.
     */
    protected IlvHorizontalDatum(IlvInputStream stream) throws IlvReadFileException {
        this.name = stream.readString("name");
        this.ellipsoid = (IlvEllipsoid)stream.readPersistentObject("ellipsoid");
    }

    /**
     * Writes this datum to an <code>IlvOutputStream</code>.
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write("name", name);
        stream.write("ellipsoid", ellipsoid);
    }

    /** Returns the name of this datum. */
    public String getName() {
        return name;
    }

    /** Returns the ellipsoid of this datum. */
    public IlvEllipsoid getEllipsoid() {
        return ellipsoid;
    }

    /**
     * Returns <code>true</code> if both datums give the same geodetic coordinates to a place.
     */
    public abstract boolean equivalent(IlvHorizontalDatum datum);

    /**
     * Changes geocentric coordinates {X, Y, Z} (in meters) of this datum into WGS 84 ones.
     */
    protected abstract void toWGS84(double[] xyz);

    /**
     * Changes WGS 84 geocentric coordinates {X, Y, Z} (in meters) into those of this datum.
     */
    protected abstract void fromWGS84(double[] xyz);

    /**
     * Returns the factory giving the converters between datums.
     */
    public static ConverterFactory GetConverterFactory() {
        return converterFactory;
    }

    /**
     * Converts geodetic coordinates from one datum to another.
     */
    public interface Converter {
        /**
         * Converts a coordinate (x = longitude, y = latitude in radians, z = height
         * in meters) of datum <code>from</code> into datum <code>to</code>, in place.
         */
        void convert(IlvHorizontalDatum from, IlvHorizontalDatum to, IlvCoordinate coord);
    }

    /**
     * Gives the converter between two datums. The default converter goes through
     * geocentric coordinates: geodetic to geocentric on the first ellipsoid, change of
     * frame through WGS 84, then geocentric to geodetic on the second ellipsoid.
     */
    public static class ConverterFactory {
        private static final Converter geocentric = new Converter() {
            public void convert(IlvHorizontalDatum from, IlvHorizontalDatum to, IlvCoordinate c) {
                // The steps must run in this order: the array is in the source datum's frame until
                // toWGS84, in WGS 84 until fromWGS84, and only then in the target's frame. The
                // coordinate, height included, is overwritten only in the last step.
                double[] xyz = toGeocentric(from.getEllipsoid(), c);
                from.toWGS84(xyz);
                to.fromWGS84(xyz);
                toGeodetic(to.getEllipsoid(), xyz, c);
            }
        };

        /**
         * Returns the converter from datum <code>d1</code> to datum <code>d2</code>.
         */
        public Converter getConverter(IlvHorizontalDatum d1, IlvHorizontalDatum d2) {
            // Both datums are ignored, so even two equivalent datums go through the full
            // geocentric round trip.
            return geocentric;
        }
    }

    static double[] toGeocentric(IlvEllipsoid e, IlvCoordinate c) {
        double a = e.getA(), es = e.getES();
        double sin = Math.sin(c.y), cos = Math.cos(c.y);
        // n is the radius of curvature in the prime vertical. Example: on a sphere (ES = 0) n = a,
        // so longitude 0, latitude 0 and height 0 give {a, 0, 0}.
        double n = a / Math.sqrt(1 - es * sin * sin);
        // Z uses n(1 - ES) because the ellipsoid is flattened along its axis; X and Y use the full
        // n.
        return new double[] { (n + c.z) * cos * Math.cos(c.x), (n + c.z) * cos * Math.sin(c.x),
                              (n * (1 - es) + c.z) * sin };
    }

    static void toGeodetic(IlvEllipsoid e, double[] xyz, IlvCoordinate c) {
        double a = e.getA(), es = e.getES();
        double p = Math.hypot(xyz[0], xyz[1]);
        // Dividing p by 1 - ES gives a first latitude close to the geodetic one, which the loop
        // then refines.
        double phi = Math.atan2(xyz[2], p * (1 - es));
        double n;
        // Fixed-point iteration on the latitude: at most 10 rounds, stopping when a round changes
        // it by less than 1e-14.
        for (int i = 0; i < 10; i++) {
            double sin = Math.sin(phi);
            n = a / Math.sqrt(1 - es * sin * sin);
            double next = Math.atan2(xyz[2] + es * n * sin, p);
            boolean done = Math.abs(next - phi) < 1e-14;
            phi = next;
            if (done)
                break;
        }
        double sin = Math.sin(phi), cos = Math.cos(phi);
        // n is recomputed because its last loop value belongs to the latitude before the final
        // update, and Java's definite-assignment rules do not count the loop as assigning it.
        n = a / Math.sqrt(1 - es * sin * sin);
        // Above 60 degrees, where the cosine falls below 0.5, the height comes from Z and the sine
        // instead, which avoids dividing by a cosine near 0 at the poles.
        double h = (Math.abs(cos) > 0.5) ? p / cos - n : xyz[2] / sin - n * (1 - es);
        c.x = Math.atan2(xyz[1], xyz[0]);
        c.y = phi;
        c.z = h;
    }
}
