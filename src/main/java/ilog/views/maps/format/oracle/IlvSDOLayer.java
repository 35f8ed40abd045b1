package ilog.views.maps.format.oracle;

import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTileCache;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTileLockFilter;
import ilog.views.tiling.IlvTiledLayer;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A tiled layer whose tiles are loaded from an Oracle SDO layer through an
 * SDO tile loader.
 */

public class IlvSDOLayer extends IlvTiledLayer {

    /**
     * Set by the constructors. On the stream path it must be read back, because the connection
     * observer and restore logic rely on it.
     */
    private IlvSDOConnection connection = null;
    private IlvFeatureRenderer featureRenderer = null;

    /**
     * Constructs an SDO layer that uses the default tile cache and a default
     * SDO tile loader.
     * 
     * @param source
     *            The SDO connection.
     * @param layerName
     *            The name of the SDO layer.
     * @exception SQLException
     *                If a database error occurs.
     * @see #setTileLoader
     * @see ilog.views.tiling.IlvTileLoader
     */
    public IlvSDOLayer(IlvSDOConnection source,
                       String layerName) throws SQLException {
        this(source, layerName, IlvDefaultTileCache.GetDefaultCache());
    }

    /**
     * Constructs an SDO layer that uses a default SDO tile loader.
     * 
     * @param source
     *            The SDO connection.
     * @param layerName
     *            The name of the SDO layer.
     * @param cache
     *            The tile cache.
     * @exception SQLException
     *                If a database error occurs.
     * @see #setTileLoader
     * @see ilog.views.tiling.IlvTileLoader
     */
    public IlvSDOLayer(IlvSDOConnection source, String layerName,
                       IlvTileCache cache) throws SQLException {
        this(source, new IlvDefaultSDOTileLoader(source, layerName), cache);
    }

    /**
     * Constructs an SDO layer with the specified tile loader.
     * 
     * @param source
     *            The SDO connection.
     * @param loader
     *            The tile loader to install.
     * @param cache
     *            The tile cache.
     * @exception SQLException
     *                If a database error occurs.
     * @see #setTileLoader
     * @see ilog.views.tiling.IlvTileLoader
     */
    public IlvSDOLayer(IlvSDOConnection source, IlvSDOTileLoader loader,
                       IlvTileCache cache) throws SQLException {
        this(source, loader, cache, 0);
    }

    /**
     * Constructs an SDO layer with the specified tile loader.
     * 
     * @param source
     *            The SDO connection.
     * @param loader
     *            The tile loader to install.
     * @param cache
     *            The tile cache.
     * @param minimumLevel
     *            The level passed to the tiled layer.
     * @exception SQLException
     *                If a database error occurs.
     * @see #setTileLoader
     * @see ilog.views.tiling.IlvTileLoader
     */
    public IlvSDOLayer(IlvSDOConnection source, IlvSDOTileLoader loader,
                       IlvTileCache cache, int minimumLevel)
        throws SQLException {
        // The tile origin and size come from the loader, so the loader must be usable before the
        // layer exists.
        super(loader.getTileOrigin(), cache, minimumLevel);

        this.connection = source;
        setSize(loader.getSize());
        setTileLoader(loader);
        // Only the default SDO loader gets a tile listener; other loaders are installed as is.
        if (loader instanceof IlvDefaultSDOTileLoader) {
            _SDOTileListener tileListener =
                new _SDOTileListener((IlvDefaultSDOTileLoader)getTileLoader());
            getTileController().addTileListener(tileListener);
        }
    }

    /**
     * Constructor for read/write management.
     * 
     * @param stream
     *            The input stream.
     * @exception IlvReadFileException
     *                If an error occurs while reading.
     * @see #write
     * @see ilog.views.io.IlvInputStream
     */
    public IlvSDOLayer(IlvInputStream stream) throws IlvReadFileException {
        // No origin is known yet. It is applied once the connection is available, either below or
        // in the connection observer.
        super((IlvRect)null,
              (IlvTileCache)stream.readPersistentObject("cache"));
        // Fields are read in the order write stores them: cache, sdoTileLoader, the optional
        // lockFilter and renderer, then connection.
        IlvTileLoader loader = 
            (IlvTileLoader) stream.readPersistentObject("sdoTileLoader");
        try {
            if (loader instanceof IlvDefaultSDOTileLoader) {
                _SDOTileListener tileListener = new _SDOTileListener(
                                    (IlvDefaultSDOTileLoader)loader);
                getTileController().addTileListener(tileListener);
            } 
        } catch (SQLException e) {
            throw new IlvReadFileException(e.getMessage());
        }
        setTileLoader(loader);
        try {
            // The size may be unavailable while the connection is closed. The failure is ignored
            // because size and origin are applied again when the connection is restored.
            setSize(getSdoTileLoader().getSize());
        } catch (SQLException e) {}
        try {
            getTileController().setLockFilter(
                (IlvTileLockFilter)stream.readPersistentObject("lockFilter"));
        } catch (IlvFieldNotFoundException e) {
            // No warning needed: this field is optional
        }
        try {
            featureRenderer = (IlvFeatureRenderer)stream.readPersistentObject(
                    "renderer");
        } catch (IlvFieldNotFoundException e) {
            // No warning needed: this field is optional
        }
        connection = (IlvSDOConnection) stream.readPersistentObject(
                "connection");

        try {
            // The observer repeats the restore step whenever the connection reports state 1, so a
            // layer read while offline is set up later.
            connection.addConnectionObserver(new _ConnectionObserver());
            // An already open connection is restored immediately rather than waiting for a state
            // change.
            if (connection.getConnection() != null) {
                getSdoTileLoader().connectionRestored();
                setSize(getSdoTileLoader().getSize());
                applyTileOrigin(getSdoTileLoader().getTileOrigin());
            }
        } catch (SQLException e) {
            throw new IlvReadFileException("SQL: " + e.getMessage());
        }
    }

    /**
     * Writes the layer to an output stream. The tile cache, the tile loader
     * and the connection are always written; the lock filter and the feature
     * renderer are only written out if they are persistent.
     * 
     * @param stream
     *            The output stream.
     * @exception IOException
     *                If an error occurs while writing.
     * @see #IlvSDOLayer(IlvInputStream)
     * @see ilog.views.io.IlvOutputStream
     */
    public void write(IlvOutputStream stream) throws IOException {
        IlvTileController controller = getTileController();
        stream.write("cache", controller.getCache());
        stream.write("sdoTileLoader", controller.getTileLoader());
        if (controller.getLockFilter() != null &&
            controller.getLockFilter().isPersistent())
            stream.write("lockFilter", controller.getLockFilter());
        if (featureRenderer != null && featureRenderer.isPersistent())
            stream.write("renderer", featureRenderer);
        stream.write("connection", connection);
    }

    private void applyTileOrigin(IlvRect bounds) {
        initTileOrigin(bounds);
    }

    public void setFeatureRenderer(IlvFeatureRenderer renderer) {
        featureRenderer = renderer;
    }

    /**
     * A default renderer is created on first access. From then on, write stores it if it is
     * persistent.
     */
    public IlvFeatureRenderer getFeatureRenderer() {
        if (featureRenderer == null)
            featureRenderer = new IlvDefaultFeatureRenderer();
        return featureRenderer;
    }

    public IlvSDOConnection getConnection() {
        return connection;
    }

    /**
     * Throws ClassCastException if the installed loader is not an IlvSDOTileLoader.
     */
    final IlvSDOTileLoader getSdoTileLoader() {
        return (IlvSDOTileLoader)getTileLoader();
    }

    final class _ConnectionObserver implements ConnectionObserver {

        public void connectionUpdate(IlvSDOConnection connection, int cnxState)
            throws SQLException {
            // Other states leave the loader, size and origin unchanged.
            if (cnxState == 1) {
                getSdoTileLoader().connectionRestored();
                setSize(getSdoTileLoader().getSize());
                applyTileOrigin(getSdoTileLoader().getTileOrigin());
            }
        }
    }

}
