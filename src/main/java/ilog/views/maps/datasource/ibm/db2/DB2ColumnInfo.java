package ilog.views.maps.datasource.ibm.db2;

import ilog.views.maps.datasource.ibm.internal.DBAbstractColumnInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An object that holds meta-information about a single column in a table.
 * Usually built from a record in ResultSet.
 */
class DB2ColumnInfo
        extends
        DBAbstractColumnInfo {

    /**
     * Creates a new info about a column from a result set record (usually
     * from a query to a SQL catalog).
     * @exception SQLException
     */
    public DB2ColumnInfo(ResultSet res) throws SQLException {
        super(res);
    }

    /**
     * Checks if this column is a geometry column.
     * Overrides the super method in order to check for "ST_"
     * @return true if this column is a column of geometries.
     */
    public boolean isGeometryColumn() {
        // The type counts as a geometry type when "ST_" appears anywhere in its name, not only at
        // the start. The match is case-sensitive, so "st_point" does not qualify.
        if (getTypeName().indexOf(DB2Constants.geometryPrefix) >= 0) {
            return true;
        }

        return false;
    }
}
