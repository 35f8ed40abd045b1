package ilog.views.maps.datasource.ibm.informix;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.ibm.IlvDBFeatureIterator;
import ilog.views.maps.datasource.ibm.internal.DBAbstractCoordinateSystem;
import ilog.views.maps.datasource.ibm.internal.DBAbstractSpatialCatalog;
import ilog.views.maps.datasource.ibm.internal.DBConstants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/** Catalog that contains the geometry columns and coordinate systems. */
class InformixSpatialCatalog extends DBAbstractSpatialCatalog {
    /**
     * This static cache lives as long as the class and is shared by all connections. Entries are
     * only added, never removed.
     */
    private static Map<String, InformixSpatialCatalog> instances = new HashMap<String, InformixSpatialCatalog>();

    private InformixSpatialCatalog(String id, String user) {
        super(id, user);
    }

    /**
     * Returns an existing instance of a SpatialCatalog from this type of
     * connection, or creates one if necessary.
     * 
     * @param url
     *            SpatialCatalog's url.
     * @param user
     *            SpatialCatalog's user.
     * @param connection
     *            The database connection, that should already be opened.
     */
    public static InformixSpatialCatalog getInstance(String url, String user,
            Connection connection) throws SQLException {
        InformixSpatialCatalog instance = null;
        // The key is plain concatenation, so url "jdbc:ids:geo" with user "" gives the key
        // "jdbc:ids:geo".
        instance = instances.get(url + user);

        // With no cached entry and a null connection, the method returns null. A catalog is stored
        // only after loadCatalog succeeds, so a failed load is retried on the next call.
        if ((instance == null) && (connection != null)) {
            instance = new InformixSpatialCatalog(url, user);
            instance.loadCatalog(connection, user);
            instances.put(url + user, instance);
        }
        return instance;
    }

    /**
     * Advances the {@code ResultSet} to the next row and return true if it
     * succeeds, false otherwise.
     * 
     * @param resultSet
     *            the {@code ResultSet} to use.
     * @return true if the advance to the next row succeeds, false otherwise.
     */
    private static boolean nextRow(ResultSet resultSet) {
        // Any exception while advancing is treated as the end of the rows, so the catalog keeps
        // whatever was read before it.
        boolean result = false;
        try {
            result = resultSet.next();
        } catch (Exception e) {
            // A failure to advance ends the iteration.
        }
        return result;
    }

    @Override
    protected void loadCatalog(Connection dbConnection, String user)
            throws SQLException {
        // geometryColumns is replaced on each load, but coordinateSystems is not reset, so
        // coordinate systems already loaded are reused.
        geometryColumns = new HashMap<>();
        String geometryColumnsQuery = InformixConstants.GEOMETRY_COLUMNS_QUERY;
        Statement statement = dbConnection.createStatement();
        ResultSet resultSet = statement.executeQuery(geometryColumnsQuery);
        while (nextRow(resultSet)) {
            // Names are trimmed because fixed-width CHAR values come back blank-padded. A null
            // name throws NullPointerException here.
            String tableSchema = resultSet.getString(2).trim();
            String tableName = resultSet.getString(3).trim();
            String columnName = resultSet.getString(4).trim();

            // The code must lie in 0..11 to index GEOMETRY_TYPES.
            int typeIndex = resultSet.getInt(5);
            // Convert geometry type index to its actual name.
            String geometryType = InformixConstants.GEOMETRY_TYPES[typeIndex];
            Integer srsId = new Integer(resultSet.getInt(6));

            DBAbstractCoordinateSystem coordinateSystem = coordinateSystems
                    .get(srsId);
            // One coordinate system is loaded per distinct SRID. An SRID missing from
            // sde.spatial_references aborts the whole load with SQLException.
            if (coordinateSystem == null) {
                coordinateSystem = new InformixCoordinateSystem(dbConnection,
                        srsId);
                coordinateSystems.put(srsId, coordinateSystem);
            }

            InformixGeometryColumn geometryColumn = new InformixGeometryColumn(
                    tableSchema, tableName, columnName, geometryType, srsId,
                    coordinateSystem);

            String message = IlvMapUtil.getString(IlvDBFeatureIterator.class,
                    "SpatialCatalog.columnInfo");
            DBConstants.LOGGER.fine(MessageFormat.format(message, new Object[] {
                    geometryColumn, coordinateSystem }));
            // Two rows with the same geomKey overwrite each other, and the last one wins.
            geometryColumns.put(geomKey(geometryColumn), geometryColumn);
        }
        resultSet.close();
        statement.close();
    }

}
