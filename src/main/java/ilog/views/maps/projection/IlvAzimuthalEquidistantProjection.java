/*
 * Implements the spherical azimuthal equidistant projection about the central parallel. A point's
 * angular distance c from the center becomes its radius on the plane. The forward scales the
 * direction terms by c / sin(c). The inverse reads c back as the radius and solves for latitude
 * and longitude.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.util.Properties;

/**
 * This class represents the Azimuthal Equidistant projection (sphere only),
 * centered on the central meridian and the central parallel. Distances and
 * directions from the center are true. See Snyder, "Map Projections: A
 * Working Manual", p. 191.
 */
public class IlvAzimuthalEquidistantProjection extends IlvProjection {

    /**
     * Creates an Azimuthal Equidistant projection centered on (0, 0).
     */
    public IlvAzimuthalEquidistantProjection() {
        super(false, true, NONE);
    }

    IlvAzimuthalEquidistantProjection(Properties p) throws IlvBadProjectionParameter {
        super(false, true, NONE, p);
    }

    /**
     * Reads an Azimuthal Equidistant projection from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvAzimuthalEquidistantProjection(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }

    /**
     * Copy constructor.
     * @param source The projection to copy.
     */
    public IlvAzimuthalEquidistantProjection(IlvAzimuthalEquidistantProjection source) {
        super(source);
    }

    public IlvProjection copy() {
        return new IlvAzimuthalEquidistantProjection(this);
    }

    /**
     * Snyder 25-2, 22-5: the point is at distance c from the center and x, y are
     * scaled by c / sin(c). The antipode of the center has no single image.
     */
    protected void sForward(IlvCoordinate coord) throws IlvToleranceConditionException {
        double phi1 = getCentralParallel();
        double sinPhi1 = Math.sin(phi1), cosPhi1 = Math.cos(phi1);
        double sinPhi = Math.sin(coord.y), cosPhi = Math.cos(coord.y);
        double cosLam = Math.cos(coord.x);
        double cosC = sinPhi1 * sinPhi + cosPhi1 * cosPhi * cosLam;
        double k;
        // cosC reaches 1 at the center, or within rounding of it, where c / sin(c) tends to 1;
        // this branch also avoids 0 / 0. Example: the point (0, phi1) gives cosC = 1 and k = 1,
        // and maps to (0, 0).
        if (cosC >= 1.0) {
            k = 1.0;
        } else {
            // At the antipode sin(c) is 0 and every direction fits, so that case raises the
            // tolerance exception.
            if (cosC + 1.0 < 1e-12)
                throw new IlvToleranceConditionException("antipode of the center");
            double c = Math.acos(cosC);
            k = c / Math.sin(c);
        }
        double x = k * cosPhi * Math.sin(coord.x);
        coord.y = k * (cosPhi1 * sinPhi - sinPhi1 * cosPhi * cosLam);
        coord.x = x;
    }

    /**
     * Snyder 20-14, 20-15 with c = rho (25-15).
     */
    protected void sInverse(IlvCoordinate coord) throws IlvToleranceConditionException {
        double phi1 = getCentralParallel();
        double c = IlvProjectionUtil.hypot(coord.x, coord.y);
        // The image is a disk of radius pi; a point outside it by more than rounding has no
        // inverse.
        if (c > Math.PI + 1e-9)
            throw new IlvToleranceConditionException();
        // At the center the direction is undefined, so the center itself is returned.
        if (c < 1e-12) {
            coord.x = 0;
            coord.y = phi1;
            return;
        }
        double sinC = Math.sin(c), cosC = Math.cos(c);
        double sinPhi1 = Math.sin(phi1), cosPhi1 = Math.cos(phi1);
        // The latitude is kept in a local because the longitude formula below still needs the
        // input y.
        double phi = IlvProjectionUtil.asinClamped(cosC * sinPhi1 + coord.y * sinC * cosPhi1 / c);
        coord.x = Math.atan2(coord.x * sinC, c * cosPhi1 * cosC - coord.y * sinPhi1 * sinC);
        coord.y = phi;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("+proj=aeqd");
        addDescription(buffer);
        return buffer.toString();
    }
}
