package ilog.views.maps.datasource.ibm.informix;

import ilog.views.maps.datasource.ibm.internal.DBAbstractColumnInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Information about a column in an informix schema. */
class InformixColumnInfo extends DBAbstractColumnInfo {

    /**
     * Constructs a new {@link InformixColumnInfo} for the
     * {@link InformixLayerMetaData} from the current row in the specified
     * {@code ResultSet}.
     * 
     * @param resultSet
     *            The result set to read the column description from.
     * @throws java.sql.SQLException
     */
    public InformixColumnInfo(ResultSet resultSet) throws SQLException {
        super(resultSet);
    }

    /**
     * Returns true if this is a geometry column, false otherwise.
     * 
     * @return true if this is a geometry column, false otherwise.
     */
    @Override
    public boolean isGeometryColumn() {
        // The match is a case-sensitive substring test, not a prefix test. "ST_POINT" and
        // "MY_ST_X" both count as geometry, but "st_point" does not.
        if (getTypeName().indexOf(InformixConstants.ST_PREFIX) >= 0)
            return true;
        else
            return false;
    }

}
