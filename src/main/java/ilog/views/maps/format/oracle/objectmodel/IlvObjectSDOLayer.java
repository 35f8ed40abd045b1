/*
 * Extends IlvSDOLayer for Oracle object-relational tables loaded by an
 * IlvDefaultObjectSDOTileLoader. Every construction path, including reading from a stream,
 * registers a _8iTileListener built on that loader with the layer's tile controller. The
 * attachingAttributes flag is kept in this layer and copied into the loader's own field. It is
 * saved and read back after the fields of the superclass.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOLayer;
import ilog.views.maps.format.oracle.IlvSDOTileLoader;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTileCache;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The <code>IlvObjectSDOLayer</code> class extends the
 * functionalities of the <code>IlvSDOLayer</code> class by
 * allowing a layer reading to store some attributes of a feature as
 * properties of the geometry.
 */
public class IlvObjectSDOLayer extends IlvSDOLayer {
    
    /**
     * Mirrored into the loader by setAttachingAttributes; the getter returns this copy.
     */
    private boolean attachingAttributes = false;
    /**
     * Builds an IlvObjectSDOLayer from the specified tile loader and
     * tile cache.
     */
    public IlvObjectSDOLayer(IlvSDOTileLoader loader,
			     IlvTileCache tileCache)
	throws SQLException {
	// The listener is added only when the supplied loader is of the object kind; other loaders get
	// none.
	super(loader.getConnection(), loader, tileCache);
	if (loader instanceof IlvDefaultObjectSDOTileLoader) {
	    _8iTileListener listener = 
		new _8iTileListener((IlvDefaultObjectSDOTileLoader)
				    ((IlvTiledLayer) this).getTileLoader());
	    ((IlvTiledLayer) this).getTileController().addTileListener(listener);
	}
    }


    /**
     * Creates an IlvObjectSDOLayer by loading the metadata of the
     * specified table, the table should be an Oracle Object
     * Relational table containing the geometries as an SDO Geometry
     * column.
     * @param connection Connection to an Oracle Database
     * @param tableName name of the layer (table) containing the features
     * @param tileSizeX size of the tiles used to load the features
     * @param tileSizeY size of the tiles used to load the features
     * @param uniqueKeyAttribute Name of the column used as unique key, or null
     */
    public IlvObjectSDOLayer(IlvSDOConnection connection,
			     String tableName,
			     double tileSizeX,
			     double tileSizeY,
			     String uniqueKeyAttribute)
	throws SQLException {
	// The table name may carry an owner prefix, which is split off to look up the metadata. Tiles
	// use the column names X and Y and no domain, and a key extractor is made only when
	// uniqueKeyAttribute is non-null.
	this(connection,
	     IlvObjectSDOUtil.GetLayerMetaData(connection.getConnection(),
	     IlvObjectSDOUtil.getBaseName(tableName), null, null,
	     IlvObjectSDOUtil.getOwnerPart(tableName)), tileSizeX, tileSizeY,
	     "X", "Y",
	     uniqueKeyAttribute == null ? null :
	     new IlvDefaultObjectSDOKeyExtractor(uniqueKeyAttribute), 
	     null);
    }
    

    /**
     * Creates a layer that loads its tiles with an
     * IlvDefaultObjectSDOTileLoader built from this layerMetaData.
     */
    public IlvObjectSDOLayer(IlvSDOConnection connection,
			     IlvObjectSDOLayerMetaData layerMetaData,
			     double tileSizeX,
			     double tileSizeY,
			     String tileColumnName,
			     String tileRowName,
			     IlvObjectSDOKeyExtractor keyExtractor,
			     IlvRect domain)
	throws SQLException {
	// The loader is always built here from the metadata and uses the default tile cache, so the
	// cast below always succeeds.
	super(connection,
	      new IlvDefaultObjectSDOTileLoader(connection,
						layerMetaData,
						tileSizeX, tileSizeY, 
						tileColumnName,
						tileRowName,
						keyExtractor, domain),
	    IlvDefaultTileCache.GetDefaultCache());
	_8iTileListener listener = 
	    new _8iTileListener((IlvDefaultObjectSDOTileLoader)
				((IlvTiledLayer) this).getTileLoader());
	((IlvTiledLayer) this).getTileController().addTileListener(listener);
    }
    
    public void setAttachingAttributes(boolean attach){
        attachingAttributes = attach;
        IlvTileLoader tracker;
        tracker = ((IlvTiledLayer) this).getTileLoader();
        // Only a loader of the object kind receives the flag; with any other loader the value is
        // stored in this layer alone.
        if(tracker instanceof IlvDefaultObjectSDOTileLoader)
            ((IlvDefaultObjectSDOTileLoader)tracker).attachingAttributes = attach;
    }
    
    public boolean isAttachingAttributes(){
        return attachingAttributes;
    }

    /**
    * Creates an <code>IlvObjectSDOLayer</code> reading it from the specified
    * persistent input stream.
    * @param is The input stream.
    * @exception ilog.views.io.IlvReadFileException An exception may occur while 
    * reading the file.
    */
    public IlvObjectSDOLayer(IlvInputStream is) throws IlvReadFileException {
	super(is);
	// The superclass has already read its fields, including the tile loader, so the listener is
	// attached to the loader that was read.
	IlvTileLoader tileLoader = ((IlvTiledLayer) this).getTileLoader();
        try {
            if (tileLoader instanceof IlvDefaultObjectSDOTileLoader) {
                _8iTileListener listener = 
                    new _8iTileListener((IlvDefaultObjectSDOTileLoader)
                            tileLoader);
                ((IlvTiledLayer) this).getTileController().addTileListener(listener);
            }
        } catch (SQLException ex) {
            // Only the message of the SQLException is kept in the wrapping exception.
            throw new IlvReadFileException( ex.getMessage() );
        }
        // Read after the superclass fields, in the same order write uses, and set through the
        // setter so that the loader gets the value too.
        setAttachingAttributes(is.readBoolean("AttachingAttributes"));
    }
    
    /**
    * Writes this <code>IlvObjectSDOLayer</code> to the specified output stream.
    * This method is called when saving the object in a file.  <p> You should
    * not use this method directly.  
    * @param os The output stream
    * @exception java.io.IOException An exception may occur while writing the
    * file.
    */
    @Override
    public void write(IlvOutputStream os) throws IOException {
        super.write( os );
        // Must stay after super.write, because the stream constructor reads this field only after
        // the superclass has read its own.
        os.write("AttachingAttributes", attachingAttributes);
    }
}
