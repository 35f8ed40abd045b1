package ilog.views.maps.format.oracle;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvTile;
import ilog.views.util.data.IlvJDBCQueryUtil;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * A tile loader that reads the features of an Oracle SDO tiling layer.
 * <p>
 *
 * The layer data is read from these tables:
 *
 * <ul>
 * <li> <code><em>LAYER</em>_SDOLAYER</code>: the tiling level of the layer.
 * <li> <code><em>LAYER</em>_SDODIM</code>: the extent of each dimension.
 * <li> <code><em>LAYER</em>_SDOINDEX</code>: the tile codes associated
 * with each feature.
 * <li> <code><em>LAYER</em>_SDOGEOM</code>: the geometries of the features.
 * </ul>
 */
public class IlvDefaultSDOTileLoader extends IlvSDOTileLoader {
    private String layerName;
    private int	sdoTilingLevel;
    private IlvRect size;
    private int tilesPerRow;
    private int tilesPerColumn;

    CallableStatement queryStatement = null;

    /**
     * Indexed by (x << 1) + y, where x is the column bit and y the row bit of one level. For
     * example, column bit 1 and row bit 0 give index 2, "11".
     */
    static final String[] quadrantCodes = {
	"01", "00",
	"11", "10"
    };
    /**
     * load does nothing until this is true. It is transient, so serialization never saves it.
     */
    transient boolean loadEnabled = false;
    
    short tileGroupingCount = 9;
    private IlvCoordinateSystem defaultCoordinateSystem = null;

    /**
     * Constructs an instance of this class with the specified connection and 
     * SDO layer name.
     * The tile loader will connect to the database to read
     * the tiling level of the architecture.
     * @param connection A valid database connection.
     * @param layer A tiling layer name in the database.
     * @throws SQLException
     */
    public IlvDefaultSDOTileLoader(IlvSDOConnection connection, String layer)
	throws SQLException {
	super(connection);
	layerName = IlvJDBCQueryUtil.validateTableName(layer);
	loadMetadata();
    }
	
    /**
     * Constructs an instance of this class from a file stream. 
     * @param input The input stream from which the tile loader is read.
     * @throws IlvReadFileException
     */
    public IlvDefaultSDOTileLoader(IlvInputStream input)
	throws IlvReadFileException {
	super(input);
	try {
	    layerName =
		IlvJDBCQueryUtil.validateTableName(input.readString("layer"));
	}catch (SQLException e) {
	    throw new IlvReadFileException(e);
	}
	size = input.readRect("size");
	// Only the layer, size and grouping count are read here. The tiling level comes from the
	// database through loadMetadata.
	tileGroupingCount = input.readShort("nbTilesToLoad");
    }

    /**
     * Returns the name of the tiling layer.
     */
    public String getLayerName()
    {
	return layerName;
    }

    /**
     * Defines the number of tiles which will be loaded at the same time.
     * The default value is 9 which means that 9 tiles will be loaded at the
     * same time.
     * @param nb The number of tiles to be loaded per session to the database.
     * @throws SQLException
     */
    public void setTileGroupingCount(short nb)
	throws SQLException
    {
	// Values of 1 or less become 1. The statement is rebuilt because its placeholder count equals
	// this value.
	if (nb <=1)
	    tileGroupingCount = 1;
	else
	    tileGroupingCount = nb;
	prepareStatement();
    }

    /**
     * Returns the number of tiles which will be loaded at the same time.
     * @see #setTileGroupingCount
     */
    public short getTileGroupingCount()
    {
	return tileGroupingCount;
    }

    /**
     * Read the tiling layer metadata.
     * @throws SQLException
     */
    private void loadMetadata() throws SQLException
    {
	double minx=0, maxx=0, miny=0, maxy=0;
	ResultSet rs = executeQuery("select SDO_LEVEL from " +
				    layerName +
				    "_SDOLAYER\n");
	rs.next();
	sdoTilingLevel = rs.getInt(1);
	rs.close();
	rs = executeQuery("select * from " +
			  layerName +
			  "_SDODIM where SDO_DIMNUM < 3\n");
	// The first row read is taken as x and the second as y. Column 2 is the lower bound and column
	// 3 the upper.
	rs.next();
	minx = rs.getDouble(2);
	maxx = rs.getDouble(3);
	rs.next();
	miny = rs.getDouble(2);
	maxy = rs.getDouble(3);
	rs.close();
	// Y is negated: miny 10 and maxy 50 give y -50 and height 40, covering -50 to -10.
	size = new IlvRect((float) minx, - (float) maxy, 
			   (float) Math.abs(maxx-minx),
			   (float) Math.abs(maxy-miny));
	// Each level halves the extent along each axis, so level 3 gives 8 tiles per row and per
	// column.
	tilesPerRow =
	    (int) Math.pow(2.0, (double) sdoTilingLevel);
	tilesPerColumn =
	    (int) Math.pow(2.0, (double) sdoTilingLevel);
    }

    public void write(IlvOutputStream output)
	throws IOException
    {
	super.write(output);
	output.write("layer", layerName);
	output.write("size", size);
	output.write("nbTilesToLoad", tileGroupingCount);
    }

    /**
     * Computes the hexadecimal SDO code of a tile by interleaving the
     * bits of its row and column.
     */
    public String getSDOCode(IlvTile tile)
    {
	int b,x,y;
	int row = tile.getRow();
	int col = tile.getColumn();
	int b12;
	String s="";
	int j, k;
   
	j=0;k=0;b=0;
	// Masks the highest bit of the level; level 2 gives 2. At level 0 the loop never runs and the
	// code is empty.
	b12 = (1 << (sdoTilingLevel-1));
	// Example at level 2, row 1, column 2: the bits give "11" then "00". This is padded to
	// "11000000", giving "C0".
	for (int i=sdoTilingLevel-1; i >= 0; i--) {
	    x = y = 0;
	    if((row & b12) != 0)
		y = 1;
	    if((col & b12) != 0)
		x = 1;
	    s += quadrantCodes[(x << 1) + y];
	    b12 = b12 >> 1;
	}
	while ( (s.length() % 8) != 0) {
	    // pad the bit string to a whole number of bytes
	    s +="00";
	}
	x = s.length();
	y = 0;
	String code ="";
	while ( y < x ) {
	    // Each 4-character slice becomes one hex digit. Padding to a multiple of 8 keeps the
	    // slices whole.
	    code +=Integer.toHexString(Integer.parseInt(s.substring(y, 4+y),2));
	    y +=4;
	}
	return code.toUpperCase(Locale.US);
    }

    public IlvRect getTileOrigin() throws SQLException
    {
	// One tile is the extent divided by 2^level; a width of 360 at level 2 gives 90.
	return new IlvRect(size.x, size.y,
			   (float) (size.width / Math.pow(2.0, (double) sdoTilingLevel)),
			   (float) (size.height / Math.pow(2.0, (double) sdoTilingLevel)));
    }

    public ResultSet getResultSet(IlvTile tile) throws SQLException
    {
	if (queryStatement == null)
	    prepareStatement();
	for (int i = 1; i <= tileGroupingCount; i++)
	    queryStatement.setString(i, getSDOCode(tile));
	return connection.executeStoredProcedureQuery();
    }

    protected IlvSDOFeatureIterator getFeatureIterator(ResultSet rs)
	throws SQLException
    {
	if (featureIterator == null) {
	    featureIterator = new IlvSDOFeatureIterator(rs);
	}
	featureIterator.setResultSet(rs);
	return featureIterator;
    }
    public void load(IlvTile tile)
	throws Exception
    {
	if (!loadEnabled)
	    return;
	ResultSet rs = getResultSet(tile);
	IlvFeatureRenderer renderer = ((IlvSDOLayer) tile.getController().getLayer()).getFeatureRenderer();
	IlvCoordinateSystem coordinateSystem = IlvCoordinateSystemProperty.GetCoordinateSystem(tile.getController().getManager());
	featureIterator = getFeatureIterator(rs);
	IlvMapFeature feature = featureIterator.getNextFeature();
	
	IlvCoordinateTransformation transformation = null;
	// One transformation, built from the first feature, is applied to every feature. If that
	// feature has no coordinate system, the default is used, which may be null.
	if (feature != null) {
	    IlvCoordinateSystem featureCS = feature.getCoordinateSystem();
	    if (featureCS == null) {
		featureCS = defaultCoordinateSystem;
	    }
	    transformation =
		IlvCoordinateTransformation.CreateTransformation(featureCS, coordinateSystem);
	}

	while (feature != null) {
	    Object id = feature.getId();
	    // A feature whose id is already in the tile is not added twice. A null graphic is dropped.
	    if (tile.getObject(id) == null) {
		IlvGraphic g = renderer.makeGraphic(feature, transformation);
		if (g != null)
		    tile.addObject(g, id);
	    }		
	    feature = featureIterator.getNextFeature();
	}    
	featureIterator.dispose();
	tile.loadComplete();
    }
	

    public IlvRect getSize() throws SQLException
    {
	return new IlvRect(size);
    }

    final void prepareStatement() throws SQLException
    {
	String sql;
	int i;
	
	if (queryStatement != null)
	    queryStatement.close();
	sql = "SELECT * FROM "
	    + layerName + "_SDOGEOM I,(select" +
	    " DISTINCT SDO_GID GID1 from " + layerName +
	    "_SDOINDEX where SDO_CODE = ?";
	// There is one SDO_CODE placeholder per grouped tile, so a count of 9 gives 9 placeholders.
	// DISTINCT returns a feature found in several of these tiles only once.
	for (i = 2 ; i <= tileGroupingCount; i++)
	    sql += " OR SDO_CODE = ?";
	sql += " ) where I.SDO_GID = GID1 ORDER BY 1, 2, 4\n";
	queryStatement = connection.prepareStoredProcedure(sql);
    }
	
    public void connectionRestored() throws SQLException
    {
	super.connectionRestored();
	// The level and extent come from the database, so they are read again after reconnecting.
	loadMetadata();
    }

    public int getSDOTilingLevel()
    {
	return sdoTilingLevel;
    }

    /**
     * Returns the default coordinate system in which the features are coded
     * in the database.
     */
    public IlvCoordinateSystem getDefaultCoordinateSystem()
    {
	return defaultCoordinateSystem;
    }

    /**
     * Sets the default coordinateSystem in which the features are coded
     * in the database.
     * @param cs The coordinate system used to code the features.
     */
    public void setDefaultCoordinateSystem(IlvCoordinateSystem cs)
    {
	defaultCoordinateSystem = cs;
    }
}
