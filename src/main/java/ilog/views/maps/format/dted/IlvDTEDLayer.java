/*
 * Shows DTED elevation cells as tiles of a tiled layer. Every constructor installs a
 * DTEDTileLoader. When a tile is needed, load turns the tile's column and row into a longitude and
 * latitude, builds a relative file name with getFileName, and opens an IlvDTEDReader from the
 * directory or, failing that, the URL. It then adds the graphic made by the layer's renderer to
 * the tile. The lowerCaseNames flag is shared by getFileName and the loader: it is detected from a
 * directory listing, or settled for a URL by trying the lower case name and then the upper case
 * one. All layers share one static tile cache.
 */
package ilog.views.maps.format.dted;

import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.rendering.IlvDefaultRasterRenderer;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileCache;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A layer showing data from a collection of files in DTED format.
 * To do that, it uses an IlvTiledLayer.
 * <p>
 * Each tile covers one degree of longitude and latitude.
 * <p>
 * You can find more information on the serialization and performances of this
 * layer in IlvTiledLayer.
 */
public class IlvDTEDLayer extends IlvTiledLayer
{
    /**
     * The two value constructors clamp this to 0 or 1, and getFileName appends it to the
     * extension, so level 1 gives names ending in ".dt1".
     */
    private int dtedLevel = 0;
    /**
     * The loader reads from dirName whenever it is non-null and only falls back to url when
     * dirName is null.
     */
    private String dirName = null;
    private URL url = null;
    private IlvFeatureRenderer rasterRenderer = null;
    /**
     * Created by the first call to getTileCache and shared by every IlvDTEDLayer.
     */
    private static IlvDefaultTileCache tileCache = null;
    /**
     * Null means the naming case is not decided yet, and getFileName then builds lower case names.
     */
    private Boolean lowerCaseNames = null;
    /**
     * Holds the last name built by the loader and is overwritten on every tile load.
     */
    private String fileName = "";

    /**
     * Constructor for the class, a layer is created to hold the specified
     * DTED files.
     * @param dirName The name of the directory holding the DTED files.
     * @param dtedLevel The DTED resolution level (0 or 1).
     */
    public IlvDTEDLayer(String dirName, int dtedLevel) {
        // getTileCache is static, so it can run before super returns and hand every layer the same
        // cache.
        super(new IlvRect(0, 0, 1, 1), getTileCache());
        ((IlvTiledLayer) this).getTileController().setTileLoader(new DTEDTileLoader());
        this.dirName = dirName;
        // For example, a level of 2 becomes 1, and 0 or -1 becomes 0.
        if (dtedLevel >= 1){
            this.dtedLevel = 1;
        } else {
            this.dtedLevel = 0;
        }
        // Only the directory constructor inspects names up front; the URL constructor leaves the
        // case undecided until the first tile is loaded.
        detectNamingCase();
        rasterRenderer = getRasterRenderer();
    }

    /**
     * Constructor for the class, a layer is created to hold the specified
     * DTED files.
     * @param url The URL pointing to the directory holding the DTED files.
     * @param dtedLevel The DTED resolution level (0 or 1).
     */
    public IlvDTEDLayer(URL url, int dtedLevel) {
        super(new IlvRect(0, 0, 1, 1), getTileCache());
        ((IlvTiledLayer) this).getTileController().setTileLoader(new DTEDTileLoader());
        this.url = url;
        if (dtedLevel >= 1){
            this.dtedLevel = 1;
        } else {
            this.dtedLevel = 0;
        }
        rasterRenderer = getRasterRenderer();
    }

    /**
     * Constructor for reading from an input stream.
     * @param stream The input stream.
     * @exception IlvReadFileException Raised if an error occurred while reading
     * the stream.
     */
    public IlvDTEDLayer(IlvInputStream stream)
        throws IlvReadFileException
    {
        super(stream);
        // Any naming case from before the layer was saved is discarded and detected again below.
        lowerCaseNames = null;
        // Unlike the value constructors, the level read here is not clamped.
        dtedLevel = stream.readInt("dtedLevel");		
        // write stores an empty string when there is no URL; the URL constructor then throws, so
        // url ends up null.
        try {
            url = new URL(stream.readString("url"));
        } catch (Exception exc){
            url = null;
        }
        dirName = stream.readString("dirName");
        // An empty string is what write stores for a missing directory.
        if (dirName.equals(""))
            dirName = null;
        else
            detectNamingCase();
        // write leaves out the Renderer field when the renderer is not persistent, so a missing
        // field falls back to a default raster renderer.
        try {
            rasterRenderer =
                (IlvFeatureRenderer) stream.readPersistentObject("Renderer");
        } catch (IlvFieldNotFoundException exc){
            rasterRenderer = getRasterRenderer();
        }
        ((IlvTiledLayer) this).getTileController().setTileLoader(new DTEDTileLoader());
    }

    // Since we'd like the Caches to be shared among the different instances of
    // IlvDTEDLayer but since we don't need to persist a Cache, we fill our
    // static tileCache if it isn't filled yet and return the tileCache.
    private static IlvTileCache getTileCache(){
        // Not synchronized: the cache is created on the first call and reused after that.
        if (tileCache == null)
            tileCache = new IlvDefaultTileCache(8);
        return tileCache;
    }

    // Guesses from the first entry of the directory whether file names
    // are written in lower case or in upper case.
    private void detectNamingCase(){
        // Only the first character of the first listed name decides. File.list gives no order, and
        // if the directory cannot be listed or is empty, lowerCaseNames keeps its previous value.
        if (dirName != null) {
            String[] contents = new File(dirName).list();
            if (contents != null && contents.length != 0){
                if (Character.isLowerCase(contents[0].charAt(0)))
                    lowerCaseNames = Boolean.TRUE;
                else
                    lowerCaseNames = Boolean.FALSE;
            }
        }
    }

    /**
     * Writing operator for this class.
     * You should never call this method, as it is automatically called
     * when the object persists. However if this object contains a sub-object
     * that is not one of the library's classes, you must provide the write
     * method on the sub-object if you want persistency.
     * @param stream The output stream.
     * @exception IOException Raised if an error occurred while writing
     * the stream.
     */
    @Override
    public void write(IlvOutputStream stream)
        throws IOException
    {
        // The fields must be written in the order the stream constructor reads them: dtedLevel,
        // url, dirName, then an optional Renderer.
        super.write(stream);
        stream.write("dtedLevel", dtedLevel);
        if (url != null)
            stream.write("url", url.toString());
        else
            stream.write("url", "");
        if (dirName != null) {
            stream.write("dirName", dirName);
        } else {
            stream.write("dirName", "");
        }
        if (rasterRenderer != null && rasterRenderer.isPersistent())
            stream.write("Renderer", rasterRenderer);
    }

    /**
     * Changes the IlvFeatureRenderer this layer uses to render features.
     */
    public void setRasterRenderer(IlvFeatureRenderer obj){
        // A null value is replaced by a new default renderer on the next getRasterRenderer call.
        rasterRenderer = obj;
    }

    /**
     * Queries the IlvFeatureRenderer this layer uses to render features.
     * A default raster renderer is created if none is set.
     */
    public IlvFeatureRenderer getRasterRenderer(){
        if (rasterRenderer == null)
            rasterRenderer = new IlvDefaultRasterRenderer();
        return rasterRenderer;
    }

    // Returns a filename holding data of the specified coordinates.
    // Names are in lower case unless upper case names were detected.
    public String getFileName(int latitude, int longitude){
        // The longitude is padded to three digits and the latitude to two, and they are joined by
        // a slash. For example, latitude 45 and longitude -7 in lower case at level 0 give
        // "w007/n45.dt0", while latitude -3 and longitude 120 in upper case at level 1 give
        // "E120/S03.DT1".
        String absoluteName = "";
        // We treat longitude first.
        if (longitude < 0){
            int absLongitude = -longitude;
            // An undecided case counts as lower case, here and in the three checks below.
            if (lowerCaseNames == null || lowerCaseNames.equals(Boolean.TRUE))
                absoluteName += "w";
            else
                absoluteName += "W";
            if (absLongitude < 10)
                absoluteName += "00";
            else if (absLongitude < 100)
                absoluteName += "0";
            absoluteName += absLongitude;
        } else {
            if (lowerCaseNames == null || lowerCaseNames.equals(Boolean.TRUE))
                absoluteName += "e";
            else
                absoluteName += "E";
            if (longitude < 10)
                absoluteName += "00";
            else if (longitude < 100)
                absoluteName += "0";
            absoluteName += longitude;
        }
        // now we treat latitude.
        if (latitude < 0){
            int absLatitude = Math.abs(latitude);
            if (lowerCaseNames == null || lowerCaseNames.equals(Boolean.TRUE)) {
                absoluteName += "/s";
                if (absLatitude < 10)
                    absoluteName += "0";
                absoluteName += absLatitude + ".dt"+dtedLevel;
            } else {
                absoluteName += "/S";
                if (absLatitude < 10)
                    absoluteName += "0";
                absoluteName += absLatitude + ".DT"+dtedLevel;
            }
        } else {
            if (lowerCaseNames == null || lowerCaseNames.equals(Boolean.TRUE)) {
                absoluteName += "/n";
                if (latitude < 10)
                    absoluteName += "0";
                absoluteName += latitude + ".dt"+dtedLevel;
            } else {
                absoluteName += "/N";
                if (latitude < 10)
                    absoluteName += "0";
                absoluteName += latitude + ".DT"+dtedLevel;
            }
        }
        return absoluteName;
    }


    // Implementation of our IlvTileLoader.
    final class DTEDTileLoader implements IlvTileLoader {

        // Returns true if the loader is persistent, therefore if the method
        // write should be called when writing the Layer.
        public boolean isPersistent() { return false;}

        // Nothing to write, the loader is not persistent.
        public void write(IlvOutputStream out) { }

        /**
         * Loads the DTED file matching the column/row coordinates of the
         * specified tile and adds its raster to the tile.
         * @see ilog.views.tiling.IlvTile#getColumn
         * @see ilog.views.tiling.IlvTile#getRow
         */
        public void load(IlvTile tile) throws Exception {
            // The column number is used directly as the longitude of the cell's corner.
            int col = tile.getColumn();
            // rows grow downward while latitudes grow northward
            int row = -tile.getRow()-1;
            // A tile outside the globe gets no reader, no objects and no loadComplete call.
            if (Math.abs(col) > 180 || Math.abs(row) > 90){
                return;
            }
            IlvDTEDReader reader = null;
            fileName = getFileName(row, col);
            // A directory takes precedence over a URL when both are set.
            if (dirName != null) {
                try {
                    // If opening fails, the error is reported to the tile and reader stays null,
                    // so the tile is not completed.
                    reader = new IlvDTEDReader(dirName+"/"+fileName);
                } catch (Exception exc) {
                    tile.notifyError(exc);
                }
            } else if (url != null) {
                // The file is looked up under the URL's own path, on the same protocol, host and
                // port.
                String surl = url.getFile();
                surl = surl+"/"+fileName;
                try {
                    URL myURL = new URL(url.getProtocol(), url.getHost(),
                                        url.getPort(), surl);
                    reader = new IlvDTEDReader(myURL);
                    // if the above URL works, the server uses lower case
                    // names
                    if (lowerCaseNames == null)
                        lowerCaseNames = Boolean.TRUE;
                } catch (Exception exc){
                    tile.notifyError(exc);
                }
                // the lower case name failed: try the upper case one, and
                // keep that convention if it works, else leave it undecided.
                if (lowerCaseNames == null){
                    // Setting FALSE before calling getFileName is what makes it build the upper
                    // case name for the retry.
                    lowerCaseNames = Boolean.FALSE;
                    fileName = getFileName(row, col);
                    surl = url.getFile();
                    surl = surl+"/"+fileName;
                    try {
                        URL myUrl = new URL(url.getProtocol(), url.getHost(),
                                            url.getPort(), surl);
                        reader = new IlvDTEDReader(myUrl);
                        lowerCaseNames = Boolean.FALSE;
                    } catch (Exception exc){
                        lowerCaseNames = null;
                    }
                }

            }
            // Only a successfully opened reader leads to added objects, loadComplete and a
            // repaint.
            if (reader != null) {
                IlvManager manager = tile.getController().getManager();
                IlvRect bbox = new IlvRect();
                try {
                    // The tile's bounds are captured here so the same area can be invalidated
                    // after loading.
                    tile.boundingBox(bbox);
                    // A DTED reader yields a single raster feature, and this first call is what
                    // reads all the elevations.
                    IlvMapFeature feature = reader.getNextFeature();
                    try { 
                        tile.addObject(rasterRenderer.makeGraphic
                                       (feature,
                                        IlvCoordinateTransformation.CreateTransformation
                                        (null, null)), null);
                    } catch (IlvProjectionException pe) {
                        // A projection error is reported, but the tile is still marked complete
                        // below.
                        tile.notifyError(pe);
                    }
                } finally {
                    // Runs even if reading or rendering throws, so the file or stream is always
                    // released.
                    reader.dispose();
                }
                tile.loadComplete();
                // redraw the area of the loaded tile
                manager.invalidateRegion(bbox);		
            }
        }
	    
        /**
         * Releases the specified tile by deleting all the objects it holds.
         * @param tile The tile to release.
         */
        public void release(IlvTile tile){
            // The bounds are taken before deleteAll so the area the objects covered can still be
            // repainted.
            IlvManager manager = tile.getController().getManager();
            IlvRect bbox = new IlvRect();
            tile.boundingBox(bbox);
            tile.deleteAll();
            // mark the tile as dirty, so the next redraw will
            // clear the remaining graphics
            manager.invalidateRegion(bbox);
        }
    }
}
