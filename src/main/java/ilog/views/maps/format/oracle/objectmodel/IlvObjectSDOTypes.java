/*
 * Integer codes for geometry kinds shared inside the package: the Oracle Spatial type codes,
 * IGNORED for dimensions or elements to skip, and two georaster band variants that are not Oracle
 * codes.
 */
package ilog.views.maps.format.oracle.objectmodel;

/**
 * Constants that represent Oracle Spatial types, plus the three
 * (non Oracle) additional types IGNORED, GEORASTER_SINGLE_BAND
 * and GEORASTER_MULTIPLE_BAND.
 */
interface IlvObjectSDOTypes {
    /**
     * Constant stating that a dimension or an element
     * dimension or type should be ignored. This
     * is not any kind of Oracle code
     */
    public static final int IGNORED = 2000;

    /**
     * Codes for simple and multi geometries run one after another from POINT to MULTIPOLYGON.
     */
    public static final int POINT = 2001;
    public static final int LINESTRING = 2002;
    public static final int POLYGON = 2003;
    public static final int COLLECTION = 2004;
    public static final int MULTIPOINT = 2005;
    public static final int MULTILINESTRING = 2006;
    public static final int MULTIPOLYGON = 2007;
        
    public static final int GEORASTER_SINGLE_BAND = 20001;
    public static final int GEORASTER_MULTIPLE_BAND = 21001;

}
