/*
 * Base for data sources that fill tiled layers on demand. A subclass supplies the tiled layers and
 * one region-of-interest iterator per layer. start wires each tiled layer to its own
 * IlvRegionOfInterestTileLoader, optionally wrapped in a threaded loader, then replaces the
 * layer's free tiles with a grid over the area of interest. The area and the multi-threaded flag
 * are read only by start, so changing them takes effect at the next start. The flag is also saved
 * to and read from the stream.
 */
package ilog.views.maps.tiling;

import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.datasource.DataSourceEvent;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvThreadedTileLoader;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A hierarchical data source whose layers are loaded tile by tile, as the
 * views show them. {@link #start()} lets the subclass create its tiled layers,
 * then gives each of them (the insertion layer and its children whose manager
 * layer is an {@link IlvTiledLayer}) a tile loader on its own region-of-interest
 * iterator, and 10 by 10 tiles over the area of interest (the whole world by
 * default).
 */
public abstract class IlvTilableDataSource extends IlvHierarchicalDataSource {

    /**
     * Tiles per side, so start makes TILES × TILES tiles per layer.
     */
    private static final int TILES = 10;
    private static final String MULTI_THREADED_KEY = "multiThreaded";

    /**
     * The default area is the whole globe: longitude -π..π and latitude -π/2..π/2 radians.
     */
    private double lonMin = -Math.PI, latMin = -0.5 * Math.PI;
    private double lonMax = Math.PI, latMax = 0.5 * Math.PI;
    private boolean multiThreaded = true;

    public IlvTilableDataSource(String filename) throws MalformedURLException {
        super(filename);
    }

    public IlvTilableDataSource(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        try {
            // A stream without this field leaves multiThreaded at its default of true.
            multiThreaded = stream.readBoolean(MULTI_THREADED_KEY);
        } catch (IlvFieldNotFoundException e) {
        }
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        // Written under the same key the stream constructor reads.
        stream.write(MULTI_THREADED_KEY, multiThreaded);
    }

    /**
     * Returns the iterator that loads the tiles of a layer.
     */
    protected abstract IlvMapRegionOfInterestIterator createTiledIterator(IlvMapLayer layer);

    /**
     * Creates the tiled layers of the source: the insertion layer or its children
     * get an {@link IlvTiledLayer}.
     */
    protected abstract void createTiledLayers();

    /**
     * Sets the area the tiles cover, in radians.
     */
    public void setAreaOfinterest(double lonMin, double latMin,
                                  double lonMax, double latMax) {
        this.lonMin = lonMin;
        this.latMin = latMin;
        this.lonMax = lonMax;
        this.latMax = latMax;
    }

    /**
     * Returns <code>true</code>: the layers of this source are tiled.
     */
    protected boolean useTiling() {
        return true;
    }

    /**
     * Returns <code>true</code> (the default) if the tiles are loaded in another thread.
     */
    public boolean isMultiThreaded() {
        return multiThreaded;
    }

    public void setMultiThreaded(boolean multiThreaded) {
        this.multiThreaded = multiThreaded;
    }

    /**
     * Creates the tiled layers and sets up their loaders and tiles.
     */
    public void start() throws Exception {
        // Must run first, because the loop below only handles layers whose manager layer is
        // already an IlvTiledLayer.
        createTiledLayers();
        IlvMapLayer insertionLayer = getInsertionLayer();
        List<IlvMapLayer> layers = new ArrayList<IlvMapLayer>();
        layers.add(insertionLayer);
        IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager());
        // Without a layer tree model only the insertion layer is considered; with one, only its
        // direct children are added.
        if (model != null)
            layers.addAll(Arrays.asList(model.getChildren(insertionLayer)));
        // One transformation, from geographic radians to the manager's coordinate system, is
        // shared by all layers to place their tiles.
        IlvCoordinateTransformation tr = IlvCoordinateTransformation.CreateTransformation
            (IlvGeographicCoordinateSystem.KERNEL,
             IlvCoordinateSystemProperty.GetCoordinateSystem(getManager()));
        for (IlvMapLayer layer : layers) {
            // Layers that are not tiled are skipped and keep their current loader and tiles.
            if (!(layer.getManagerLayer() instanceof IlvTiledLayer))
                continue;
            IlvTiledLayer tiledLayer = (IlvTiledLayer)layer.getManagerLayer();
            // Each layer gets a new iterator from the subclass, so layers never share iterator
            // state.
            IlvRegionOfInterestTileLoader loader = new IlvRegionOfInterestTileLoader
                (createTiledIterator(layer), isUsingGeodeticComputation());
            try {
                // Replaces the loader's default renderer with the source's renderer. A failure is
                // printed and start carries on with the remaining setup.
                loader.setFeatureRenderer(getFeatureRenderer());
            } catch (Exception e) {
                e.printStackTrace();
            }
            IlvTileController controller = tiledLayer.getTileController();
            // Clearing existing free tiles first keeps a second start from stacking a new grid on
            // top of the old one.
            controller.removeAllFreeTiles();
            // In multi-threaded mode the loader is wrapped so tiles load in another thread; both
            // paths end in the same synchronized load.
            controller.setTileLoader(isMultiThreaded()
                                     ? new IlvThreadedTileLoader(loader, true) : loader);
            addTiles(controller, tr);
        }
        // Listeners are notified once, after every layer has been set up.
        callListeners(new DataSourceEvent(this));
    }

    private void addTiles(IlvTileController controller, IlvCoordinateTransformation tr) {
        // Example with the default area: dLon = 2π/10 ≈ 0.628 and dLat = π/10 ≈ 0.314 radians,
        // that is 36° by 18° per tile.
        double dLon = (lonMax - lonMin) / TILES;
        double dLat = (latMax - latMin) / TILES;
        for (int i = 0; i < TILES; i++) {
            for (int j = 0; j < TILES; j++) {
                // i steps along longitude and j along latitude. Each edge is computed directly as
                // lonMin + k·d rather than summed, so neighbouring tiles share exactly equal
                // edges. Example: tile (0,0) spans longitude -π..-0.8π and latitude -0.5π..-0.4π.
                double minLon = lonMin + i * dLon, maxLon = lonMin + (i + 1) * dLon;
                double minLat = latMin + j * dLat, maxLat = latMin + (j + 1) * dLat;
                // Projects the geographic cell to a manager rectangle whose corners place the
                // tile, while the tile keeps the radian bounds that the loader uses.
                IlvRect r = IlvMapUtil.computeTransformedBounds
                    (tr.getTransform(), minLon, minLat, maxLon, maxLat, true, 10);
                controller.addTile(new IlvAreaOfInterestTile
                    (new Point2D.Double(r.getMinX(), r.getMinY()),
                     new Point2D.Double(r.getMaxX(), r.getMaxY()),
                     controller, minLon, minLat, maxLon, maxLat));
            }
        }
    }
}
