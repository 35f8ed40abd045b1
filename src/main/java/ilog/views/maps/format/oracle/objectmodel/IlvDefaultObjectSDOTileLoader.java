/*
 * Loads each tile with a spatial window query built by IlvObjectSDOUtil.GetRequestFromRect, turns
 * the returned rows into features through IlvObjectSDOFeatureIterator, and renders them with the
 * feature renderer of the IlvSDOLayer owning the tile controller, transformed into the manager's
 * coordinate system. Tile size and extent are kept in manager coordinates and y is flipped on the
 * way to the database. Nothing is loaded until _SDOTileListener sets loadEnabled, and the optional
 * key extractor keeps the same row from being added twice to a tile.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOLayer;
import ilog.views.maps.format.oracle.IlvSDOTileLoader;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvTile;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads the tiles of an Oracle Spatial object layer: the features of a tile are the rows whose
 * geometry meets the tile (a window query with SDO_FILTER), rendered by the layer's feature
 * renderer. The tiles form a grid of the given size over the layer extent (or domain); manager
 * coordinates are the layer coordinates with y negated.
 */
public class IlvDefaultObjectSDOTileLoader extends IlvSDOTileLoader {
    private IlvObjectSDOLayerMetaData metaData;
    private double tileWidth;
    private double tileHeight;
    private String xDimName;
    private String yDimName;
    private IlvObjectSDOKeyExtractor keyExtractor;
    /**
     * The tile grid extent in manager coordinates: the given domain copied, or the layer extent
     * computed from the database once at construction, then persisted.
     */
    private IlvRect size;
    /** Whether the graphics get the attributes of their feature as a named property. */
    boolean attachingAttributes = false;
    /** Set by the layer's tile listener; tiles are not loaded before. */
    transient boolean loadEnabled = false;

    /**
     * Creates a loader.
     * @param connection The connection.
     * @param metaData The layer (see IlvObjectSDOUtil.GetLayerMetaData).
     * @param tileWidth The width of a tile, in layer coordinates.
     * @param tileHeight The height of a tile, in layer coordinates.
     * @param xDimName The dimension of the metadata holding x (the first one if none matches).
     * @param yDimName The dimension of the metadata holding y (the second one if none matches).
     * @param keyExtractor The unique key of a row, or null.
     * @param domain The extent of the tiles in manager coordinates, or null for the extent of the
     * x and y dimensions of the metadata.
     * @throws SQLException if there is no metadata.
     */
    public IlvDefaultObjectSDOTileLoader(IlvSDOConnection connection,
                                         IlvObjectSDOLayerMetaData metaData,
                                         double tileWidth, double tileHeight,
                                         String xDimName, String yDimName,
                                         IlvObjectSDOKeyExtractor keyExtractor,
                                         IlvRect domain)
        throws SQLException {
        super(connection);
        if (metaData == null)
            throw new SQLException("No layer metadata");
        this.metaData = metaData;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.xDimName = xDimName;
        this.yDimName = yDimName;
        this.keyExtractor = keyExtractor;
        // The domain is copied so later changes to the caller's rectangle do not move the grid;
        // otherwise the extent query runs here and needs a live JDBC connection.
        size = domain != null ? new IlvRect(domain) : IlvObjectSDOUtil.GetLayerExtent(
            connection.getConnection(), layerName(), metaData.getGeometryColumnName(), xDimName, yDimName, false);
    }

    /**
     * Reads a loader from a stream.
     */
    public IlvDefaultObjectSDOTileLoader(IlvInputStream is) throws IlvReadFileException {
        super(is);
        // Keys and order must match write; keyExtractor is optional on read because write leaves
        // it out when it is not persistent.
        metaData = (IlvObjectSDOLayerMetaData) is.readPersistentObject("metaData");
        tileWidth = is.readDouble("tileWidth");
        tileHeight = is.readDouble("tileHeight");
        xDimName = is.readString("xDimName");
        yDimName = is.readString("yDimName");
        size = is.readRect("size");
        try {
            keyExtractor = (IlvObjectSDOKeyExtractor) is.readPersistentObject("keyExtractor");
        } catch (IlvFieldNotFoundException e) {
            keyExtractor = null;
        }
    }

    @Override
    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
        os.write("metaData", metaData);
        os.write("tileWidth", tileWidth);
        os.write("tileHeight", tileHeight);
        os.write("xDimName", xDimName);
        os.write("yDimName", yDimName);
        os.write("size", size);
        if (keyExtractor instanceof IlvPersistentObject)
            os.write("keyExtractor", (IlvPersistentObject) keyExtractor);
    }

    /** The index of the dimension named name, or def when none is. */
    private int dimension(String name, int def) {
        // Names are compared ignoring case; e.g. dimensions X, Y, Z with yDimName "y" give 1, and
        // a name matching none gives def (0 for x and 1 for y in load).
        IlvObjectSDODimElement[] d = metaData.getDimElements();
        for (int i = 0; i < d.length; i++)
            if (d[i].getDimName() != null && d[i].getDimName().equalsIgnoreCase(name))
                return i;
        return def;
    }

    public IlvRect getTileOrigin() throws SQLException {
        // The first tile starts at the top-left corner of the extent and has the configured tile
        // size, cast to float for IlvRect.
        return new IlvRect(size.x, size.y, (float) tileWidth, (float) tileHeight);
    }

    public IlvRect getSize() throws SQLException {
        return new IlvRect(size);
    }

    /** The table as the window query names it: owner-qualified when not the user's. */
    private String layerName() {
        String owner = metaData.getOwnerName();
        // A table owned by the connecting user, or with a null owner, is named bare; any other
        // owner is prefixed.
        return owner == null || owner.equalsIgnoreCase(getConnection().getUser())
            ? metaData.getTableName() : owner + "." + metaData.getTableName();
    }

    public void load(IlvTile tile) throws Exception {
        // Returns without calling loadComplete while loading is not yet enabled.
        if (!loadEnabled)
            return;
        IlvRect r = new IlvRect();
        tile.boundingBox(r);
        String column = metaData.getGeometryColumnName();
        // Layer y is manager y negated, so the tile's top-left (r.x, r.y) becomes (r.x, -r.y) and
        // its bottom-right becomes (r.x + width, -(r.y + height)); e.g. a tile at y 100 with
        // height 50 queries layer y from -100 to -150.
        ResultSet rs = IlvObjectSDOUtil.GetRequestFromRect(getConnection().getConnection(),
            layerName(), column, new IlvCoordinate(r.x, -r.y),
            new IlvCoordinate(r.x + r.width, -(r.y + r.height)));
        IlvObjectSDOFeatureIterator it = new IlvObjectSDOFeatureIterator(rs, column, null,
            Integer.valueOf(dimension(xDimName, 0)), Integer.valueOf(dimension(yDimName, 1)));
        IlvFeatureRenderer renderer = ((IlvSDOLayer) tile.getController().getLayer()).getFeatureRenderer();
        IlvCoordinateSystem target =
            IlvCoordinateSystemProperty.GetCoordinateSystem(tile.getController().getManager());
        try {
            for (IlvMapFeature f = it.getNextFeature(); f != null; f = it.getNextFeature()) {
                // getNextFeature has just moved rs to this feature's row, so the extractor reads
                // the key of that same row; a null key skips the duplicate check.
                Object key = keyExtractor == null ? null : keyExtractor.getKey(rs);
                if (key != null && tile.getObject(key) != null)
                    continue;
                // A transformation from the feature's coordinate system to the manager's is built
                // per feature, since each feature may carry its own SRID-based system.
                IlvGraphic g = renderer.makeGraphic(f,
                    IlvCoordinateTransformation.CreateTransformation(f.getCoordinateSystem(), target));
                if (g == null)
                    continue;
                if (attachingAttributes && f.getAttributes() != null)
                    g.setNamedProperty(f.getAttributes().copy());
                tile.addObject(g, key);
            }
        } finally {
            // Closes the query's result set even when rendering throws, in which case loadComplete
            // is skipped.
            it.dispose();
        }
        tile.loadComplete();
    }
}
