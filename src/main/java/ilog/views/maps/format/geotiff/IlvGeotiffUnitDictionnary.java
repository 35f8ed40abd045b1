/*
 * Translates the EPSG unit codes found in GeoTIFF unit keys into angular and linear unit objects.
 * Unknown codes fall back to degree or meter instead of failing, so a caller cannot tell an
 * unsupported code from the default.
 */
package ilog.views.maps.format.geotiff;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvLinearUnit;

/**
 * The units of the GeoTIFF unit keys, by their EPSG codes.
 */
class IlvGeotiffUnitDictionnary
{
    private IlvGeotiffUnitDictionnary() {
    }

    /**
     * Returns the angular unit of an EPSG code (9101 radian, 9102 degree, 9103 arc-minute, 9104
     * arc-second, 9105 and 9106 grad); other codes give the degree.
     */
    static IlvAngularUnit getAngularUnit(int code) {
        switch (code) {
        case 9101: return IlvAngularUnit.RADIAN;
        // The factor is the size of one unit in radians, so 30 arc-minutes convert to 30 × π /
        // 10800 ≈ 0.00873 radian. A new object is created on each call.
        case 9103: return new IlvAngularUnit(Math.PI / 180 / 60, "'", "Arc-minute");
        case 9104: return new IlvAngularUnit(Math.PI / 180 / 3600, "\"", "Arc-second");
        case 9105:
        case 9106: return IlvAngularUnit.GRAD;
        default: return IlvAngularUnit.DEGREE;
        }
    }

    /**
     * Returns the linear unit of an EPSG code (9001 meter, 9002 foot, 9003 US survey foot, 9030
     * nautical mile, 9036 kilometer); other codes give the meter.
     */
    static IlvLinearUnit getLinearUnit(int code) {
        switch (code) {
        case 9002: return new IlvLinearUnit(0.3048, "ft", "Foot");
        // 1200/3937 ≈ 0.3048006 meter, slightly longer than the 0.3048 of code 9002.
        case 9003: return new IlvLinearUnit(1200.0 / 3937.0, "ftUS", "US survey foot");
        case 9030: return new IlvLinearUnit(1852, "nmi", "Nautical mile");
        case 9036: return IlvLinearUnit.KILOMETER;
        default: return IlvLinearUnit.METER;
        }
    }
}
