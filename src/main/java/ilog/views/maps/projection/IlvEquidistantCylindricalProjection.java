/*
 * Maps longitude and latitude linearly onto a grid on the sphere. x is the longitude scaled by the
 * cosine of the standard parallel, and y is the latitude measured from the central parallel.
 * sForward and sInverse apply and undo this in place on the same coordinate. latitudeOfTrueScale
 * comes from +lat_ts, a stream or a copy, and toString prints it only when it is not 0.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class represents the Equidistant Cylindrical (equirectangular, Plate
 * Carree) projection on the sphere: x = longitude * cos(latitude of true
 * scale), y = latitude - central parallel. See Snyder, "Map Projections: A
 * Working Manual", p. 90.
 */
public class IlvEquidistantCylindricalProjection extends IlvProjection {
    /**
     * The standard parallel (radians), where the scale is true along parallels.
     */
    private double latitudeOfTrueScale;

    /**
     * Creates an Equidistant Cylindrical projection whose standard parallel is
     * the equator (Plate Carree).
     */
    public IlvEquidistantCylindricalProjection() {
        super(false, true, NONE);
    }

    IlvEquidistantCylindricalProjection(Properties p) throws IlvBadProjectionParameter {
        super(false, true, NONE, p);
        String lat = p.getProperty("+lat_ts");
        if (lat != null)
            latitudeOfTrueScale = IlvProjectionUtil.DMSToRadian(lat);
    }

    /**
     * Reads an Equidistant Cylindrical projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvEquidistantCylindricalProjection(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);
        latitudeOfTrueScale = stream.readDouble("latitudeOfTrueScale");
    }

    /**
     * Copy constructor.
     * @param source The projection to copy.
     */
    public IlvEquidistantCylindricalProjection(IlvEquidistantCylindricalProjection source) {
        super(source);
        latitudeOfTrueScale = source.latitudeOfTrueScale;
    }

    public IlvProjection copy() {
        return new IlvEquidistantCylindricalProjection(this);
    }

    /**
     * Sets the standard parallel, where the scale is true.
     * @param lat The latitude of true scale (radians).
     */
    public void setLatitudeOfTrueScale(double lat) {
        latitudeOfTrueScale = lat;
    }

    /**
     * Returns the standard parallel, where the scale is true.
     * @return The latitude of true scale (radians).
     */
    public double getLatitudeOfTrueScale() {
        return latitudeOfTrueScale;
    }

    /**
     * Snyder 12-1, 12-2.
     */
    protected void sForward(IlvCoordinate coord) {
        // Example: a 60 degree standard parallel halves x, so a longitude of PI maps to PI/2; at
        // 0, x is unchanged.
        coord.x *= Math.cos(latitudeOfTrueScale);
        // Subtracting the central parallel puts that parallel at y = 0.
        coord.y -= getCentralParallel();
    }

    /**
     * Snyder 12-3, 12-4.
     */
    protected void sInverse(IlvCoordinate coord) throws IlvToleranceConditionException {
        coord.y += getCentralParallel();
        // The check is made on the restored latitude, after the central parallel is added back;
        // points more than 1e-9 beyond a pole are rejected.
        if (Math.abs(coord.y) > HALF_PI + 1e-9)
            throw new IlvToleranceConditionException();
        // Dividing by the same cosine undoes the forward scaling; the standard parallel never
        // enters the y formulas.
        coord.x /= Math.cos(latitudeOfTrueScale);
    }

    /**
     * Uses the same order as the stream constructor: base state first, then the field under its
     * key.
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("latitudeOfTrueScale", latitudeOfTrueScale);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=eqc");
        // Omitted at 0, the value the Properties constructor keeps when +lat_ts is missing.
        if (latitudeOfTrueScale != 0.0)
            buffer.append(" +lat_ts=" + IlvProjectionUtil.RadianToDMS(latitudeOfTrueScale, true));
        addDescription(buffer);
        return buffer.toString();
    }
}
