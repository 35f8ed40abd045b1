package ilog.views.maps.datasource;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLookAheadFeatureIterator;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapFreeTile;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.IlvMapTileLoader;
import ilog.views.maps.format.shapefile.IlvDBFReader;
import ilog.views.maps.format.shapefile.IlvShapeFileTileLoader;
import ilog.views.maps.format.shapefile.IlvShapeSpatialIndex;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvThreadedTileLoader;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This data source is used to read a shapefile data where the data is loaded
 * tile by tile. A shapefile is a vector data format for geographical
 * information system (GIS) software developed by ESRI.
 * The format lets the user define simple features as points, polylines, and
 * polygons. It is possible to associate attribute information with shapes. The
 * shapefile data format is actually composed of:
 * <ul>
 * <li>a main file (.shp) which is the main file containing the data
 * <li>an index file (.shx) which includes the offset in the main file (.shp)
 * <li>an attribute file (.dbf)
 * <li>an optional index file (.idx) which contains the spatial index of the
 * shapefile.
 * </ul>
 * <p>
 * If indicated, the attributes are fetched from the .dbf file included in the
 * shapefile and are used to create an attribute info object (see
 * {@link ilog.views.maps.IlvAttributeInfoProperty IlvAttributeInfoProperty})
 * which is set on the style of the corresponding
 * {@link ilog.views.maps.beans.IlvMapLayer IlvMapLayer}.
 * <p>
 * The {@link #setMultiThreaded(boolean) multithreaded} mode indicates whether
 * more than one thread is used to load the tiles.
 */

public class IlvTiledShapeDataSource extends IlvShapeDataSource {

    /**
     * Persistent field name that defines if the data source is using multi
     * threading to load the data.
     */
    final static String MULTI_THREADED_PROPERTY = "multithreaded";
    private IlvAttributeInfoProperty attributeInfo;

    private boolean multiThreaded = true;

    /**
     * Creates a new data source associated with the given shapefile name.
     */
    public IlvTiledShapeDataSource(String filename) {
        super(filename);
        attachStyleListener();
    }

    /**
     * Creates a new data source associated with the given shapefile URL.
     */
    public IlvTiledShapeDataSource(URL url) {
        super(url);
        attachStyleListener();
    }

    /**
     * Reads a data source from the given stream.
     */
    public IlvTiledShapeDataSource(IlvInputStream stream)
        throws IlvReadFileException, MalformedURLException
    {
        super(stream);
        try {
            // Streams without this field keep the default value, true.
            multiThreaded = stream.readBoolean(MULTI_THREADED_PROPERTY);
        } catch (IlvFieldNotFoundException ex) {
        }
        attachStyleListener();
        // disable multithreading when used while generating image
        if (stream instanceof IlvMapInputStream) {
            // The flag is a Boolean that may be null, so it is unboxed only after the null check.
            Boolean b = ((IlvMapInputStream)stream).isGeneratingImage();
            if (b != null && b)
                multiThreaded = false;
        }
    }

    /**
     * Writes this data source to the given stream.
     */
    @Override
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write(MULTI_THREADED_PROPERTY, multiThreaded);
    }


    /**
     * Creates a new data source associated with the given shapefile name and
     * the attach attributes property.
     * 
     * @param attachAttributes
     *            A boolean value indicating whether the attributes contained
     *            in the dbf file must be fetched or not.
     */
    public IlvTiledShapeDataSource(String filename, boolean attachAttributes)
    {
        this(filename);
        setAttachingAttributes(attachAttributes);
        // The chained constructor has already attached the listener, but attributes were not yet
        // enabled then. This call loads the attribute info now that attaching is on. The listener
        // check keeps it from being registered twice.
        attachStyleListener();
    }

    /**
     * Creates a new data source associated with the given shapefile URL and the
     * attach attributes property.
     * 
     * @param attachAttributes
     *            A boolean value indicating whether the attributes contained
     *            in the dbf file must be fetched or not.
     */
    public IlvTiledShapeDataSource(URL url, boolean attachAttributes) {
        this(url);
        setAttachingAttributes(attachAttributes);
        attachStyleListener();
    }

    public IlvTiledShapeDataSource(String shpFileName, String dbfFileName,
                                   String shxFileName, String idxFileName) {
        super(shpFileName, dbfFileName, shxFileName, idxFileName);
        attachStyleListener();
    }

    public IlvTiledShapeDataSource(URL shpURL, URL dbfURL, URL shxURL,
                                   URL idxURL) {
        super(shpURL, dbfURL, shxURL, idxURL);
        attachStyleListener();
    }

    private IlvAttributeInfoProperty initDefaults()
        throws IOException
    {
        // The attribute info is read once and cached. It stays null when attaching is off or no
        // dbf is set. If both a dbf file name and a dbf URL are set, the URL's result replaces the
        // file's.
        if (attributeInfo == null) {
            if ((getDbfFilename() != null) &&
                isAttachingAttributes()) {
                IlvDBFReader reader = new IlvDBFReader(getDbfFilename());
                try {
                    attributeInfo = reader.getAttributeInfo();
                } finally {
                    // Disposed in finally so the reader is released even when reading the
                    // attribute info throws.
                    reader.dispose();
                }
            }
            if ((getDbfURL() != null) &&
                isAttachingAttributes()) {
                IlvDBFReader reader = new IlvDBFReader(getDbfURL());
                try {
                    attributeInfo = reader.getAttributeInfo();
                } finally {
                    reader.dispose();
                }
            }
        }
        return attributeInfo;
    }

    PropertyChangeListener styleListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                // Only a change of the layer's style is handled, so a newly set style also gets
                // the cached attribute info.
                if ("_IlvLayerStylePropertyName".equals(event.getPropertyName())) {
                    IlvMapStyle style = ((IlvMapLayer)event.getSource()).getStyle();
                    try {
                        // The second initDefaults call returns the cached value and reads no file.
                        if (style != null &&
                            initDefaults() != null) {
                            try {
                                style.setAttributeInfo(initDefaults());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };


    /**
     * Any failure here, including reading the dbf, is printed and never stops construction. The
     * listener is added at most once per layer.
     */
    private void attachStyleListener() {
        try {
            IlvMapLayer l = getInsertionLayer();
            IlvMapStyle style = l.getStyle();

            if (style != null) style.setAttributeInfo(initDefaults());
            // The constructors chain into one another and each calls this method, so the listener
            // must not be added again.
            if (!l.hasPropertyListener(styleListener)) {
                l.addPropertyChangeListener(styleListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null.
     */

    @Override
    public IlvMapReusableFeatureIterator getFeatureIterator() {
        // Features come from the tile loader installed by start, one tile at a time, not through
        // this iterator.
        return null;
    }

    /**
     * Reset current data (tiles).
     */
    @Override
    public void reset() {
        // Order matters: in-memory tiles are dropped and threaded loading is switched off before
        // the loader is detached and the base reset runs.
        IlvManagerLayer l = getInsertionLayer().getManagerLayer();

        if (l instanceof IlvTiledLayer) {
            // clear memory tiles
            ((IlvTiledLayer)l).getTileController().removeAllFreeTiles();
            // clear tiling loader
            IlvTileLoader loader = ((IlvTiledLayer)l).getTileLoader();
            if (loader instanceof IlvThreadedTileLoader)
                ((IlvThreadedTileLoader)loader).setThreaded(false, true);
            ((IlvTiledLayer)l).setTileLoader(null);
        }
        super.reset();
    }

    /**
     * Start the loading of tiles. We first create the tile loader, set it on
     * the tiled layer and then add the tiles.
     */
    @Override
    public void start()
        throws Exception
    {
        IlvMapLayer insertionLayer = getInsertionLayer();
        try {

            // Create the loader
            IlvShapeFileTileLoader loader = null;
            if (getShpFilename() != null) {
                String dbf;
                // A null dbf makes the loader read no attributes, which matches the attach
                // setting.
                if (isAttachingAttributes())
                    dbf = getDbfFilename();
                else
                    dbf = null;
                // With a filter set, the loader wraps every tile iterator so that only features
                // accepted by the filter are returned.
                if (getFilter() == null)
                    loader = new IlvShapeFileTileLoader(getShpFilename(),
                                                        dbf,
                                                        getShxFilename(),
                                                        getIdxFilename());
                else
                    loader = new FilteredShapeFileTileLoader(getFilter(),
                                                             getShpFilename(),
                                                             dbf,
                                                             getShxFilename(),
                                                             getIdxFilename());
            } else if (getShapeURL() != null) {
                URL dbf;
                if (isAttachingAttributes())
                    dbf = getDbfURL();
                else
                    dbf = null;
                if (getFilter() == null)
                    loader = new IlvShapeFileTileLoader(getShapeURL(),
                                                        dbf,
                                                        getShxURL(),
                                                        getIdxURL());
                else
                    loader = new FilteredShapeFileTileLoader(getFilter(),
                                                             getShapeURL(),
                                                             dbf,
                                                             getShxURL(),
                                                             getIdxURL());
            }

            if (loader != null) {
                // The loader is set up with the data source's coordinate system, string interning
                // and encoding before any tile is loaded.
                loader.setCoordinateSystem(getCoordinateSystem());
                loader.setInterningStringAttributes
                    (isInterningStringAttributes());
                loader.setStringEncoding(getStringEncoding());
            }
           
            IlvAttributeInfoProperty attributes = null;
            try {
                // Set the feature renderer
                IlvFeatureRenderer r = getFeatureRenderer();
                if (loader != null) {
                    ((IlvMapTileLoader) loader).setFeatureRenderer(r);
                }
            } catch (Exception e) {
                e.printStackTrace();              
            }
            if (loader != null) {
                loader.getTileOrigin();
            }

            IlvTiledLayer l = getTiledLayer();

            // add tiled loader
            IlvThreadedTileLoader loaderThread
                = new IlvThreadedTileLoader(loader,isMultiThreaded());
            loaderThread.setThreadPriority(Thread.MIN_PRIORITY);
            l.setTileLoader(loaderThread);

            // This transformation maps from the data's coordinate system into the manager's, and
            // addTiles uses it to place each tile.
            IlvCoordinateSystem cs2 = IlvCoordinateSystemProperty
                .GetCoordinateSystem(getManager());
            IlvCoordinateTransformation ct = IlvCoordinateTransformation
                .CreateTransformation(getCoordinateSystem(), cs2);
            addTiles(loader,l.getTileController(), ct);
        } catch (IOException e) {
            // A failed load is only printed. The listeners below are still notified.
            e.printStackTrace();
        }
        // notify listeners
        callListeners(new DataSourceEvent(this));
    }

    /**
     * Returns the Views manager layer that contains the rendered features.
     * 
     * @return the Views manager layer that contains the rendered features.
     */
    public IlvTiledLayer getTiledLayer() {
        // The cast relies on initInsertionLayer having inserted an IlvTiledLayer. Any other
        // manager layer throws ClassCastException.
        return (IlvTiledLayer)getInsertionLayer().getManagerLayer();
    }

    /**
     * Initialize the provided map layer.
     * 
     * @param layer
     *            The layer that this data source will use as an insertion
     *            layer.
     */
    @Override
    protected void initInsertionLayer(IlvMapLayer layer) {
        // add tiled layer
        layer.insert(new IlvTiledLayer(new IlvRect(),null,1));
    }

    private void addTiles(IlvShapeFileTileLoader loader,
                          IlvTileController tileController,
                          IlvCoordinateTransformation ct) {
        IlvRect origin = loader.getTileOrigin();
        IlvCoordinate upperLeftCoordinate = loader.getUpperLeftCorner();
        IlvCoordinate lowerRightCoordinate = loader.getLowerRightCorner();
        IlvRect tileBBox = new IlvRect();

        // Create a tiled layer (not as rendering layer, just used to
        // create tiles)
        IlvTiledLayer l = new IlvTiledLayer(origin,new IlvDefaultTileCache(0));

        // These stay 0 as the lower bounds whenever the spatial index is read successfully.
        int minImin = 0;
        int maxImax = 0;
        int minJmin = 0;
        int maxJmax = 0;
        boolean calculate = true;
        // First, try to get indexes from the spatial index file.
        if (loader.getSpatialIndexFilename() != null) {
            try {
                IlvShapeSpatialIndex index = 
                    new IlvShapeSpatialIndex(loader.getSpatialIndexFilename());
                // With a spatial index, i and j always start at 0 and stop at the index count
                // minus 1; for 10 columns, i runs from 0 through 9.
                maxImax = index.getColumnCount() - 1;
                maxJmax = index.getRowCount() - 1;
                // Cleared only after both counts are read, so a failed read still leaves the
                // computed fallback in force.
                calculate = false;
            } catch (IOException ioex) {
                // fall back to computing the indexes
            }
        } else if (loader.getSpatialIndexURL() != null) {
            try {
                IlvShapeSpatialIndex index = 
                    new IlvShapeSpatialIndex(loader.getSpatialIndexURL());
                maxImax = index.getColumnCount() - 1;
                maxJmax = index.getRowCount() - 1;
                calculate = false;
            } catch (IOException ioex) {
                // fall back to computing the indexes
            }
        }
        if (calculate) {
            // The grid works with y negated. An upper-left corner of (0, 50) and a lower-right
            // corner of (40, 10) give a rectangle at x 0, y -50, 40 wide and 40 high.
            int[] indexes =
                l.getTileController().getTileIndexes(new IlvRect
                                                     ((float) upperLeftCoordinate.x,
                                                      -(float) upperLeftCoordinate.y,
                                                      (float) (lowerRightCoordinate.x - upperLeftCoordinate.x),
                                                      (float) (upperLeftCoordinate.y - lowerRightCoordinate.y)));

            // compute tiles indexes min and max in x and y
            minImin = indexes[0];
            maxImax = indexes[1];
            minJmin = indexes[2];
            maxJmax = indexes[3];
        }
        // for each tile
        for (int i = minImin; i <= maxImax; i++) {
            for (int j = minJmin; j <= maxJmax; j++) {
                // create a memory tile with its projected bottom left
                // and upper right corners
                l.getTileController().tileBBox(i, j, tileBBox);
                // The y values are negated again to undo the flip used by the grid, so the bounds
                // are computed in the data's own orientation before transforming into the
                // manager's system.
                IlvRect rect = IlvMapUtil
                    .computeTransformedBounds(ct.getTransform(),
                                              tileBBox.getMinX(),
                                              -tileBBox.getMinY(),
                                              tileBBox.getMaxX(),
                                              -tileBBox.getMaxY(),
                                              true, 10);
                // The transformed rectangle's origin is taken as the bottom-left corner. A rect at
                // (5, 2) that is 3 wide and 4 high gives an upper-right corner of (8, 6).
                Point2D.Double bottomLeftCorner = new Point2D.Double
                    (rect.getX(), rect.getY());
                Point2D.Double upperRightCorner = new Point2D.Double
                    (bottomLeftCorner.getX() + rect.getWidth(),
                     bottomLeftCorner.getY() + rect.getHeight());

                // Tiles go into the rendering layer's controller under the same (i, j) indexes
                // that the throwaway layer computed.
                tileController.addTile(new IlvMapFreeTile(bottomLeftCorner,
                                                          upperRightCorner,
                                                          tileController,
                                                          i, j));
            }
        }
    }

    /**
     * Returns a string describing the shapefile name associated with this data
     * source.
     * 
     * @return a string describing the shapefile name associated with this data
     *         source.
     */
    @Override
    public String toString() {
        String cname = getClass().toString();
        // Keeps the text after the last dot, so "class a.b.Foo" becomes "Foo". For a URL-based
        // source the file name part prints as "null".
        cname = cname.substring(cname.lastIndexOf('.') + 1);
        return cname + " " + getShpFilename();
    }

    /**
     * Returns a boolean value indicating whether the more than one thread is
     * used to load the shapefile data. The default value is true.
     * 
     * @return a boolean value indicating whether the more than one thread is
     *         used to load the shapefile data.
     * @see #setMultiThreaded(boolean)
     */
    public boolean isMultiThreaded() {
        return multiThreaded;
    }

    /**
     * Indicates whether more than one thread can be used to load the shapfile
     * data.
     * 
     * @param multiThreaded
     *            A boolean value. If it is true, more than one thread can be
     *            used at the same time to load the shapefile data.
     * @see #isMultiThreaded()
     */
    public void setMultiThreaded(boolean multiThreaded) {
        this.multiThreaded = multiThreaded;
    }

    /**
     * A shapefile tile loader that passes each tile's features through a criterion filter. The
     * filter is written with the loader and read back under the field name "filter".
     */
    static public class FilteredShapeFileTileLoader
        extends IlvShapeFileTileLoader
    {
        final IlvHierarchicalDataSource.CriterionFilter filter;
        public FilteredShapeFileTileLoader(IlvInputStream stream)
            throws IlvReadFileException, IOException {
            super(stream);
            IlvHierarchicalDataSource.CriterionFilter scf = null;
            try {
                // Streams without a filter field give a null filter, and every feature then
                // passes.
                scf = (IlvHierarchicalDataSource.CriterionFilter)stream.readPersistentObject("filter");
            } catch (IlvFieldNotFoundException ex) {
            }
            filter = scf;
        }

        public FilteredShapeFileTileLoader(IlvHierarchicalDataSource.CriterionFilter filter,
                                           String shapeFileName,
                                           String attributeFileName,
                                           String spatialIndexFileName,
                                           String shapePointProjectedIndexName)
            throws IOException {
            super(shapeFileName, attributeFileName,
                  spatialIndexFileName,
                  shapePointProjectedIndexName);
            this.filter = filter;
        }

        public FilteredShapeFileTileLoader(IlvHierarchicalDataSource.CriterionFilter filter,
                                           URL shapeURL,
                                           URL attributeURL,
                                           URL spatialIndexURL,
                                           URL shapePointProjectedIndexURL)
            throws IOException {
            super(shapeURL, attributeURL,
                  spatialIndexURL,
                  shapePointProjectedIndexURL);
            this.filter = filter;
        }

        /**
         * Returns the iterator on the features in the input of the loader.
         * @param tile Tile to load in the loader.
         * @return The iterator on the features in the specified tile.
         */
        @Override
        public IlvMapFeatureIterator getFeatureIterator(IlvTile tile)
            throws Exception {
            IlvMapFeatureIterator it = super.getFeatureIterator(tile);
            // The wrapper matches the look-ahead type of the iterator it wraps, so callers that
            // test for IlvLookAheadFeatureIterator still find it.
            if (it instanceof IlvLookAheadFeatureIterator)
                return new FilteredLookAheadDelegateIterator
                    (filter, (IlvLookAheadFeatureIterator)it);
            else
                return new FilteredDelegateIterator(filter, it);
        }

        @Override
        public void write(IlvOutputStream stream) throws IOException {
            super.write(stream);
            stream.write("filter", filter);
        }

    }

    /**
     * The look-ahead calls go straight to the wrapped iterator and do not apply the filter.
     */
    static private final class FilteredLookAheadDelegateIterator
        extends FilteredDelegateIterator
        implements IlvLookAheadFeatureIterator
    {
        FilteredLookAheadDelegateIterator(IlvHierarchicalDataSource.CriterionFilter filter,
                                          IlvLookAheadFeatureIterator it) {
            super(filter, it);
        }

        public Object getNextFeatureId() throws IOException {
            return ((IlvLookAheadFeatureIterator)this.it).getNextFeatureId();
        }

        public boolean skipNextFeature() throws IOException {
            return ((IlvLookAheadFeatureIterator)this.it).skipNextFeature();
        }
    }

    static private class FilteredDelegateIterator
        implements IlvMapFeatureIterator
    {
        final protected IlvMapFeatureIterator it;
        final protected IlvHierarchicalDataSource.CriterionFilter filter;

        FilteredDelegateIterator(IlvHierarchicalDataSource.CriterionFilter filter,
                                 IlvMapFeatureIterator it) {
            this.filter = filter;
            this.it = it;
        }

        /**
         * Features for which the filter returns a null value are skipped. A null filter passes
         * every feature, and null is returned once the wrapped iterator is exhausted.
         */
        public IlvMapFeature getNextFeature() throws IOException {
            IlvMapFeature feature = it.getNextFeature();
            if (filter != null) {
                while (feature != null &&
                       filter.getValue(feature) == null) {
                    feature = it.getNextFeature();
                }
            }
            return feature;
        }

        /**
         * Disposing this wrapper disposes the wrapped iterator.
         */
        public void dispose() {
            it.dispose();
        }

        public IlvCoordinateSystem getCoordinateSystem() {
            return it.getCoordinateSystem();
        }

        public IlvFeatureRenderer getDefaultFeatureRenderer() {
            return it.getDefaultFeatureRenderer();
        }

        public IlvCoordinate getLowerRightCorner() {
            return it.getLowerRightCorner();
        }

        public IlvCoordinate getUpperLeftCorner() {
            return it.getUpperLeftCorner();
        }

        public boolean isGeoreferenced() {
            return it.isGeoreferenced();
        }


    }


}
