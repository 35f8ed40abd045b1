package ilog.views.maps.datasource.ibm.informix;

import ilog.views.maps.datasource.ibm.internal.DBAbstractColumnInfo;
import ilog.views.maps.datasource.ibm.internal.DBGeometryColumn;
import ilog.views.maps.datasource.ibm.internal.DBLayerMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database metadata for an Informix layer.
 * <p>
 * Reads the layer metadata from the connected Informix database and holds the
 * metadata for this particular layer.
 * <p>
 */
class InformixLayerMetaData extends DBLayerMetaData {

    /**
     * Constructs a new {@code InformixLayerMetaData}.
     * 
     * @param connection
     *            the connection to the database
     * @param geometryColumn
     *            the geometry column of the layer
     */
    public InformixLayerMetaData(Connection connection,
            DBGeometryColumn geometryColumn) throws SQLException {
        super(connection, geometryColumn);
    }

    @Override
    protected DBAbstractColumnInfo newDBColumnInfo(ResultSet resultSet)
            throws SQLException {
        // Called once per column row. Each row becomes an InformixColumnInfo, so isGeometryColumn
        // applies the "ST_" substring test.
        return new InformixColumnInfo(resultSet);
    }

}
