/*
 * Gives each row of a query the value of one named column as its key;
 * IlvDefaultObjectSDOTileLoader uses that key to skip rows whose graphic is already in the tile.
 * The column name is the only state and is persisted under "columnName".
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A key extractor whose key is the value of one column of the row.
 */
public class IlvDefaultObjectSDOKeyExtractor
    implements IlvObjectSDOKeyExtractor, IlvPersistentObject {
    private final String columnName;

    /**
     * @param columnName The column holding a unique value per row.
     */
    public IlvDefaultObjectSDOKeyExtractor(String columnName) {
        this.columnName = columnName;
    }

    /**
     * Reads the extractor from a stream.
     */
    public IlvDefaultObjectSDOKeyExtractor(IlvInputStream is) throws IlvReadFileException {
        columnName = is.readString("columnName");
    }

    public void write(IlvOutputStream os) throws IOException {
        os.write("columnName", columnName);
    }

    public Object getKey(ResultSet row) throws SQLException {
        // Reads the row the result set is currently on, so the caller must have positioned it
        // first.
        return row.getObject(columnName);
    }
}
