package ilog.views.maps.datasource.ibm.db2;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.ibm.IlvDBFeatureIterator;
import ilog.views.maps.datasource.ibm.internal.DBAbstractCoordinateSystem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

/**
 * An object that holds meta-information about a single coordinate system. Holds
 * both coordinate system definition and optional real-world boundaries.
 * Overrides the super class to get the coordinate system from a DB2 database.
 */
class DB2CoordinateSystem
        extends
        DBAbstractCoordinateSystem {

    /**
     * Creates a new info about a coordinate system
     * 
     * @param connection
     *            the connection to the DB2 database
     * @param srsId
     *            the SRS identifier for this coordinate system
     * @exception SQLException
     */
    public DB2CoordinateSystem(Connection connection, Integer srsId)
            throws SQLException {
        super(connection, srsId);

    }

    /*
     * Loads the coordinate system definition from the DB2 spatial reference
     * systems table.
     */
    protected void loadFromDB(Connection connection) throws SQLException {
        // Load CRS
        String sql = MessageFormat.format(DB2Constants.srsQuery, new Object[] {
                getSrsId() });
        // The pattern "#" writes the srsId as a plain integer with no grouping, so 1000001 stays
        // 1000001 in the query.
        Statement statement = connection.createStatement();
        ResultSet res = statement.executeQuery(sql);
        // Only the first row is read; srs_id is expected to match at most one row.
        if (res.next()) {
            setName(res.getString(1));
            setOrganization(res.getString(2));
            setId(res.getInt(3));
            setDefinition(res.getString(4));
            res.close();
            statement.close();
        } else {
            // The query returned no results: is the srsId valid?
            String msg = IlvMapUtil.getString(IlvDBFeatureIterator.class,
                    "CoordinateSystem.invalidSRID"); //$NON-NLS-1$
            // An unknown srsId is raised as an error, so this method never leaves a coordinate
            // system without a definition.
            throw new SQLException(
                    MessageFormat.format(msg, new Object[] { getSrsId() }));
        }
    }
}
