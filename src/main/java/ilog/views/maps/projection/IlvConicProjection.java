/*
 * Holds the two standard parallels shared by the conic projections and keeps them valid. Every
 * setter and the description-based constructor pass through check, which rejects a latitude beyond
 * a pole and a pair that sums to zero. Subclasses derive their constants from secantLatitudes and
 * override setSecantLatitudes to recompute them. The single-latitude setters go through that
 * method so the recompute always runs. The parallels are written, read and described alongside the
 * base projection fields.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Properties;

/**
 * The base class of the conic projections, defined by two secant latitudes
 * (standard parallels): x is the first one, y the second one, in radians.
 * The description keys are <code>+lat_1</code> and <code>+lat_2</code>.
 */
public abstract class IlvConicProjection extends IlvProjection {
    /**
     * The secant latitudes (in radians).
     */
    protected IlvCoordinate secantLatitudes = new IlvCoordinate();

    /**
     * Creates a conic projection; see {@link IlvProjection#IlvProjection(boolean, boolean, int)}.
     */
    protected IlvConicProjection(boolean ellipsoidEnabled, boolean inverseEnabled, int property) {
        super(ellipsoidEnabled, inverseEnabled, property);
    }

    /**
     * Creates a copy of a conic projection.
     */
    protected IlvConicProjection(IlvConicProjection source) {
        super(source);
        // A fresh coordinate, so the copy and its source never share parallels.
        secantLatitudes = new IlvCoordinate(source.secantLatitudes);
    }

    /**
     * Reads a conic projection from an <code>IlvInputStream</code>.
     */
    protected IlvConicProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        // Read after the base fields, in the order write stores them.
        secantLatitudes.x = stream.readDouble("secantLatitude1");
        secantLatitudes.y = stream.readDouble("secantLatitude2");
    }

    IlvConicProjection(boolean ellipsoidEnabled, boolean inverseEnabled, int property,
                       Properties p) throws IlvBadProjectionParameter {
        super(ellipsoidEnabled, inverseEnabled, property, p);
        String lat1 = p.getProperty("+lat_1");
        String lat2 = p.getProperty("+lat_2");
        if (lat1 != null)
            secantLatitudes.x = IlvProjectionUtil.DMSToRadian(lat1);
        // Without +lat_2 both parallels equal the first, which gives a single standard parallel.
        secantLatitudes.y = (lat2 != null) ? IlvProjectionUtil.DMSToRadian(lat2) : secantLatitudes.x;
        check(secantLatitudes);
    }

    private static void check(IlvCoordinate lats) throws IlvBadProjectionParameter {
        // The sum test also rejects both parallels on the equator, since 0 + 0 is 0.
        if (Math.abs(lats.x) > HALF_PI || Math.abs(lats.y) > HALF_PI
            || Math.abs(lats.x + lats.y) < 1e-10)
            throw new IlvBadProjectionParameter("bad secant latitudes");
    }

    /**
     * Sets the secant latitudes (in radians).
     * @exception IlvBadProjectionParameter If a latitude is beyond a pole, or if the
     * latitudes are opposite.
     */
    public void setSecantLatitudes(IlvCoordinate lats) throws IlvBadProjectionParameter {
        check(lats);
        // The fields are copied, so the caller's coordinate object is not kept.
        secantLatitudes.x = lats.x;
        secantLatitudes.y = lats.y;
    }

    /**
     * Sets the first secant latitude (in radians) through {@link #setSecantLatitudes}.
     */
    public void setSecantLatitude1(double lat) throws IlvBadProjectionParameter {
        setSecantLatitudes(new IlvCoordinate(lat, secantLatitudes.y));
    }

    /**
     * Sets the second secant latitude (in radians) through {@link #setSecantLatitudes}.
     */
    public void setSecantLatitude2(double lat) throws IlvBadProjectionParameter {
        setSecantLatitudes(new IlvCoordinate(secantLatitudes.x, lat));
    }

    /**
     * Returns a copy of the secant latitudes (in radians).
     */
    public IlvCoordinate getSecantLatitudes() {
        // Returns a copy, so callers cannot change the parallels without going through the check.
        return new IlvCoordinate(secantLatitudes);
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("secantLatitude1", secantLatitudes.x);
        stream.write("secantLatitude2", secantLatitudes.y);
    }

    /**
     * Adds the secant latitudes in decimal degrees, at full precision.
     */
    @Override
    protected void addDescription(StringBuffer strBuf) {
        // toPlainString avoids exponent notation: 45.0 degrees gives +lat_1=45.0D, and 0.00001
        // degrees gives 0.000010 instead of 1.0E-5.
        strBuf.append(" +lat_1=" + BigDecimal.valueOf(Math.toDegrees(secantLatitudes.x)).toPlainString() + "D");
        strBuf.append(" +lat_2=" + BigDecimal.valueOf(Math.toDegrees(secantLatitudes.y)).toPlainString() + "D");
        super.addDescription(strBuf);
    }
}
