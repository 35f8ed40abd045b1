package ilog.views.maps.datasource.ibm.internal;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.ibm.IlvDBFeatureIterator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class loads and stores data from the spatial catalog/views of the
 * database. The getGeometryColumn method can be used to get options for
 * representing spatial data. This is an abstract implementation, which calls
 * loadCatalog to populate the database meta data that makes up the spatial
 * catalog. There should be DBMS implementations of this class to provide DBMS
 * specific processing.
 */
public abstract class DBAbstractSpatialCatalog {
    private static final String SEPARATOR = ":";

    /**
     * This stays null until loadCatalog assigns it, and every lookup below dereferences it, so
     * loadCatalog must run first. Entries must be keyed with geomKey so getGeometryColumn can find
     * them.
     */
    protected Map<String, DBGeometryColumn> geometryColumns;

    /**
     * Keyed by coordinate system id, as filled by loadCatalog.
     */
    protected Map<Integer, DBAbstractCoordinateSystem> coordinateSystems = new HashMap<Integer, DBAbstractCoordinateSystem>();

    protected String dbURL;

    protected String aTableSchema;

    /**
     * Creates an empty spatial catalog for data loading and identifies it using
     * the db URL and schema. Use the load function to populate this object with
     * data from the database.
     * 
     * @param dbURL
     *            The database URL that this schema is being loaded from.
     * @param tableSchema
     *            The table schema of this catalog.
     */
    protected DBAbstractSpatialCatalog(String dbURL, String tableSchema) {
        this.dbURL = dbURL;
        this.aTableSchema = tableSchema;
    }

    /**
     * This is the principal function for populating the spatial catalog. It
     * must populate a map of IDs to CoordinateSystem objects and a collection of
     * GeometryColumn objects. The map maps unique IDs of the coordinate systems
     * to coordinate system objects.
     * 
     * @param dbc
     *            The database connection for the catalog to be loaded from.
     * @param tableSchema
     *            A specific schema to limit processing of spatial data to (null
     *            for all schemas). Support for this parameter is optional. This
     *            parameter can be ignored by override code (though it is set in
     *            the spatial catalog by the constructor so it is available
     *            elsewhere under the aTableSchema name).
     * @throws SQLException
     */
    protected abstract void loadCatalog(Connection dbc, String tableSchema)
            throws SQLException;

    /**
     * Calls the loadCatalog method without a schema parameter
     * 
     * @param dbc
     *            the database connection for the catalog to be loaded from.
     * @throws SQLException
     */
    protected void loadCatalog(Connection dbc) throws SQLException {
        // Null asks for all schemas; the schema given to the constructor is not passed on here.
        loadCatalog(dbc, null);
    }

    /**
     * Returns a key for a geometry column using the db URL, tableSchema,
     * tableName and columnName.
     * 
     * @param geom
     *            The GeometryColumn to generate the key for.
     * @return The generated key.
     */
    protected String geomKey(DBGeometryColumn geom) {
        // Must produce exactly the string buildKey builds, so stored columns and later lookups
        // agree.
        return buildKey(geom.getTableSchema(), geom.getTableName(), geom
                .getColumnName());
    }

    /**
     * Builds a key from schema table and column.
     * 
     * @param schema
     * @param tbl
     * @param col
     * @return
     */
    String buildKey(String schema, String tbl, String col) {
        // E.g. URL "U", schema SCHEMA1, table ESRI_STATES and column SHAPE give
        // "U:SCHEMA1.ESRI_STATES.SHAPE". A null schema appears as the text null, and matching is
        // exact and case-sensitive.
        return dbURL + SEPARATOR + schema + "." + tbl + "." + col;
    }

    /**
     * Returns an array containing the names of the tables in this catalog.
     * 
     * @return an array containing the names of the tables in this catalog.
     */
    String[] getTableNames() {
        // The set removes duplicates, so a table with several geometry columns, or the same table
        // name in several schemas, appears once. Array order is unspecified.
        Set<String> names = new HashSet<String>();
        Iterator<DBGeometryColumn> gcIter = geometryColumns.values().iterator();
        while (gcIter.hasNext()) {
            names.add(gcIter.next().getTableName());
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Returns the geometry type for a geometry column matching the given table
     * name and column name.
     * 
     * @param tableSchema
     *            The table schema containing the geometry column
     * @param tableName
     *            The table containing the geometry column.
     * @param geometryColumnName
     *            The name of the geometry column.
     * @return the geometry type for a geometry column matching the given table
     *         name and column name.
     * @throws IOException
     *             If there is no geometry column matching the given parameters.
     */
    String getGeometryTypeName(String tableSchema, String tableName,
            String geometryColumnName) throws IOException {
        return getGeometryColumn(tableSchema, tableName, geometryColumnName)
                .getTypeName();
    }

    /**
     * Returns the spatial reference id for a geometry column matching the given
     * table name and column name.
     * 
     * @param tableSchema
     *            The schema containing the table.
     * @param tableName
     *            The table containing the geometry column.
     * @param geometryColumnName
     *            The name of the geometry column.
     * @return The spatial reference id for a geometry column matching the given
     *         table name and column name.
     * @throws IOException
     *             If there is no geometry column matching the given parameters.
     */
    int getGeometrySrsId(String tableSchema, String tableName,
            String geometryColumnName) throws IOException {
        // The Integer SRS id is unboxed here, so a column whose id is null throws
        // NullPointerException.
        return getGeometryColumn(tableSchema, tableName, geometryColumnName)
                .getSrsId();

    }

    /**
     * Returns a DBGeometryColumn object describing the specified column if the
     * column exists, otherwise a IOException is thrown.
     * 
     * @param schema
     *            The schema containing the table.
     * @param tbl
     *            The table containing the geometry column.
     * @param col
     *            The name of the geometry column.
     * @return A DBGeometryColumn object describing the specified column if the
     *         column exists.
     * @throws IOException
     *             If there is no geometry column with the given schema, table
     *             name and column name.
     */
    public DBGeometryColumn getGeometryColumn(String schema, String tbl,
            String col) throws IOException {
        // An absent key raises IOException and never returns null. The message receives the full
        // key as its {0} argument.
        String key = buildKey(schema, tbl, col);
        DBGeometryColumn geom = geometryColumns.get(key);
        if (geom == null) {
            String msg = IlvMapUtil
                    .getString(IlvDBFeatureIterator.class,
                            "SpatialCatalog.noGeometry");
            msg = MessageFormat.format(msg, new Object[] { key });
            throw new IOException(msg);
        }
        return geom;
    }

    /**
     * Returns the geometry columns.
     * 
     * @return the geometry columns.
     */
    public Collection<DBGeometryColumn> getGeometryColumns() {
        // This is a live view of the map's values, so removing through it removes entries from the
        // catalog.
        return geometryColumns.values();
    }

    /**
     * Returns a short human readable description of the spatial catalog.
     */
    @Override
    public String toString() {
        return dbURL + SEPARATOR + aTableSchema;
    }
}
