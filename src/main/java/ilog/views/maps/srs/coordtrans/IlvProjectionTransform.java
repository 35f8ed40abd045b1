/*
 * Adapts a projection to the transform contract by running its forward or inverse method on the
 * copied coordinate. The inverse transform reuses the same projection object with the direction
 * flipped, so a change to that projection affects both directions.
 */
package ilog.views.maps.srs.coordtrans;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionException;

/**
 * The forward or inverse projection: longitude and latitude in radians to x, y in the
 * projection unit, or back. The third coordinate is kept.
 */
final class IlvProjectionTransform extends IlvMathTransform {

    private final IlvProjection projection;
    private final boolean inverse;

    IlvProjectionTransform(IlvProjection projection, boolean inverse) {
        this.projection = projection;
        this.inverse = inverse;
    }

    @Override
    public IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst)
        throws IlvCoordinateTransformationException {
        dst = init(src, dst);
        try {
            if (inverse)
                projection.inverse(dst);
            else
                projection.forward(dst);
        } catch (IlvProjectionException e) {
            // Only the message is carried over, so callers see a single exception type from every
            // step.
            throw new IlvCoordinateTransformationException(e.getMessage());
        }
        return dst;
    }

    @Override
    public IlvMathTransform getInverse() {
        return new IlvProjectionTransform(projection, !inverse);
    }
}
