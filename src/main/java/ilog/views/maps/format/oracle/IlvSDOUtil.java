package ilog.views.maps.format.oracle;

import ilog.views.maps.internalutil.QueryHandler;
import ilog.views.util.data.IlvJDBCQueryUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * This class is composed of static functions that are specific to Oracle. It
 * includes functions to check whether the SDO package is installed, whether
 * an SDO layer contains the proper tables, how many geometries there are in
 * an SDO layer, and so on.
 * <p>
 * All the methods in this class may throw an SQLException if any problem
 * occurs during Oracle access.
 */

public class IlvSDOUtil {

    private static boolean tracesEnabled = false;

    private IlvSDOUtil() {
    }

    /**
     * Checks whether the SDO package is present in the Oracle database by
     * looking for SDO packages in SYS.ALL_OBJECTS.
     * 
     * @param con
     *            A JDBC connection to a database.
     * @return <code>true</code> if the SDO package is properly installed;
     *         <code>false</code> otherwise.
     * @exception SQLException
     *                If the check goes wrong for any reason.
     */
    public static final boolean CheckSdoExistence(Connection con)
        throws SQLException {
        // Any package whose name contains SDO counts. A count of one or more means installed, and
        // count(*) always yields one row, so next() is not checked.
        QueryHandler queryHandler = new QueryHandler(con);
        ResultSet res = queryHandler.executeQuery(
                "select count(*) from SYS.ALL_OBJECTS\n" +
                "\twhere (object_name like '%SDO%' and\n" +
                "\t\tobject_type = 'PACKAGE')\n");
        res.next();
        boolean isInstalled = (res.getInt(1) != 0) ? true : false;
        res.close();
        queryHandler.dispose();
        queryHandler = null;
        return isInstalled;
    }

    /**
     * Checks the existence of the _SDOLAYER, _SDODIM and _SDOGEOM tables of
     * a layer for the given owner.
     * 
     * @param con
     *            A JDBC connection to a database.
     * @param layerOwner
     *            The name of the owner of the SDO layer.
     * @param layerTable
     *            The SDO layer table name.
     * @return <code>true</code> if the tables exist; <code>false</code>
     *         otherwise.
     * @exception SQLException
     *                If an error occurs while determining the existence of the
     *                tables.
     */
    public static final boolean CheckLayerExistence(Connection con,
                                                    String layerOwner,
                                                    String layerTable) throws
                                                  SQLException {
        QueryHandler queryHandler = new QueryHandler(con);
        ResultSet res;
        boolean exists = true;
        // Both names are concatenated into the query text, so they are validated first.
        IlvJDBCQueryUtil.validateIdentifier(layerOwner);
        IlvJDBCQueryUtil.validateTableName(layerTable);
        // check the _SDOLAYER table
        res = queryHandler.executeQuery("select count(*) from SYS.ALL_OBJECTS\n" +
                                        "\twhere (object_name = '" +
                                        layerTable +
                                        "_SDOLAYER' and\n" +
                                        "\t\tobject_type = 'TABLE' and\n" +
                                        "\t\t" +
                                        "owner = '" +
                                        layerOwner.toUpperCase(Locale.US) +
                                        "')\n");
        res.next();
        if (res.getInt(1) == 0) exists = false;
        // check the _SDODIM table
        if (exists) {
            res = queryHandler.executeQuery("select count(*) from SYS.ALL_OBJECTS\n" +
                                            "\twhere (object_name = '" +
                                            layerTable +
                                            "_SDODIM' and\n" +
                                            "\t\tobject_type = 'TABLE' and\n" +
                                            "\t\t" +
                                            "owner = '" +
                                            layerOwner.toUpperCase(Locale.US) +
                                            "')\n");
            res.next();
            if (res.getInt(1) == 0) exists = false;

        }
        // check the _SDOGEOM table
        if (exists) {
            res = queryHandler.executeQuery("select count(*) from SYS.ALL_OBJECTS\n" +
                                            "\twhere (object_name = '" +
                                            layerTable +
                                            "_SDOGEOM' and\n" +
                                            "\t\tobject_type = 'TABLE' and\n" +
                                            "\t\t" +
                                            "owner = '" +
                                            layerOwner.toUpperCase(Locale.US) +
                                            "')\n");
            res.next();
            if (res.getInt(1) == 0) exists = false;

        }
        res.close();
        queryHandler.dispose();
        queryHandler = null;
        res = null;
        return exists;
    }

    /**
     * Retrieves all of the layers existing in spatial format in a given Oracle
     * database.
     * 
     * @param con
     *            A JDBC connection to a database.
     * @param layerOwner
     *            The name of the owner of the SDO layers.
     * @return All the layers in spatial format existing in a given database.
     * @exception SQLException
     *                If an error occurs while reading the database.
     */
    public static final String[] GetAllLayers(Connection con,
                                              String layerOwner) throws
                                                                 SQLException {
        IlvJDBCQueryUtil.validateIdentifier(layerOwner);
        QueryHandler queryHandler = new QueryHandler(con);
        // In LIKE, '_' matches any single character, so this pattern matches any name containing
        // SDOGEOM after at least one character. The count sizes the result array for the second
        // query.
        ResultSet res = queryHandler.executeQuery("select count(*) from SYS.ALL_OBJECTS\n" +
                                                  "\twhere (object_name like '%_SDOGEOM%' and\n" +
                                                  "\t\tobject_type = 'TABLE' and\n" +
                                                  "\t\t" +
                                                  "owner = '" +
                                                  layerOwner.toUpperCase(Locale.US) +
                                                  "')\n");
        res.next();
        int nbGeoms = res.getInt(1);
        res = queryHandler.executeQuery("select object_name from SYS.ALL_OBJECTS\n" +
                                        "\twhere (object_name like '%_SDOGEOM%' and\n" +
                                        "\t\tobject_type = 'TABLE' and\n" +
                                        "\t\t" +
                                        "owner = '" +
                                        layerOwner.toUpperCase(Locale.US) +
                                        "')\n");
        res.next();
        String[] layerNames = new String[nbGeoms];
        for (int i = 0; i < nbGeoms; i++) {
            String layerName = res.getString(1);
            layerName.toUpperCase(Locale.US);
            // Example: "ROADS_SDOGEOM" gives "ROADS".
            layerName = layerName.substring(0, layerName.indexOf("_SDOGEOM"));
            boolean alreadyInList = false;
            // A duplicate name leaves its slot null, so the array keeps nbGeoms entries and may
            // contain nulls. With no matching tables it is empty.
            for (int j = 0; j < layerNames.length; j++) {
                alreadyInList = (layerName.equals(layerNames[j]) ||
                                 alreadyInList) ? true : false;
            }
            if (!alreadyInList) layerNames[i] = new String(layerName);
            res.next();
        }
        res.close();
        queryHandler.dispose();
        queryHandler = null;
        res = null;
        return layerNames;
    }

    /**
     * Permanently deletes the tables of a layer from the Oracle database.
     * <p>
     * This method drops the _SDOLAYER, _SDOGEOM, _SDODIM and _SDOINDEX tables
     * and the _INDEX index of the layer. Tables or index that do not exist
     * are ignored.
     * 
     * @param con
     *            A JDBC connection to a database.
     * @param layerName
     *            the name of the layer to remove (that is, all of its tables
     *            will be permanently removed from the database).
     * @param owner
     *            The name of the owner of the layer.
     * @exception SQLException
     *                If an error occurs while interacting with the database to
     *                drop the specified tables.
     */
    public static final void Drop(Connection con, String layerName,
                                  String owner) throws SQLException {
        // The drops run in order: layer table, index, geometry table, dimension table, index
        // table. The names are validated before the first statement executes.
        QueryHandler queryHandler = new QueryHandler(con);
        String query = "drop table " +
                       (owner +
                        "." +
                        layerName +
                        "_SDOLAYER")
                       + "\n";
        ResultSet res = null;
        IlvJDBCQueryUtil.validateIdentifier(owner);
        IlvJDBCQueryUtil.validateTableName(layerName);
        try {
            res = queryHandler.executeQuery(query);
            res.close();
        } catch (SQLException ex) {
            // Only this error prefix is tolerated for a table, matching the contract that missing
            // tables are ignored. Any other error stops the remaining drops, and earlier drops
            // have already run.
            if (!ex.getMessage().startsWith("ORA-00942")) {
                throw ex;
            }
        }
        query = "drop index " +
                (owner +
                 "." +
                 layerName +
                 "_INDEX")
                + "\n";
        try {
            res = queryHandler.executeQuery(query);
            res.close();
        } catch (SQLException ex) {
            // For the index, ORA-01418 is the tolerated prefix.
            if (!ex.getMessage().startsWith("ORA-01418")) {
                queryHandler.dispose();
                if (res != null) res.close();
                throw ex;
            }
        }
        query = "drop table " +
                (owner +
                 "." +
                 layerName +
                 "_SDOGEOM")
                + "\n";
        try {
            res = queryHandler.executeQuery(query);
            res.close();
        } catch (SQLException ex) {
            if (!ex.getMessage().startsWith("ORA-00942")) {
                queryHandler.dispose();
                if (res != null) res.close();
                throw ex;
            }
        }
        query = "drop table " +
                (owner +
                 "." +
                 layerName +
                 "_SDODIM")
                + "\n";
        try {
            res = queryHandler.executeQuery(query);
            res.close();
        } catch (SQLException ex) {
            if (!ex.getMessage().startsWith("ORA-00942")) {
                queryHandler.dispose();
                if (res != null) res.close();
                throw ex;
            }
        }
        query = "drop table " +
                (owner +
                 "." +
                 layerName +
                 "_SDOINDEX")
                + "\n";
        try {
            res = queryHandler.executeQuery(query);
            res.close();
        } catch (SQLException ex) {
            if (!ex.getMessage().startsWith("ORA-00942")) {
                queryHandler.dispose();
                if (res != null) res.close();
                throw ex;
            }
        }
        queryHandler.dispose();
        queryHandler = null;
        res = null;
    }

    /**
     * Returns the number of geometries in an SDO layer.
     * <p>
     * Counts the distinct SDO_GID values of the layer's geometry table.
     * 
     * @param con
     *            A JDBC connection to a database.
     * @param layerName
     *            The name of the SDO layer to test.
     * @return The number of geometries in an SDO layer.
     * @exception SQLException
     *                If an error occurs while determining the number of
     *                geometries in the SDO layer.
     */

    public static final int GetGeometriesCount(Connection con,
                                               String layerName) throws
                                                                 SQLException {
        QueryHandler queryHandler = new QueryHandler(con);

        ResultSet res;
        // The layer name is concatenated, not bound, so it is validated first. DISTINCT counts a
        // geometry stored over several rows once.
        IlvJDBCQueryUtil.validateTableName(layerName);
        String query = "select count(DISTINCT SDO_GID) from " +
                       layerName +
                       "_SDOGEOM" +
                       "\n";
        res = queryHandler.executeQuery(query);
        res.next();
        int count = res.getInt(1);
        res.close();
        queryHandler.dispose();
        queryHandler = null;
        res = null;
        return count;
    }

    /**
     * Estimates the tiling level that is used to index a spatial layer in the
     * Oracle database.
     * 
     * @param con
     *            A JDBC connection to a database.
     * @param layerName
     *            The name of the SDO layer to optimize.
     * @param geomColumn
     *            The name of the geometry column.
     * @param sampleSize
     *            The sample size passed to the estimation.
     * @return The recommended tiling level.
     * @exception SQLException
     *                If an error occurs while trying to optimize the layer.
     */
    public static final int EstimateTilingLevel(Connection con,
                                                String layerName,
                                                String geomColumn,
                                                int sampleSize) throws
                                                 SQLException {
        QueryHandler queryHandler = new QueryHandler(con);
        int tiling;
        // Values are bound as parameters, not concatenated: layer name, sample size, then geometry
        // column, with the result in parameter 1.
        CallableStatement stmt = queryHandler.prepareStoredProcedure("begin ? := mdsys.sdo_tune.estimate_tiling_level(?, ?, ?); end;");
        stmt.registerOutParameter(1, java.sql.Types.INTEGER);
        stmt.setString(2, layerName);
        stmt.setInt(3, sampleSize);
        stmt.setString(4, geomColumn);
        queryHandler.executeStoredProcedure();
        tiling = stmt.getInt(1);
        queryHandler.dispose();
        queryHandler = null;
        stmt = null;
        return tiling;
    }

    /**
     * Enables or disables SQL traces. The default is false.
     */
    public static void EnableSQLTraces(boolean enable) {
        // Static, so the setting applies to every caller in the process.
        tracesEnabled = enable;
    }

    /**
     * Returns <code>true</code> if SQL traces are enabled; <code>false</code>
     * otherwise.
     */
    public static final boolean SQLTracesEnabled() {
        return tracesEnabled;
    }

    /** Constant for the layer extent. */
    public final static String LAYER_EXTENT = "LAYER_EXTENT";
    /** Constant for the extent of the complete GID set. */
    public final static String ALL_GID_EXTENT = "ALL_GID_EXTENT";
    /** Constant for the average extent of the GID set. */
    public final static String AVERAGE_GID_EXTENT = "AVG_GID_EXTENT";
}
