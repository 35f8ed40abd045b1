/*
 * Holds the SQL text, JDBC property keys and driver settings shared by the DB2 classes; several
 * queries are MessageFormat patterns filled by the feature iterator, coordinate system and spatial
 * catalog, while the two with ? take the schema name as a statement parameter.
 */
package ilog.views.maps.datasource.ibm.db2;

/**
 * Internal class for DB2 constants
 */
class DB2Constants {
    /**
     * Keys that IlvDB2ConnectionInfo.setProperties fills with the user, password and node number.
     */
    static final String connectNodeProperty = "CONNECTNODE";
    static final String passwordProperty = "password";
    static final String userProperty = "user";

    static final String asBinaryFunctionName = "db2gse.ST_AsBinary";

    // 0: geometry column name
    // 1: table name
    static final String boundsQuery = "SELECT MIN(db2gse.st_minx(\"{0}\")),"
            + "MIN(db2gse.st_miny(\"{0}\")),"
            + "MAX(db2gse.st_maxx(\"{0}\")),"
            + "MAX(db2gse.st_maxy(\"{0}\")) FROM {1}";

    // 0: geometry column name
    // 1: x min
    // 2: y min
    // 3: x max
    // 4: y max
    static final String regionPredicate = " WHERE "
            + "db2gse.envelopesIntersect(\"{0}\","
            + "{1,number,0.########},{2,number,0.########},"
            + "{3,number,0.########},{4,number,0.########},0) = 1";

    // 0: SRID
    static final String srsQuery = "SELECT "
            + "coordsys_name, organization, organization_coordsys_id,"
            + " definition FROM "
            + "db2gse.st_spatial_reference_systems WHERE srs_id = {0,number,#}";

    /**
     * loadCatalog uses this unfiltered query only when the schema name is null or empty.
     */
    static final String geometryColumnsQuery = "SELECT table_schema, table_name, column_name, "
            + "type_name, srs_id FROM db2gse.st_geometry_columns";

    // 1: schema name (statement parameter)
    static final String geometryColumnsBySchemaQuery = "SELECT table_schema, table_name, column_name, "
            + "type_name, srs_id FROM db2gse.st_geometry_columns WHERE table_schema = ? ";

    /**
     * Placeholders: 0 column, 1 schema, 2 table, each a delimited identifier whose embedded quotes
     * loadCatalog doubles.
     */
    static final String sridQuery = "SELECT DB2GSE.ST_SRID(\"{0}\") FROM "
            + "\"{1}\".\"{2}\" WHERE \"{0}\" IS NOT NULL FETCH FIRST ROW ONLY";

    // 1: schema name (statement parameter)
    static final String spatialTablesQuery = "SELECT distinct table_name FROM "
            + "db2gse.st_geometry_columns WHERE table_schema =  ?";

    /**
     * A column counts as geometry when its type name contains this text anywhere, so ST_POINT
     * matches.
     */
    static final String geometryPrefix = "ST_";

    /**
     * getUrlFull appends //host:port/database, or just the database when the port is "0".
     */
    static final String urlPrefix = "jdbc:db2:";
    static final String driverClassName = "com.ibm.db2.jcc.DB2Driver";

}
