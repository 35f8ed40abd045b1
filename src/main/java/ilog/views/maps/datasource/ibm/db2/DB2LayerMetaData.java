package ilog.views.maps.datasource.ibm.db2;

import ilog.views.maps.datasource.ibm.internal.DBGeometryColumn;
import ilog.views.maps.datasource.ibm.internal.DBLayerMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Objects that describe the attributes of the objects described in a layer
 * (database table).
 */
class DB2LayerMetaData
        extends
        DBLayerMetaData {

    public DB2LayerMetaData(Connection connection,
            DBGeometryColumn geometryColumn) throws SQLException {
        super(connection, geometryColumn);
    }

    /**
     * Makes column descriptions use DB2ColumnInfo, which recognises geometry columns by "ST_" in
     * their type name.
     */
    protected DB2ColumnInfo newDBColumnInfo(ResultSet res) throws SQLException {
        return new DB2ColumnInfo(res);
    }
}
