/*
 * Loads a coordinate system for one SRID by querying the sde.spatial_references table and copying
 * the description, authority name, authority SRID and definition text of the first matching row
 * into the inherited fields. When no row matches, an SQLException is thrown whose message is a
 * localized text with the SRID filled in.
 */
package ilog.views.maps.datasource.ibm.informix;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.ibm.IlvDBFeatureIterator;
import ilog.views.maps.datasource.ibm.internal.DBAbstractCoordinateSystem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

/** Coordinate system for a Informix database. */
class InformixCoordinateSystem extends DBAbstractCoordinateSystem {

    /**
     * Constructs a new {@code InformixCoordinateSystem} for the {@code
     * InformixSpatialCatalog} from the database connection
     * and the SRID passed in parameters.
     */
    public InformixCoordinateSystem(Connection dbConnection, Integer srsId)
            throws SQLException {
        super(dbConnection, srsId);
    }

    @Override
    protected void loadFromDB(Connection dbConnection) throws SQLException {
        String query = MessageFormat.format(InformixConstants.SPATIAL_REFERENCE_QUERY,
                new Object[] { getSrsId() });
        Statement statement = dbConnection.createStatement();
        ResultSet resultSet = statement.executeQuery(query);
        // Only the first row is read, and the id set below comes from the auth_srid column, not
        // from the SRID used in the query.
        if (resultSet.next()) {
            setName(resultSet.getString(1));
            setOrganization(resultSet.getString(2));
            setId(resultSet.getInt(3));
            setDefinition(resultSet.getString(4));
            resultSet.close();
        } else {
            // The message text is looked up with IlvDBFeatureIterator as its resource key class.
            String message = IlvMapUtil.getString(IlvDBFeatureIterator.class,
                    "CoordinateSystem.invalidSRID");
            throw new SQLException(MessageFormat.format(message,
                    new Object[] { getSrsId() }));
        }
        statement.close();
    }
}
