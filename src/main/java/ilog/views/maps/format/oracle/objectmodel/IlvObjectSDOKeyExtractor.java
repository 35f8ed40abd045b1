package ilog.views.maps.format.oracle.objectmodel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Gives the unique key of a row of an Oracle Spatial table. A tile loader uses it as the id of
 * the graphic made from the row, so a feature met by several tiles is shown once.
 */
public interface IlvObjectSDOKeyExtractor {
    /**
     * Returns the key of the current row of the result set.
     */
    Object getKey(ResultSet row) throws SQLException;
}
