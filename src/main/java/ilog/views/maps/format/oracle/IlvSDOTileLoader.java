/*
 * Shared base of the Oracle tile loaders: it keeps the IlvSDOConnection for persistence and user
 * lookup, and a QueryHandler bound to its JDBC Connection for queries. The handler keeps the
 * Connection taken at construction, which is null when not yet connected, so connectionRestored
 * must be called after each reconnection to rebind it.
 */
package ilog.views.maps.format.oracle;

import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.QueryHandler;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileLoader;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The base of the tile loaders that read an Oracle Spatial layer through an
 * {@link IlvSDOConnection}.
 */
public abstract class IlvSDOTileLoader implements IlvTileLoader {

    private IlvSDOConnection sdoConnection;
    /** Sends the queries on the JDBC connection of the SDO connection. */
    protected QueryHandler connection;
    /** The iterator that reads the features of the last loaded tile. */
    protected IlvSDOFeatureIterator featureIterator = null;

    /**
     * Creates a loader reading through the given connection.
     */
    public IlvSDOTileLoader(IlvSDOConnection connection) {
        sdoConnection = connection;
        this.connection = new QueryHandler(connection.getConnection());
    }

    /**
     * Reads a loader from a stream; its connection is read (and connected)
     * with it.
     */
    public IlvSDOTileLoader(IlvInputStream stream) throws IlvReadFileException {
        // Reading the connection from the stream also tries to connect it, so the QueryHandler
        // built next gets a live Connection when that attempt succeeded.
        this((IlvSDOConnection) stream.readPersistentObject("sdoConnection"));
    }

    public void write(IlvOutputStream stream) throws IOException {
        stream.write("sdoConnection", sdoConnection);
    }

    /**
     * Returns the connection this loader reads through.
     */
    public IlvSDOConnection getConnection() {
        return sdoConnection;
    }

    /**
     * Runs a query on the connection. The result set is valid until the
     * next query.
     */
    public ResultSet executeQuery(String query) throws SQLException {
        return connection.executeQuery(query);
    }

    /**
     * Called when the connection has been made again: queries then use the
     * new JDBC connection.
     */
    public void connectionRestored() throws SQLException {
        // Takes the current Connection of the SDO connection, replacing the one held since
        // construction or the previous restore.
        connection.setConnection(sdoConnection.getConnection());
    }

    /**
     * Returns the rectangle of the first tile, in manager coordinates.
     */
    public abstract IlvRect getTileOrigin() throws SQLException;

    /**
     * Returns the extent of the layer, in manager coordinates.
     */
    public abstract IlvRect getSize() throws SQLException;

    /**
     * Removes the graphics of the tile.
     */
    public void release(IlvTile tile) {
        // Deletes every graphic of the tile, so the next load rebuilds them from the database.
        tile.deleteAll();
    }

    public boolean isPersistent() {
        return true;
    }
}
