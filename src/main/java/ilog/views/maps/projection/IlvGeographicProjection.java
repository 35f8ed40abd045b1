/*
 * Passes longitude and latitude through unchanged, so a geographic coordinate system can be used
 * where a projection is expected. All four transform hooks are empty for both sphere and
 * ellipsoid, which leaves the coordinate as the base class supplies it. The only added behaviour
 * is in setDatum, which also adopts the datum's ellipsoid so that the two stay consistent.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * The geographic "projection": longitude and latitude are passed through
 * unchanged (x = longitude from the central meridian, y = latitude, in
 * radians before the scaling of {@link IlvProjection#forward(IlvCoordinate)}).
 * It is used to give a geographic coordinate system a projection.
 */
public class IlvGeographicProjection extends IlvProjection {

    /**
     * Creates a geographic projection.
     */
    public IlvGeographicProjection() {
        super(true, true, NONE);
    }

    IlvGeographicProjection(Properties p) throws IlvBadProjectionParameter {
        super(true, true, NONE, p);
    }

    /**
     * Reads a geographic projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvGeographicProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Copy constructor.
     * @param source The projection to copy.
     */
    public IlvGeographicProjection(IlvGeographicProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvGeographicProjection(this);
    }

    /**
     * Also takes the ellipsoid of the datum, so that the linear unit equivalent to
     * the angular unit of a geographic coordinate system (which is built on the
     * datum's ellipsoid) gives back angles in that unit.
     * @param datum The datum, or <code>null</code>.
     */
    public void setDatum(IlvHorizontalDatum datum) {
        // The base datum is set first, and then the ellipsoid is replaced by the datum's own. A
        // null datum leaves the current ellipsoid in place.
        super.setDatum(datum);
        if (datum != null)
            setEllipsoid(datum.getEllipsoid());
    }

    /**
     * Identity: the coordinate already holds the longitude difference and the latitude.
     */
    protected void sForward(IlvCoordinate coord) {
    }

    /**
     * Empty for the same reason as sForward: the ellipsoid changes nothing in an identity mapping.
     */
    protected void eForward(IlvCoordinate coord) {
    }

    protected void sInverse(IlvCoordinate coord) {
    }

    protected void eInverse(IlvCoordinate coord) {
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=latlong");
        addDescription(buffer);
        return buffer.toString();
    }
}
