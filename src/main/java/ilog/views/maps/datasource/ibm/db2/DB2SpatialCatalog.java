package ilog.views.maps.datasource.ibm.db2;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.ibm.IlvDBFeatureIterator;
import ilog.views.maps.datasource.ibm.internal.DBAbstractSpatialCatalog;
import ilog.views.maps.datasource.ibm.internal.DBConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * An object that holds information about the geometry columns in a DB2
 * database. There is one instance per connection URL and schema name.
 */
class DB2SpatialCatalog
        extends
        DBAbstractSpatialCatalog {

    private DB2SpatialCatalog(String connectionURL, String schemaName) {
        super(connectionURL, schemaName);
    }

    /**
     * Keys join the URL and the schema name with no separator. For example, "jdbc:db2:GIS" with ""
     * gives "jdbc:db2:GIS".
     */
    private static Map<String, DB2SpatialCatalog> instances = (Map<String, DB2SpatialCatalog>) new HashMap<String, DB2SpatialCatalog>();

    /**
     * Called by the connection info
     */
    public static DB2SpatialCatalog getInstance(String connectionURL,
            String schemaName, Connection c) throws SQLException {
        DB2SpatialCatalog catalog = instances.get(connectionURL + schemaName);
        // With no connection, an uncached catalog cannot be built, and null is returned.
        if ((catalog == null) && (c != null)) {
            catalog = new DB2SpatialCatalog(connectionURL, schemaName);
            // The catalog is loaded before it is cached, so a failed load throws and caches
            // nothing.
            catalog.loadCatalog(c, schemaName);
            instances.put(connectionURL + schemaName, catalog);
        }
        return catalog;
    }

    /**
     * Called to (re)load the catalog
     * @param connection
     * @param schemaName
     * @throws SQLException
     */
    protected void loadCatalog(Connection connection, String schemaName)
            throws SQLException {
        // Replaces earlier entries, so a reload drops columns no longer in the DB2 catalog.
        geometryColumns = new HashMap<>();
        String sql = DB2Constants.geometryColumnsQuery;
        Statement statement;
        ResultSet res;
        // A null or empty schema lists the geometry columns of every schema.
        if ((schemaName != null) && (schemaName.length() > 0)) {
            PreparedStatement schemaStatement = connection.prepareStatement(DB2Constants.geometryColumnsBySchemaQuery);
            schemaStatement.setString(1, schemaName);
            statement = schemaStatement;
            res = schemaStatement.executeQuery();
        } else {
            statement = connection.createStatement();
            res = statement.executeQuery(sql);
        }
        while (res.next()) {
            // Catalog values may be padded with blanks. Trimming keeps names exact for keys and
            // quoted identifiers.
            String tableSchemaName = res.getString(1).trim();
            String tableName = res.getString(2).trim();
            String columnName = res.getString(3).trim();
            String typeName = res.getString(4).trim();
            Integer srsId = new Integer(res.getInt(5));
            // The geometry column may have no registered SRID: in this case,
            // the SRID of the first non-null geometry of the table is used.
            Integer calculatedSrsId = new Integer(0);
            // Names are escaped because the query quotes them as delimited identifiers.
            sql = MessageFormat.format(DB2Constants.sridQuery,
                    new Object[] { escapeIdentifier(columnName),
                            escapeIdentifier(tableSchemaName),
                            escapeIdentifier(tableName) });
            // Create a new temporary statement: the original one will keep its
            // own result set and avoid a
            // SQLException "ResultSet is closed"
            Statement calcSridStatement = connection.createStatement();
            ResultSet calcSridResultSet = null;
            try {
                calcSridResultSet = calcSridStatement.executeQuery(sql);
                // The query fetches at most one row. When it returns no row, the calculated SRID
                // stays 0.
                while (calcSridResultSet.next()) {
                    calculatedSrsId = new Integer(calcSridResultSet.getInt(1));
                }
            } catch (SQLException sqle) {
                // Notify the application about the problem and ignore the table
                String msg = IlvMapUtil.getString(IlvDBFeatureIterator.class,
                        "SpatialCatalog.catalogException"); //$NON-NLS-1$
                DBConstants.LOGGER.warning(MessageFormat.format(msg,
                        new Object[] { sqle }));
                calcSridStatement.close();
                // When the SRID query fails, the column is left out of the catalog and loading
                // goes on with the next row.
                continue;
            }
            calcSridResultSet.close();
            calcSridStatement.close();

            // wasNull refers to the srs_id read by getInt(5), which returned 0 for a null value.
            if (res.wasNull()) {
                // No registered SRID: use the calculated SRID
                srsId = calculatedSrsId;
            }
            // Try to find the coordinate system
            DB2CoordinateSystem coordinateSystem = (DB2CoordinateSystem) coordinateSystems.get(srsId);
            // Columns with the same srsId share one coordinate system, which is loaded only the
            // first time that srsId is met.
            if (coordinateSystem == null) {
                coordinateSystem = new DB2CoordinateSystem(connection, srsId);
                coordinateSystems.put(srsId, coordinateSystem);
            }
            // Create new geometry column and attach coordinate system to it
            DB2GeometryColumn gc = new DB2GeometryColumn(tableSchemaName,
                    tableName, columnName, typeName, srsId, coordinateSystem);

            String msg = IlvMapUtil.getString(IlvDBFeatureIterator.class,
                    "SpatialCatalog.columnInfo"); //$NON-NLS-1$
            DBConstants.LOGGER.fine(MessageFormat.format(msg, new Object[] {
                    gc, coordinateSystem }));

            // A later column with the same key replaces the earlier one.
            geometryColumns.put(geomKey(gc), gc);
        }
        res.close();
        statement.close();
    }

    /**
     * Doubles the double quotes of a name used as a delimited identifier.
     */
    private static String escapeIdentifier(String name) {
        // For example, my"col becomes my""col.
        return name.replace("\"", "\"\"");
    }

}
