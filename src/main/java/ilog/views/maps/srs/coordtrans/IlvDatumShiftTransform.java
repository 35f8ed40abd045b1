/*
 * Shifts geodetic coordinates in place from one horizontal datum to another by handing them to the
 * converter that the datum factory supplies for that pair. The inverse swaps the pair.
 */
package ilog.views.maps.srs.coordtrans;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvHorizontalDatum;

/**
 * The change of datum of geodetic coordinates: longitude and latitude in radians from
 * Greenwich and ellipsoidal height in meters, through the datum converter.
 */
final class IlvDatumShiftTransform extends IlvMathTransform {

    private final IlvHorizontalDatum from;
    private final IlvHorizontalDatum to;

    IlvDatumShiftTransform(IlvHorizontalDatum from, IlvHorizontalDatum to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst) {
        dst = init(src, dst);
        // The converter is fetched on every call and converts dst, the copy made by init, in
        // place.
        IlvHorizontalDatum.GetConverterFactory().getConverter(from, to).convert(from, to, dst);
        return dst;
    }

    @Override
    public IlvMathTransform getInverse() {
        return new IlvDatumShiftTransform(to, from);
    }
}
