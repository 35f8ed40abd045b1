/*
 * Serves a shapefile as a grid of tiles. At construction, init reads the data bounds and loads a
 * spatial index, or builds one with a 10 by 10 grid of cells. For each tile, getFeatureIterator
 * looks up the shape ids of the index cell and sorts them. It then opens new shape and table
 * readers, and a TileIterator walks the ids either by direct offset (shx) or by skipping forward
 * through the file. The loader is persistent: write saves the file names, URLs, interning flag,
 * encoding and coordinate system under keys that the stream constructor reads back.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.format.IlvMapTileLoader;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.tiling.IlvTile;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

/**
 * A tile loader of a shapefile. Its tiles form a grid that starts at the
 * upper-left corner of the data, with y pointing down (see
 * {@link #getTileOrigin()}), and tile (i, j) holds the shapes that the cell
 * (i, j) of the spatial index lists. The spatial index is the
 * <code>.idx</code> file when there is one; otherwise it is built in memory
 * from the bounds of the shapes, with 10 by 10 cells over the data.
 */
public class IlvShapeFileTileLoader extends IlvMapTileLoader {

    /**
     * Columns and rows of a built index; cell() clamps indexes to 0 to CELLS minus 1.
     */
    private static final int CELLS = 10;

    /**
     * Set by the file constructor or the stream constructor; openSHP prefers shpFilename when both
     * it and shpURL are set.
     */
    private String shpFilename, dbfFilename, shxFilename, idxFilename;
    private URL shpURL, dbfURL, shxURL, idxURL;
    private IlvCoordinateSystem coordinateSystem;
    private boolean interning;
    private String encoding;
    private IlvCoordinate upperLeft, lowerRight;
    /**
     * Built or loaded once by init and never replaced; getTileOrigin and getFeatureIterator depend
     * on it.
     */
    private IlvShapeSpatialIndex index;
    // whether the shapes are read through the shx offsets
    private boolean randomAccess;

    /**
     * Creates a loader of files. The dbf (attributes), shx (record offsets)
     * and idx (spatial index) files may be <code>null</code>.
     */
    public IlvShapeFileTileLoader(String shpFilename, String dbfFilename,
                                  String shxFilename, String idxFilename)
        throws IOException {
        this.shpFilename = shpFilename;
        this.dbfFilename = dbfFilename;
        this.shxFilename = shxFilename;
        this.idxFilename = idxFilename;
        // Opens the shapefile immediately to read its bounds, so a bad path fails here rather than
        // at the first tile.
        init();
    }

    /**
     * Creates a loader of URLs. The dbf and idx URLs may be <code>null</code>.
     */
    public IlvShapeFileTileLoader(URL shpURL, URL dbfURL, URL shxURL, URL idxURL)
        throws IOException {
        this.shpURL = shpURL;
        this.dbfURL = dbfURL;
        this.shxURL = shxURL;
        this.idxURL = idxURL;
        init();
    }

    /**
     * Reads a loader from a stream.
     */
    public IlvShapeFileTileLoader(IlvInputStream stream)
        throws IlvReadFileException, IOException {
        // Each key missing from the stream leaves its field null, so a stream written with only
        // URLs yields a URL loader.
        shpFilename = readString(stream, "shp");
        dbfFilename = readString(stream, "dbf");
        shxFilename = readString(stream, "shx");
        idxFilename = readString(stream, "idx");
        shpURL = readURL(stream, "shpURL");
        dbfURL = readURL(stream, "dbfURL");
        shxURL = readURL(stream, "shxURL");
        idxURL = readURL(stream, "idxURL");
        interning = stream.readBoolean("interning");
        encoding = readString(stream, "encoding");
        try {
            // A missing "cs" field leaves the coordinate system null.
            coordinateSystem = (IlvCoordinateSystem)stream.readPersistentObject("cs");
        } catch (IlvFieldNotFoundException e) {
        }
        init();
    }

    private static String readString(IlvInputStream stream, String key)
        throws IlvReadFileException {
        try {
            // A missing field is not an error here; callers get null and treat the file as absent.
            return stream.readString(key);
        } catch (IlvFieldNotFoundException e) {
            return null;
        }
    }

    private static URL readURL(IlvInputStream stream, String key)
        throws IlvReadFileException, IOException {
        String s = readString(stream, key);
        // A malformed stored URL throws MalformedURLException, which is an IOException.
        return s == null ? null : new URL(s);
    }

    public void write(IlvOutputStream stream) throws IOException {
        String[] keys = {"shp", "dbf", "shx", "idx"};
        String[] names = {shpFilename, dbfFilename, shxFilename, idxFilename};
        URL[] urls = {shpURL, dbfURL, shxURL, idxURL};
        for (int i = 0; i < keys.length; i++) {
            // Only non-null values are written; the URL keys are the file keys plus "URL",
            // matching what readURL looks up.
            if (names[i] != null)
                stream.write(keys[i], names[i]);
            if (urls[i] != null)
                stream.write(keys[i] + "URL", urls[i].toExternalForm());
        }
        stream.write("interning", interning);
        if (encoding != null)
            stream.write("encoding", encoding);
        if (coordinateSystem != null)
            stream.write("cs", coordinateSystem);
    }

    public boolean isPersistent() {
        return true;
    }

    /**
     * Reads the bounds of the data and the spatial index, or builds it.
     */
    private void init() throws IOException {
        // Random access needs a local .shp and an existing local .shx; loaders built from URLs
        // always read shapes sequentially.
        randomAccess = shpFilename != null && shxFilename != null
            && new File(shxFilename).exists();
        // This reader is used only for bounds and index building and is closed in the finally
        // block, even when building fails.
        IlvSHPReader reader = openSHP();
        try {
            upperLeft = reader.getUpperLeftCorner();
            lowerRight = reader.getLowerRightCorner();
            // A local idx file takes precedence; an idx URL that cannot be read falls through to
            // building the index.
            if (idxFilename != null && new File(idxFilename).exists())
                index = new IlvShapeSpatialIndex(idxFilename);
            else if (idxURL != null) {
                try {
                    index = new IlvShapeSpatialIndex(idxURL);
                } catch (IOException e) {
                    // no index at this URL: it is built
                }
            }
            // The index is built only when neither a local index file nor the URL provided one.
            if (index == null)
                index = buildIndex(reader);
        } finally {
            reader.dispose();
        }
    }

    /**
     * Lists every shape in the cells its bounds meet.
     */
    private IlvShapeSpatialIndex buildIndex(IlvSHPReader reader) throws IOException {
        // Cell size over the data bounds, for example x from 0 to 100 and y from 50 down to 0 give
        // cells 10 wide and 5 high. A zero or negative extent uses 1, so cell() never divides by
        // zero.
        double w = (lowerRight.x - upperLeft.x) / CELLS;
        double h = (upperLeft.y - lowerRight.y) / CELLS;
        IlvShapeSpatialIndex built = new IlvShapeSpatialIndex(CELLS, CELLS, upperLeft,
                                                              w > 0 ? w : 1, h > 0 ? h : 1);
        Rectangle2D b = new Rectangle2D.Double();
        IlvMapFeature feature;
        // ids count every record in file order, including those skipped below, so they match the
        // shx offsets and the table record numbers.
        for (int id = 0; (feature = reader.getNextFeature()) != null; id++) {
            // Shapes without geometry are left out of every cell, yet their id is still used up.
            if (feature.getGeometry() == null)
                continue;
            feature.getGeometry().getBounds(b);
            // Columns grow to the right of upperLeft and rows grow downwards from it. Example with
            // cells 10 by 5 and top 50: x from 15 to 25 gives columns 1 to 2, and y from 40 to 48
            // gives rows 0 to 2.
            int imin = cell(b.getMinX() - upperLeft.x, built.getTileWidth());
            int imax = cell(b.getMaxX() - upperLeft.x, built.getTileWidth());
            int jmin = cell(upperLeft.y - b.getMaxY(), built.getTileHeight());
            int jmax = cell(upperLeft.y - b.getMinY(), built.getTileHeight());
            // A shape is listed in every cell its box meets, so it can belong to several tiles.
            for (int i = imin; i <= imax; i++)
                for (int j = jmin; j <= jmax; j++)
                    built.add(i, j, id);
        }
        return built;
    }

    private static int cell(double d, double size) {
        // floor before the cast sends small negative offsets to -1, and the clamp puts any shape
        // outside the bounds into the nearest edge cell.
        return Math.max(0, Math.min(CELLS - 1, (int)Math.floor(d / size)));
    }

    private IlvSHPReader openSHP() throws IOException {
        // The shx is passed only in random access mode, which getFeatureAt relies on.
        IlvSHPReader reader = shpFilename != null
            ? new IlvSHPReader(shpFilename, randomAccess ? shxFilename : null)
            : new IlvSHPReader(shpURL);
        // Every reader is opened with the current system, so setCoordinateSystem affects iterators
        // created after it.
        reader.setCoordinateSystem(coordinateSystem);
        return reader;
    }

    /**
     * Returns the iterator on the shapes of the tile, with their attributes
     * when there is a dbf.
     */
    public IlvMapFeatureIterator getFeatureIterator(IlvTile tile) throws Exception {
        // Cell indexes are the tile's column and row; a null result means the cell lists no shape.
        int[] ids = index.getIdArray(tile.getColumn(), tile.getRow());
        // Ascending order lets the sequential reader only move forward and puts duplicate ids next
        // to each other.
        if (ids != null)
            Arrays.sort(ids);
        // Each iterator owns its own readers; the iterator's dispose is what closes them.
        IlvSHPReader shp = openSHP();
        IlvDBFReader dbf = null;
        if (dbfFilename != null || dbfURL != null) {
            // A table file name wins over a table URL; interning and encoding are applied to each
            // new table reader.
            dbf = dbfFilename != null ? new IlvDBFReader(dbfFilename) : new IlvDBFReader(dbfURL);
            dbf.setInterningStringAttributes(interning);
            if (encoding != null)
                dbf.setStringEncoding(encoding);
        }
        // An empty cell gets an empty array, so its iterator returns null on the first call.
        return new TileIterator(ids == null ? new int[0] : ids, shp, dbf);
    }

    /**
     * Walks the sorted ids of one tile, reading each shape and, when there is a table, its record
     * with the same id.
     */
    private final class TileIterator implements IlvMapFeatureIterator {
        private final int[] ids;
        /**
         * Position in ids of the next id to read.
         */
        private int next;
        private final IlvSHPReader shp;
        private final IlvDBFReader dbf;

        TileIterator(int[] ids, IlvSHPReader shp, IlvDBFReader dbf) {
            this.ids = ids;
            this.shp = shp;
            this.dbf = dbf;
        }

        public IlvMapFeature getNextFeature() throws IOException {
            // an id listed twice in a cell is read once
            while (next > 0 && next < ids.length && ids[next] == ids[next - 1])
                next++;
            // Once every id has been used, every further call returns null.
            if (next >= ids.length)
                return null;
            int id = ids[next++];
            IlvMapFeature feature;
            // With an shx, each id is read at its offset, in any order.
            if (randomAccess)
                feature = shp.getFeatureAt(id);
            else {
                // Without one, records are skipped up to the id; because the ids are ascending the
                // reader never has to go back. Example: ids {3, 7} skip 0 to 2, read 3, skip 4 to
                // 6, then read 7.
                while (shp.getNextFeatureIndex() < id)
                    shp.skipNextFeature();
                feature = shp.getNextFeature();
            }
            if (feature != null && dbf != null) {
                // The record is looked up by the shape's id, so attributes match shapes even when
                // records are skipped.
                IlvFeatureAttributeProperty attributes = dbf.readRecord(id);
                feature.setAttributeInfo(attributes.getInfo());
                feature.setAttributes(attributes);
            }
            return feature;
        }

        /**
         * Closes only this iterator's readers, never the loader's index.
         */
        public void dispose() {
            shp.dispose();
            if (dbf != null)
                dbf.dispose();
        }

        public IlvCoordinateSystem getCoordinateSystem() {
            // The loader's system, the same value openSHP gave this iterator's reader unless
            // setCoordinateSystem ran afterwards.
            return coordinateSystem;
        }

        public IlvFeatureRenderer getDefaultFeatureRenderer() {
            return shp.getDefaultFeatureRenderer();
        }

        public IlvCoordinate getUpperLeftCorner() {
            // These are the bounds of the whole data set, not of the tile.
            return IlvShapeFileTileLoader.this.getUpperLeftCorner();
        }

        public IlvCoordinate getLowerRightCorner() {
            return IlvShapeFileTileLoader.this.getLowerRightCorner();
        }

        public boolean isGeoreferenced() {
            return shp.isGeoreferenced();
        }
    }

    /**
     * Returns the bounds of tile (0, 0), in the data's coordinates with y
     * negated: x, -y of the upper-left corner of the spatial index, and its
     * cell size.
     */
    public IlvRect getTileOrigin() {
        // y is negated because the tile grid's y points down; for example, origin (0, 50) with
        // cells 10 by 5 gives the rectangle (0, -50, 10, 5).
        IlvCoordinate o = index.getOrigin();
        return new IlvRect(o.x, -o.y, index.getTileWidth(), index.getTileHeight());
    }

    public IlvCoordinate getUpperLeftCorner() {
        // Returns a copy, so callers cannot change the loader's bounds.
        return new IlvCoordinate(upperLeft);
    }

    public IlvCoordinate getLowerRightCorner() {
        return new IlvCoordinate(lowerRight);
    }

    /**
     * Returns the spatial index file given to this loader, or <code>null</code>.
     */
    public String getSpatialIndexFilename() {
        // This is the name given to the loader, even when no such file exists and the index was
        // built.
        return idxFilename;
    }

    public URL getSpatialIndexURL() {
        return idxURL;
    }

    /**
     * Sets the coordinate system given to the features.
     */
    public void setCoordinateSystem(IlvCoordinateSystem cs) {
        // Only readers opened afterwards use it; the bounds and the index built by init keep the
        // old system.
        coordinateSystem = cs;
    }

    /**
     * Applied to the table reader of each iterator created afterwards, and saved by write.
     */
    public void setInterningStringAttributes(boolean interning) {
        this.interning = interning;
    }

    /**
     * null keeps the table reader's own encoding; the value is applied to each later iterator and
     * saved by write.
     */
    public void setStringEncoding(String encoding) {
        this.encoding = encoding;
    }
}
