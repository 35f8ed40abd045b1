/*
 * Maps GeoTIFF coordinate transformation codes to WKT projection names through a fixed table
 * indexed by the code itself. Several codes share one name where the variants differ only in their
 * parameters. A code with no entry gives null, which callers must treat as a projection with no
 * name.
 */
package ilog.views.maps.format.geotiff;

/**
 * The WKT projection names of the GeoTIFF coordinate transformation codes (ProjCoordTransGeoKey).
 */
class GeotiffProjectionCodeDictionnary
{
    /**
     * The index is the code. Slot 0 is unused because codes start at 1, and a null slot marks a
     * code without a WKT name.
     */
    private static final String[] NAMES = {
        null,
        "Transverse_Mercator",          // 1 CT_TransverseMercator
        "Transverse_Mercator",          // 2 CT_TransvMercator_Modified_Alaska
        "Oblique_Mercator",             // 3 CT_ObliqueMercator
        "Oblique_Mercator",             // 4 CT_ObliqueMercator_Laborde
        "Oblique_Mercator",             // 5 CT_ObliqueMercator_Rosenmund
        "Oblique_Mercator",             // 6 CT_ObliqueMercator_Spherical
        "Mercator",                     // 7 CT_Mercator
        "Lambert_Conformal_Conic_2SP",  // 8 CT_LambertConfConic_2SP
        "Lambert_Conformal_Conic_1SP",  // 9 CT_LambertConfConic_Helmert
        "Lambert_Azimuthal_Equal_Area", // 10 CT_LambertAzimEqualArea
        "Albers_Conic_Equal_Area",      // 11 CT_AlbersEqualArea
        "Azimuthal_Equidistant",        // 12 CT_AzimuthalEquidistant
        null,                           // 13 CT_EquidistantConic
        "Stereographic",                // 14 CT_Stereographic
        "Polar_Stereographic",          // 15 CT_PolarStereographic
        "Stereographic",                // 16 CT_ObliqueStereographic
        "Equirectangular",              // 17 CT_Equirectangular
        "Cassini_Soldner",              // 18 CT_CassiniSoldner
        "Gnomonic",                     // 19 CT_Gnomonic
        "Miller_Cylindrical",           // 20 CT_MillerCylindrical
        "Orthographic",                 // 21 CT_Orthographic
        "Polyconic",                    // 22 CT_Polyconic
        "Robinson",                     // 23 CT_Robinson
        "Sinusoidal",                   // 24 CT_Sinusoidal
    };

    /**
     * The constructor is private, so the class is used only through its static lookup.
     */
    private GeotiffProjectionCodeDictionnary() {
    }

    /**
     * Returns the WKT name of the projection of a coordinate transformation code, or
     * <code>null</code> when the code is unknown.
     */
    static String getProjectionLiteral(int code) {
        // Zero, negative codes and codes past the table give null instead of an index error. For
        // example, code 7 gives "Mercator", while codes 13 and 25 give null.
        return code > 0 && code < NAMES.length ? NAMES[code] : null;
    }
}
