/*
 * Loads map features through a subclass-supplied reusable iterator, either all at once or, when
 * tiling is switched on, on demand through one tiled child layer per accepted code and geometry
 * class filter under the insertion layer. start picks the path: without tiling it defers to the
 * superclass and arranges the layer tree; with tiling it runs createTiledLayers, then
 * setupTiledLoaders, then notifies listeners. createTiledLayers records each child's feature class
 * information and geometry filter in two lazily created maps, and setupTiledLoaders reads them
 * back to build each region-of-interest loader and to split the lon/lat area of interest into a
 * rowCount by columnCount grid of tiles. Child layers are kept sorted by an order value stored as
 * a property on their manager layers. The tiling settings, threading flag and accepted codes are
 * saved by write and restored by the stream constructor, which reads them in the same sequence.
 */
package ilog.views.maps.format;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.datasource.DataSourceEvent;
import ilog.views.maps.datasource.IlvDataSourceStylingFactory;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.IlvMapGraphicText;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.tiling.IlvAreaOfInterestTile;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.maps.tiling.IlvRegionOfInterestTileLoader;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvThreadedTileLoader;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * An abstract tileable map data source. <br>
 * Tiling is not used by default. To use it, you must call the method
 * {@link #setTilingParameters(boolean, int, int)}.
 * <p>
 * When tiling is used, the geometries are loaded on demand, when the area of
 * interest changes. One layer per accepted code and geometry class filter is created and set
 * as children of the layer returned by {@link #getInsertionLayer()}.
 */
public abstract class IlvDefaultTilableDataSource
    extends IlvHierarchicalDataSource
{
    /**
     * Field keys for the stream form; write and the stream constructor must use the same key for
     * each value, or a saved value cannot be found when it is read back.
     */
    private static final String COLUMN_COUNT_KEY = "columnCount";
    private static final String LAT_MAX_KEY = "latMax";
    private static final String LON_MAX_KEY = "lonMax";
    private static final String LAT_MIN_KEY = "latMin";
    private static final String LON_MIN_KEY = "lonMin";
    private static final String ROW_COUNT_KEY = "rowCount";
    private static final String USE_TILING_KEY = "useTiling";
    private static final String THREADING_KEY = "threading";

    /**
     * Tile grid size and area of interest, with angles in radians. The defaults cover the whole
     * globe (longitude -π to π, latitude -π/2 to π/2) as a single 1x1 tile.
     */
    private int columnCount = 1;
    private double latMax = 0.5*Math.PI;
    private double latMin = -0.5*Math.PI;
    private double lonMax = Math.PI;
    private double lonMin = -Math.PI;
    private int rowCount = 1;
    /**
     * False by default, in which case start loads the whole data set instead of building tiles.
     */
    private boolean usingTiling;
    
    /**
     * Set only by the URL constructor or setURL; isSourceDataAvailable probes it when no filename
     * is set.
     */
    private URL url;

    private static final String CFCC_KEY = "cfcc";
    /**
     * Codes whose features get tiled layers; acceptsCode and createTiledLayers read it. Only
     * strings are ever added, so write can turn it into a String array. Duplicates collapse, and
     * as a HashSet its iteration order, and therefore the order in which layers are created, is
     * not fixed.
     */
    private HashSet acceptedCodes = new HashSet();

    /**
     * This map associates a layer with its corresponding feature class information.
     * Used when the tiling service is required.
     * @see #getFeatureClassInformation(IlvMapLayer)
     */
    private HashMap layerClassInformation;
    
    /**
     * This map associates a layer with its corresponding geometry class information.
     * @see #getLayerGeometryFilter(IlvMapLayer)
     */
    private HashMap layerGeometryFilters;
    
    /**
     * Flag indicating whether threads should be used to load/draw data
     * @see #isMultiThreaded()
     */
    private boolean multiThreaded = true;
    
    /**
     * Holds the failure from building the iterator in the stream constructor; getFeatureIterator
     * prints it on every call instead of failing construction.
     */
    private IOException featureIteratorException;

    /**
     * Creates a new data source from an input stream.
     *
     * @param obj the input stream from which we read the fields of this format.
     * @exception IlvReadFileException if the data in the stream does not
     * conform to the expected format or if it is empty.
     */
    public IlvDefaultTilableDataSource(IlvInputStream obj)
        throws IlvReadFileException {

        // The superclass reads its own fields first; the reads below then follow the same sequence
        // that write uses.
        super(obj);
        rowCount = obj.readInt(ROW_COUNT_KEY);
        columnCount = obj.readInt(COLUMN_COUNT_KEY);
        usingTiling = obj.readBoolean(USE_TILING_KEY);
        lonMin = obj.readDouble(LON_MIN_KEY);
        latMin = obj.readDouble(LAT_MIN_KEY);
        lonMax = obj.readDouble(LON_MAX_KEY);
        latMax = obj.readDouble(LAT_MAX_KEY);
        // The threading field may be absent from a stream; in that case the source defaults to
        // multi-threaded loading.
        try {
            multiThreaded = obj.readBoolean(THREADING_KEY);
        } catch (IlvFieldNotFoundException e) {
            multiThreaded = true;
        }
            
        // Saved codes come back as a string array and are copied into the accepted set.
        String[] cfccs = obj.readStringArray(CFCC_KEY);
        for (int i = 0; i < cfccs.length; i++) {
            acceptedCodes.add(cfccs[i]);
        }
        // Criterion filters restored by the superclass are given this new source, so that each
        // default feature filter refers to the instance being built.
        Iterator filters = getCriterionFilters();
        while (filters.hasNext()) {
            CriterionFilter f = (CriterionFilter) filters.next();
            if (f instanceof IlvDefaultFeatureFilter) {
                ((IlvDefaultFeatureFilter) f).setSource(this);
            }
        }
        // Same attribute and null-value settings as the other two constructors.
        setAttachingAttributes(true);
        setAcceptNullValues(false);

        // A failure here does not abort construction; the IOException is kept and reported later
        // by getFeatureIterator.
        try {
            if (filename != null) {
                featureIterator = createFeatureIterator(filename);
            } else if (url != null) {
                featureIterator = createFeatureIterator(url);
            }
        } catch (IOException e) {
            featureIteratorException = e;
        }
    }

    /**
     * Print the exception obtained at the source construction time on the error output stream
     * and call the superclass implementation.
     */
    public IlvMapReusableFeatureIterator getFeatureIterator() {

        // The stored exception is printed on each call, not only the first, and the superclass
        // result is returned either way.
        if (featureIteratorException != null) {
            featureIteratorException.printStackTrace();
        }
        return super.getFeatureIterator();
    }
    
    /**
     * Returns <code>true</code> if the specified code is in the accept list,
     * i.e. the list of feature classes to display on the screen.
     */
    public boolean acceptsCode(Object code) {
        // Lookup uses equals on the stored strings, so the argument must be a String to match; for
        // example an Integer 12 does not match a stored "12".
        return acceptedCodes.contains(code);
    }

    // override superclass
    public void reset() {
        // After the superclass reset, the tile loaders are detached from the insertion layer and
        // from each of its direct children that are tiled layers.
        super.reset();
        IlvMapLayer currentLayer = getInsertionLayer();
        IlvManagerLayer layer = currentLayer.getManagerLayer();
        if (layer instanceof IlvTiledLayer) {
            releaseTileLoader((IlvTiledLayer) layer);
        }
        IlvMapLayerTreeModel treeModel = IlvMapLayerTreeProperty
                .GetMapLayerTreeModel(getManager());
        // Only direct children are visited; deeper descendants keep their loaders.
        IlvMapLayer[] l = treeModel.getChildren(currentLayer);
        for (int i = 0; i < l.length; i++) {
            IlvMapLayer mapLayer = l[i];
            layer = mapLayer.getManagerLayer();
            if (layer instanceof IlvTiledLayer) {
                releaseTileLoader((IlvTiledLayer) layer);
            }
        }
    }

    /**
     * Sets the area of interest for this data source.
     * @param lonMin The minimum longitude of the geographic area to load
     * @param latMin The minimum latitude of the geographic area to load
     * @param lonMax The maximum longitude of the geographic area to load
     * @param latMax The maximum latitude of the geographic area to load
     */
    public void setAreaOfinterest(double lonMin, double latMin,
                                  double lonMax, double latMax) {
        // Values are stored as given and take effect the next time createGenericTiles runs.
        // createTiledLayers overwrites them with the iterator's lat/lon bounds whenever those
        // bounds are non-null.
        this.lonMin = lonMin;
        this.latMin = latMin;
        this.lonMax = lonMax;
        this.latMax = latMax;
    }

    /**
     * Sets the tiling parameters on this data source. To have a definite control on the
     * area of interest, call to {@link #setAreaOfinterest(double, double, double, double)}
     * must follow each tiling parameter setting.
     * @param usingTiling If <code>false</code> then tiling won't be
     * used and the whole data set will be loaded.
     * @param rowCount The number of tile rows.
     * @param columnCount The number of tile columns.
     */
    public void setTilingParameters(boolean usingTiling,
                                    int rowCount, int columnCount) {
        // Negative counts are clamped to zero; for example -3 becomes 0, and createGenericTiles
        // then creates no tiles because its loops do not run.
        this.usingTiling = usingTiling;
        this.rowCount = Math.max(rowCount,0);
        this.columnCount = Math.max(columnCount,0);
    }
    
    /**
     * Writes the fields of this format to the stream.
     * @param obj The stream to which the fields of this format will be written.
     * @exception IOException If an error occurs while accessing the file.
     */
    public void write(IlvOutputStream obj) throws IOException {
        // Emits fields in the same sequence the stream constructor reads them. The threading flag
        // is always written, although reading tolerates its absence.
        super.write(obj);
        obj.write(ROW_COUNT_KEY, rowCount);
        obj.write(COLUMN_COUNT_KEY, columnCount);
        obj.write(USE_TILING_KEY, usingTiling);
        obj.write(LON_MIN_KEY, lonMin);
        obj.write(LAT_MIN_KEY, latMin);
        obj.write(LON_MAX_KEY, lonMax);
        obj.write(LAT_MAX_KEY, latMax);
        obj.write(THREADING_KEY, multiThreaded);
        // Every entry is a String, since only strings are added to the set, so the typed toArray
        // succeeds.
        obj.write(CFCC_KEY,
                (String[]) acceptedCodes.toArray(new String[0]));
    }

    /**
     * Drops the controller's free tiles and detaches the loader from the layer on the calling
     * thread. It then turns off threading on a threaded loader from a separate thread named
     * "Cleaner", which the caller does not wait for.
     */
    private void releaseTileLoader(IlvTiledLayer layer) {
        layer.getTileController().removeAllFreeTiles();
        final IlvTileLoader tileLoader = layer.getTileLoader();
        layer.setTileLoader(null);
        new Thread("Cleaner") {
            public void run() {
                if (tileLoader instanceof IlvThreadedTileLoader) {
                    ((IlvThreadedTileLoader) tileLoader).setThreaded(false, true);
                }
            }
        }.start();
    }
    
    /**
     * Create the tiles for a given tile controller.
     */
    protected void createGenericTiles(IlvTileController controller,
                                      IlvCoordinateTransformation tr)
    {
        // Tile size per step. Example: whole globe, 4 columns and 2 rows gives dLon = 2π/4 = π/2
        // and dLat = π/2; the tile at latIdx 1, lonIdx 2 spans longitude 0 to π/2 and latitude 0
        // to π/2.
        double dLon = (lonMax - lonMin)/columnCount;
        double dLat = (latMax - latMin)/rowCount;
        for (int latIdx = 0; latIdx < rowCount; ++latIdx) {
            for (int lonIdx = 0; lonIdx < columnCount; ++lonIdx) {
                // compute lat lon bounds of the current tile
                double tileMinLon = lonMin + lonIdx*dLon;
                // Each edge is computed from lonMin or latMin plus a multiple of the step rather
                // than by accumulation, so the last tile ends at lonMin + columnCount·dLon without
                // building up rounding error.
                double tileMaxLon = lonMin + (lonIdx + 1)*dLon;
                double tileMinLat = latMin + latIdx*dLat;
                double tileMaxLat = latMin + (latIdx + 1)*dLat;
                      
                // Projects the tile's lat/lon box into the view coordinate system through the
                // given transformation; the projected rectangle becomes the tile's extent, while
                // the tile keeps its lat/lon box for loading.
                IlvRect bounds = IlvMapUtil.computeTransformedBounds
                    (tr.getTransform(), tileMinLon, tileMinLat,
                     tileMaxLon, tileMaxLat, true, 10);
                // p1 is the minimum corner of the projected bounds and p2 the opposite corner.
                Point2D p1 = new Point2D.Double(bounds.getX(), bounds.getY());
                Point2D p2 = new Point2D.Double(p1.getX() + bounds.getWidth(),
                                                p1.getY() + bounds.getHeight());

                IlvAreaOfInterestTile tile = new IlvAreaOfInterestTile
                    (p1, p2, controller, tileMinLon, tileMinLat, tileMaxLon, tileMaxLat);
                // Tiles are added row by row, starting from latMin.
                controller.addTile(tile);
            }
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    public double getLatMax() {
        return latMax;
    }

    public double getLatMin() {
        return latMin;
    }

    public double getLonMax() {
        return lonMax;
    }

    public double getLonMin() {
        return lonMin;
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean isUsingTiling() {
        return usingTiling;
    }

    /**
     * The tiled path needs a non-null feature iterator; when it is null, nothing is created and no
     * event is sent.
     */
    public void start() throws Exception {
        if (!isUsingTiling()) {
            super.start();
            IlvMapLayerTreeProperty.GetMapLayerTreeModel
                (getManager()).arrangeLayers();
        }
        else if (getFeatureIterator() != null) {
            // Order matters: createTiledLayers registers each child's feature info and filter,
            // which setupTiledLoaders then reads.
            createTiledLayers();
            setupTiledLoaders();
            // Listeners are notified here only on the tiled path.
            callListeners(new DataSourceEvent(this));
        }
    }

    /**
     * Gives every direct child of the insertion layer a tile loader and a grid of tiles.
     */
    protected void setupTiledLoaders() {
        IlvMapLayer insertionLayer = getInsertionLayer();
        IlvMapLayerTreeModel treeModel = IlvMapLayerTreeProperty
                    .GetMapLayerTreeModel(getManager()); 
        IlvMapLayer[] l = treeModel.getChildren(insertionLayer);
        for (int i=0;i<l.length;i++) {
            IlvMapLayer mapLayer = l[i];
            // Children that createTiledLayers did not register pass null feature info and a null
            // filter to createTiledIterator.
            IlvFeatureClassInformation featureInfo = getFeatureClassInformation(mapLayer);
            IlvMapRegionOfInterestIterator iterator = createTiledIterator(featureInfo, getLayerGeometryFilter(mapLayer));
            // The loader pulls features from the region-of-interest iterator, using the
            // superclass's geodetic computation setting.
            IlvMapTileLoader loader = new IlvRegionOfInterestTileLoader(iterator,isUsingGeodeticComputation());
            
            // A failure to set the renderer is printed, and the loader is still installed.
            try {
                loader.setFeatureRenderer(getFeatureRenderer());
            } catch (Exception e) {
                e.printStackTrace();
            }
            IlvTileLoader tileLoader = loader;
            // Wraps the loader for background loading; releaseTileLoader later turns this
            // threading off.
            if (isMultiThreaded()) {
                tileLoader = new IlvThreadedTileLoader(tileLoader,true);
            }
            // Assumes the child's manager layer is the IlvTiledLayer that addFeatureLayer inserts;
            // any other layer type fails with ClassCastException.
            IlvTiledLayer layer = (IlvTiledLayer) mapLayer.getManagerLayer();
            layer.getTileController().setTileLoader(tileLoader);
            IlvCoordinateSystem viewSrs = IlvCoordinateSystemProperty.
                GetCoordinateSystem(getManager());
            // Maps kernel geographic coordinates to the manager's coordinate system; it is built
            // again for each child.
            IlvCoordinateTransformation tr = IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL,viewSrs);
            // Tiles are added only after the loader is set on the controller.
            createGenericTiles(layer.getTileController(),tr);
        }
    }

    /**
     * Returns true if threads must be used to load data.
     */
    public boolean isMultiThreaded() {
        return multiThreaded;
    }

    /**
     * Enables/Disables threading for this data source.
     * @see #isMultiThreaded()
     */
    public void setMultiThreaded(boolean multiThreaded) {
        this.multiThreaded = multiThreaded;
    }
    
    /**
     * Returns the geometry class information of the current feature.
     */ 
    public IlvGeometryClassFilter getGeometryClassInformation(IlvMapFeature feat) {
        // Returns the first filter, in getGeometryClassFilters order, whose accept matches the
        // class of the feature's geometry, or of its id when the geometry is null. Returns null
        // for a null feature, a feature with neither geometry nor id, or no match.
        if (feat == null) {
            return null;
        }
        Object geom = feat.getGeometry();
        if (geom == null) {
            geom = feat.getId();
        }
        if (geom == null) {
            return null;
        }
        IlvGeometryClassFilter[] info = getGeometryClassFilters();
        for (int i = 0; i < info.length; i++) {
            if (info[i].accept(geom.getClass())) {
                return info[i];
            }
        }
        return null;
    }

    /**
     * Localized group labels; several geometry classes share one label, for example the three
     * area-like classes.
     */
    private static String AREA_LAYERS_LABEL = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
            "IlvHierarchicalDataSource.AreaLayers");
    private static String POLYLINE_LAYERS_LABEL = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
            "IlvHierarchicalDataSource.PolylineLayers");
    private static String POINT_LAYERS_LABEL = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
            "IlvHierarchicalDataSource.PointLayers");
    private static String IMAGE_LAYERS_LABEL = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
            "IlvHierarchicalDataSource.ImageLayers");
    private static String TEXT_LAYERS_LABEL = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
            "IlvHierarchicalDataSource.TextLayers");

    /**
     * Default filter table: each geometry class is tied to a label and an order value (0 areas, 1
     * images, 2 polylines, 3 texts, 4 points). The order value is stored on layers and used by
     * addLayer to sort them.
     */
    public static IlvGeometryClassFilter[] GeometryClassInformation =
        new IlvGeometryClassFilter[]{
            new IlvGeometryClassFilter(IlvMapArea.class,
                                       AREA_LAYERS_LABEL,0),
            new IlvGeometryClassFilter(IlvMapGraphicPath.class,
                                       AREA_LAYERS_LABEL,0),
            new IlvGeometryClassFilter(IlvMapGeneralPath.class,
                                       AREA_LAYERS_LABEL,0),
            new IlvGeometryClassFilter(IlvMapRasterGeometry.class,
                                       IMAGE_LAYERS_LABEL,1),           
            new IlvGeometryClassFilter(IlvMapLineString.class,
                                       POLYLINE_LAYERS_LABEL,2),
            new IlvGeometryClassFilter(IlvMapPolyline.class,
                                       POLYLINE_LAYERS_LABEL,2),
            new IlvGeometryClassFilter(IlvMapText.class,
                                       TEXT_LAYERS_LABEL,3),
            new IlvGeometryClassFilter(IlvMapGraphicText.class,
                                       TEXT_LAYERS_LABEL,3),
            new IlvGeometryClassFilter(IlvMapPoint.class,
                                       POINT_LAYERS_LABEL,4),
            new IlvGeometryClassFilter(IlvMapMarker.class,
                                       POINT_LAYERS_LABEL,4),
        };

    /**
     * Returns the shared static table, so every instance that does not override this method sees
     * the same array.
     */
    protected IlvGeometryClassFilter[] getGeometryClassFilters() {
        return GeometryClassInformation;
    }

    /**
     * Initializes the map from the information extracted from the info file.
     * The following arguments are supported:
     * "Icon", "Background", "Foreground", "Fill", "Stroke".
     */
    public void readInfo(String mapsInfoFileName) {
        // After the superclass fills nameMap, each value containing "!" is parsed as a layer name
        // followed by field=value pairs. Example: "Roads!Foreground=FF0000!Fill=true" puts Color
        // 0xFF0000 into the foreground table and Boolean true into the fill table, both under
        // makeLayerName("Roads", f) for every filter f. The nameMap value is then replaced by
        // "Roads".
        super.readInfo(mapsInfoFileName);
        // Entries are put directly into the tables returned by the styling factory.
        HashMap iconMap = IlvDataSourceStylingFactory.getFactory().
            getDefaultAttributeTable("Icon");
        HashMap backgroundMap = IlvDataSourceStylingFactory.getFactory().
            getDefaultAttributeTable("Background");
        HashMap foregroundMap = IlvDataSourceStylingFactory.getFactory().
            getDefaultAttributeTable("Foreground");
        HashMap fillMap = IlvDataSourceStylingFactory.getFactory().
            getDefaultAttributeTable("Fill");
        HashMap strokeMap = IlvDataSourceStylingFactory.getFactory().
            getDefaultAttributeTable("Stroke");
        
        IlvGeometryClassFilter[] gcfilters = getGeometryClassFilters();
        
        Iterator codes = nameMap.keySet().iterator();
        while (codes.hasNext()) {
            Object code = codes.next();
            String valueMapAttribute = (String) nameMap.get(code);
            // Values without "!" are left unchanged.
            if (valueMapAttribute.indexOf("!") != -1) {
                // Both "!" and "=" act as delimiters, so tokens alternate between field and value;
                // a value that itself contains either character is split.
                StringTokenizer tokenizer = new StringTokenizer(valueMapAttribute,"!=");
                String layerName = tokenizer.nextToken();
                try {
                    while (tokenizer.hasMoreTokens()) {
                        String field = tokenizer.nextToken();
                        // A field with no following value throws NoSuchElementException, which is
                        // caught below; pairs parsed before it stay applied.
                        String value = tokenizer.nextToken();
                        if ("Background".equals(field)) {
                            // Colors are parsed as hex without a prefix; a bad hex string throws
                            // NumberFormatException, which is not caught here and leaves readInfo.
                            int coloridx = Integer.parseInt(value, 16);
                            // Color(int) takes the low 24 bits as RGB and is fully opaque.
                            Color c = new Color(coloridx);
                            for (int i = 0; i < gcfilters.length; i++) {
                                backgroundMap.put(makeLayerName(layerName,gcfilters[i]),c);
                            }
                        }
                        if ("Icon".equals(field)) {
                            for (int i = 0; i < gcfilters.length; i++) {
                                iconMap.put(makeLayerName(layerName,gcfilters[i]),value);
                            } 
                        }
                        if ("Foreground".equals(field)) {
                            int coloridx = Integer.parseInt(value, 16);
                            Color c = new Color(coloridx);
                            for (int i = 0; i < gcfilters.length; i++) {
                                foregroundMap.put(makeLayerName(layerName,gcfilters[i]),c);
                            }
                        }
                        if ("Fill".equals(field)) {
                            // Boolean(String) is true only for "true", ignoring case; any other
                            // text gives false.
                            Boolean c = new Boolean(value);
                            for (int i = 0; i < gcfilters.length; i++) {
                                fillMap.put(makeLayerName(layerName,gcfilters[i]),c);
                            }
                        }
                        if ("Stroke".equals(field)) {
                            Boolean c = new Boolean(value);
                            for (int i = 0; i < gcfilters.length; i++) {
                                strokeMap.put(makeLayerName(layerName,gcfilters[i]),c);
                            }
                        }
                    }
                } catch (NoSuchElementException e) {
                    System.err.println(e +" "+layerName);
                }
                // Replaces the value under an existing key, which is not a structural change, so
                // the keySet iteration goes on without a ConcurrentModificationException. This
                // happens even when parsing stopped early.
                valueMapAttribute = layerName;
                nameMap.put(code,valueMapAttribute);
            }
        }
        
    }
    
    /**
     * A null filter returns the name unchanged; otherwise the localized pattern is filled with the
     * layer name as argument 0 and the filter's name as argument 1.
     */
    public String makeLayerName(String layerName, IlvGeometryClassFilter filter) {
        String name = layerName;
        if (filter != null) {
            name = 
                MessageFormat.format(IlvMapUtil.
                                     getString
                                     (IlvHierarchicalDataSource.class,
                                      "IlvHierarchicalDataSource.LayerNameFormat"),
                                     layerName,
                                     filter.getName());
            
        }
        return name;
    }

    
    /**
     * Creates one layer slot for each accepted code and each geometry filter, and reuses existing
     * children by position. Example: 2 codes and 10 filters give 20 slots; if the insertion layer
     * already has 5 children, those 5 are reused and 15 new layers are created and added.
     */
    protected void createTiledLayers() {
        IlvMapLayer insertionLayer = getInsertionLayer();
        IlvMapLayerTreeModel treeModel = IlvMapLayerTreeProperty
                    .GetMapLayerTreeModel(getManager()); 
        IlvMapLayer[] l = treeModel.getChildren(insertionLayer);
        
        Iterator it = acceptedCodes.iterator();
        int idx = 0;
        while (it.hasNext()) {
            Object cfcc = it.next();
            String cfccStr = cfcc.toString();
            // Looks up the display name by the code's string form, falling back to the code string
            // itself.
            String name = (String)nameMap.get(cfccStr);
            if (name == null) {
                name = cfccStr;
            }
            
            IlvGeometryClassFilter[] gcfilters = getGeometryClassFilters();
            
            for (int l_idx = 0; l_idx < gcfilters.length; l_idx++) {
                IlvGeometryClassFilter filter = gcfilters[l_idx]; 
                       
                IlvMapLayer layer;
                if (idx < l.length) {
                    layer = l[idx];
                    IlvFeatureClassInformation featureInfo = getFeatureClassInformation(layer);
                    // A reused child that already has feature info is left as it is; one without
                    // info gets a new tiled manager layer and registrations.
                    if (featureInfo == null) {
                        addFeatureLayer(createFeatureClassInformation(name, cfccStr), name, layer, filter);
                    }
                }
                else {
                    layer = new IlvMapLayer();
                    addFeatureLayer(createFeatureClassInformation(name, cfccStr), name, layer, filter);
                    // New layers are placed among their siblings according to the order value set
                    // in addFeatureLayer.
                    addLayer(insertionLayer, layer);
                }
                idx++;
            }

        }
        // The subclass iterator must be an IlvMapRegionOfInterestIterator, or this cast throws.
        // Non-null bounds replace any area of interest set earlier.
        IlvMapRegionOfInterestIterator iterator = (IlvMapRegionOfInterestIterator) getFeatureIterator();
        Rectangle2D rect = iterator.getLatLonBounds();
        if (rect != null) {
            setAreaOfinterest(rect.getMinX(), rect.getMinY(), rect.getMaxX(), rect.getMaxY());
        }
    }

    /**
     * Inserts an empty tiled manager layer with a default tile cache, then names the layer and
     * records its order, feature info and geometry filter.
     */
    private final void addFeatureLayer(IlvFeatureClassInformation featureInfo, 
                                       String layerName, 
                                       IlvMapLayer layer, 
                                       IlvGeometryClassFilter filter) {

        layer.insert(new IlvTiledLayer(new IlvRect(), new IlvDefaultTileCache(), 1));
        layer.setName(makeLayerName(layerName,filter));
        // Must come after the insert above, because setLayerOrder does nothing on a layer without
        // a manager layer.
        setLayerOrder(layer, new Integer(filter.getOrder()));
        setFeatureClassInformation(layer, featureInfo);
        setLayerGeometryFilter(layer, filter);
    }

    // override superclass
    protected void setupLayer(IlvMapLayer layer, IlvMapFeature feature) {
        // After the superclass setup, the layer's order is taken from the feature's geometry
        // class; when no filter matches, the previous order stays.
        super.setupLayer(layer, feature);
        if (layer.getManagerLayer() != null) {
            IlvGeometryClassFilter info = getGeometryClassInformation(feature);
            if (info != null) {
                setLayerOrder(layer, new Integer(info.getOrder()));
            }
        }
    }

    /**
     * Maps a feature code to its name. If no name is registered for the code,
     * the code itself is returned as a string.
     *
     * @param code the code value
     */
    public Object getFeatureName(Object code) {
        // Example: code 42 with no entry gives "42"; a null code with no entry gives null.
        Object theName = nameMap.get(code);
        if (theName == null) {
            theName = code;
        }
        if (theName == null) {
            return null;
        }
        return theName.toString();
    }
    
    /**
     * The maps are created lazily, so lookups return null until the first registration.
     */
    private final IlvFeatureClassInformation getFeatureClassInformation(IlvMapLayer layer) {
        if (layerClassInformation == null) {
            return null;
        }
        return (IlvFeatureClassInformation) layerClassInformation.get(layer);
    }
    
    /**
     * Keyed by layer, so registering the same layer again replaces its earlier information.
     */
    private final void setFeatureClassInformation(IlvMapLayer layer, IlvFeatureClassInformation info) {
        if (layerClassInformation == null) {
            layerClassInformation = new HashMap();
        }
        layerClassInformation.put(layer, info);
    }
    
    private final IlvGeometryClassFilter getLayerGeometryFilter(IlvMapLayer layer) {
        if (layerGeometryFilters == null) {
            return null;
        }
        return (IlvGeometryClassFilter) layerGeometryFilters.get(layer);
    }
    
    private final void setLayerGeometryFilter(IlvMapLayer layer, IlvGeometryClassFilter info) {
        if (layerGeometryFilters == null) {
            layerGeometryFilters = new HashMap();
        }
        layerGeometryFilters.put(layer, info);
    }

    /**
     * Sets the list of the feature codes to load.
     */
    public void setAcceptedCodeList(String[] codes) {
        // Replaces the whole set, trimming each code; for example " A41 " is stored as "A41". A
        // null array or element throws NullPointerException.
        acceptedCodes.clear();
        for (int i = 0; i < codes.length; i++) {
            acceptedCodes.add(codes[i].trim());
        }
    }

    /**
     * Creates a data source from the specified filename.
     */
    public IlvDefaultTilableDataSource(final String filename) throws MalformedURLException {
        // Unlike the stream constructor, this adds a fresh default criterion filter, and an
        // iterator failure is printed immediately instead of being stored.
        super(filename);
        setAttachingAttributes(true);
        addCriterionFilter(createDefaultFilter());
        setAcceptNullValues(false);
        try {
            featureIterator = createFeatureIterator(this.filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the filter needed to filter the codes.
     */
    protected IlvDefaultFeatureFilter createDefaultFilter() {
        // Uses getFeatureFilterPropertyName, which returns null unless a subclass overrides it.
        return new IlvDefaultFeatureFilter(getFeatureFilterPropertyName(), this);
    }

    public IlvDefaultTilableDataSource(URL url) throws IOException {
        // No filename is passed to the superclass; the URL drives iterator creation, and an
        // IOException propagates to the caller.
        super((String) null);
        this.url = url;
        setAttachingAttributes(true);
        addCriterionFilter(createDefaultFilter());
        setAcceptNullValues(false);
        featureIterator = createFeatureIterator(this.url);
    }
    
    /**
     * Creates a tiled region of interest iterator.
     */
    protected abstract IlvMapRegionOfInterestIterator createTiledIterator(IlvFeatureClassInformation featureInfo, IlvGeometryClassFilter f);
    
    protected abstract void initFeatureList();
    
    protected abstract IlvMapReusableFeatureIterator createFeatureIterator(String filename) throws IOException;
    
    protected abstract IlvMapReusableFeatureIterator createFeatureIterator(URL url) throws IOException;
    
    /**
     * Default property name used by createDefaultFilter; null here.
     */
    protected String getFeatureFilterPropertyName() {
        return null;
    }

    private IlvFeatureClassInformation createFeatureClassInformation(String theName, String cfcc) {
        
        return new IlvFeatureClassInformation(theName, cfcc);
    }

    /**
     * @return the monitoringData
     */
    public IlvThreadMonitoringData getMonitoringData() {
        // Returns the object stored by setMonitoringData, or null if none was set.
        return monitoringData;
    }

    /**
     * Sets the monitoring data of this data source.
     * @param monitoringData a monitoring data used to track file loading progress.
     */
    public void setMonitoringData(IlvThreadMonitoringData monitoringData) {
        this.monitoringData = monitoringData;
    }

    /**
     * Progress-tracking object for loading; in this class it is only stored and returned.
     */
    private IlvThreadMonitoringData monitoringData;

    @Override
    protected boolean isSourceDataAvailable() {
        // With neither a filename nor a URL, the source counts as available.
        boolean available = true;
        if (filename != null) {
            try {
                // The filename is first tried as a URL and opened, then closed at once. For
                // example, a string beginning with "file:" is opened as a URL, while
                // "data/roads.dat" is malformed as a URL and falls through to the file test.
                InputStream is = IlvURLUtil.openStream(new URL(filename));
                is.close();
            } catch (MalformedURLException e) {
                try {
                    // A plain path counts as available when the file exists; a SecurityException
                    // during the check counts as unavailable.
                    available = new File(filename).exists();
                } catch (SecurityException _e) {
                    available = false;
                }
            } catch (IOException e) {
                available = false;
            }
        } else if (url != null) {
            try {
                // The URL counts as available only if a stream to it can be opened.
                InputStream is = IlvURLUtil.openStream(url);
                is.close();
            } catch (IOException e) {
                available = false;
            }
        }
        return available;
    }
    
    public URL getURL() {
        return url;
    }
    
    /**
     * Only replaces the field; an existing feature iterator is not rebuilt.
     */
    public void setURL(URL url) {
        this.url = url;
    }
    
    /**
     * Insert the child layer into layer depending on its order property.
     */
    protected void addLayer(IlvMapLayer layer, IlvMapLayer child) {
        // Adds the parent at the tree root if it is not yet in the tree. The child is then
        // inserted at the index of the first sibling whose order is greater than its own, so
        // children with equal order keep the order in which they were added. Example: sibling
        // orders 0, 2, 2, 4 and a new child of order 2 gives index 3. When the child has no order
        // or no greater sibling exists, -1 is passed.
        IlvMapLayerTreeModel treeModel = IlvMapLayerTreeProperty
                .GetMapLayerTreeModel(getManager());

        if (layer.getNode() == null) {
            treeModel.addChild(null, layer);
        }
        int order = -1;
        if (child.getManagerLayer() != null) {
            Number val = getLayerOrder(child);
            if (val != null) {
                order = val.intValue();
            }
        }
        int idx = -1;
        if (order != -1) {
            IlvMapLayer[] l = layer.getChildren();
            for (int i = 0; i < l.length; i++) {
                IlvMapLayer child_i = l[i];
                if (child_i.getManagerLayer() != null) {
                    Number val = getLayerOrder(child_i);
                    if (val != null) {
                        int order_i = val.intValue();
                        if (order_i > order) {
                            idx = i;
                            break;
                        }
                    }
                }
            }
        }
        treeModel.addChild(layer, child, idx);
    }

    /**
     * Property name under which the order value is stored on a manager layer.
     */
    private static final String ORDER_PROPERTY_KEY = "__order__";

    /**
     * Sets the layer's order.
     */
    protected void setLayerOrder(IlvMapLayer layer, Integer order) {
        // Does nothing on a layer that has no manager layer yet.
        IlvManagerLayer managerLayer = layer.getManagerLayer();
        if (managerLayer != null) {
            managerLayer.setProperty(ORDER_PROPERTY_KEY, order);
        }
    }

    /**
     * Returns the layer's order. 
     */
    protected Integer getLayerOrder(IlvMapLayer layer) {
        // Returns null when there is no manager layer or the stored property is not an Integer.
        Integer order = null;
        if (layer.getManagerLayer() != null) {
            Object val = layer.getManagerLayer().getProperty(ORDER_PROPERTY_KEY);
            if (val instanceof Integer) {
                order = (Integer) val;
            }
        }
        return order;
    }

}
