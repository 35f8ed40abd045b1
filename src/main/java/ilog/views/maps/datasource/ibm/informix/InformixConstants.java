/*
 * Shared string constants for the Informix data source: JDBC property names and values, driver
 * class names with their URL prefixes, and MessageFormat patterns for the bounds, region and
 * spatial reference queries. The connection info reads the property and driver entries, while the
 * feature iterator, coordinate system and spatial catalog fill in the query patterns.
 */
package ilog.views.maps.datasource.ibm.informix;

class InformixConstants {
    static final String PASSWORD_PROP       = "password";

    static final String USER_PROP           = "user";

    static final String SERVER_PROP         = "INFORMIXSERVER";

    static final String DELIMIDENT_PROP     = "DELIMIDENT";

    static final String AUTOFREE_PROP       = "AUTOFREE";

    static final String OPTOFC_PROP         = "OPTOFC";

    /**
     * Sent as DELIMIDENT so that double-quoted names, as in the column quoting of the bounds and
     * region queries, are read as identifiers.
     */
    static String DELIMIDENT_VALUE = "y";

    static String AUTOFREE_VALUE = "1";

    static String OPTOFC_VALUE = "1";

    static final String AS_BINARY_FUNCTION = "ST_AsBinary";

    /**
     * Parameters of the query are:
     * <ol start="0">
     * <li>Geometry column name.
     * <li>Schema table name.
     * </ol>
     */
    static final String BOUNDS_QUERY = "SELECT  MIN(SE_Xmin(\"{0}\")),MIN(SE_Ymin(\"{0}\")),MAX(SE_Xmax(\"{0}\")),MAX(SE_Ymax(\"{0}\")) FROM {1}";

    /**
     * Parameters of the query are:
     * <ol start="0">
     * <li>Geometry column name.
     * <li>Min x.
     * <li>Min y.
     * <li>Max x.
     * <li>Max y.
     * <li>Srid.
     * </ol>
     */
    static final String REGION_PREDICATE = " WHERE ST_Intersects(\"{0}\",ST_Envelope(ST_LineFromText(''linestring ({1,number,0.########} {2,number,0.########},{3,number,0.########} {4,number,0.########})'',{5,number,#})))";

    /**
     * The # pattern prints the SRID without grouping, so 4326 gives "srid = 4326" rather than
     * "4,326".
     */
    static final String SPATIAL_REFERENCE_QUERY = "SELECT description, auth_name, auth_srid, srtext FROM sde.spatial_references WHERE srid =  {0,number,#}";

    static final String GEOMETRY_COLUMNS_QUERY = "SELECT f_table_catalog, f_table_schema, f_table_name, f_geometry_column, geometry_type, srid FROM sde.geometry_columns";

    /**
     * Indexed by the integer geometry_type column of the geometry columns query, so 0 gives
     * ST_GEOMETRY and 5 gives ST_POLYGON.
     */
    static final String[] GEOMETRY_TYPES = { "ST_GEOMETRY", "ST_POINT",
        "ST_CURVE", "ST_LINESTRING", "ST_SURFACE", "ST_POLYGON",
        "ST_GEOMCOLLECTION", "ST_MULTIPOINT", "ST_MULTICURVE",
        "ST_MULTILINESTRING", "ST_MULTISURFACE", "ST_MULTIPOLYGON"
    };

    static final String ST_PREFIX = "ST_";

    static final String URL_PREFIX = "jdbc:informix-sqli:";

    static final String INFORMIX_DRIVER = "com.informix.jdbc.IfxDriver";

    /**
     * Used together with IDS_URL_PREFIX when the Informix driver class cannot be loaded.
     */
    static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";

    static final String IDS_URL_PREFIX = "jdbc:ids:";

}
