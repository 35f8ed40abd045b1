/*
 * Applies a fixed scale and offset to longitude, a scale to latitude and a scale to height, all in
 * place. IlvCoordinateTransformation uses it to bring geographic coordinates to radians counted
 * from Greenwich.
 */
package ilog.views.maps.srs.coordtrans;

import ilog.views.maps.IlvCoordinate;

/**
 * The change of angular unit, prime meridian and height unit of geographic coordinates:
 * x' = x * angleScale + meridianOffset, y' = y * angleScale, z' = z * heightScale.
 */
final class IlvUnitMeridianTransform extends IlvMathTransform {

    private final double angleScale;
    private final double meridianOffset;
    private final double heightScale;

    IlvUnitMeridianTransform(double angleScale, double meridianOffset, double heightScale) {
        this.angleScale = angleScale;
        this.meridianOffset = meridianOffset;
        this.heightScale = heightScale;
    }

    @Override
    public IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst) {
        dst = init(src, dst);
        dst.x = dst.x * angleScale + meridianOffset;
        dst.y *= angleScale;
        dst.z *= heightScale;
        return dst;
    }

    @Override
    public IlvMathTransform getInverse() {
        // Solving x' = x·k + m gives x = x'·(1/k) − m/k; with k = π/180 and m = π/2, an input of
        // x' = π/2 returns x = 0.
        return new IlvUnitMeridianTransform(1 / angleScale, -meridianOffset / angleScale, 1 / heightScale);
    }
}
