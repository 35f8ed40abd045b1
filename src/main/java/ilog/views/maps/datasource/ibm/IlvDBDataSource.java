package ilog.views.maps.datasource.ibm;

import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.ibm.internal.DBConstants;
import ilog.views.maps.datasource.ibm.internal.DBGeometryColumn;
import ilog.views.maps.datasource.ibm.internal.DBLayerMetaData;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.wkt.IlvWKTCoordinateSystemFactory;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.maps.tiling.IlvTilableDataSource;
import ilog.views.swing.IlvThreadedActivityMonitor;
import ilog.views.swing.IlvThreadedActivityMonitorProperty;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.Color;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Base class for data sources reading data from a database that includes
 * support for spatial data types. This is a base class that contains the
 * common support for these databases and isn't useful for anything directly.
 */
public abstract class IlvDBDataSource extends IlvTilableDataSource {

	static IlvWKTCoordinateSystemFactory coordinateSystemFactory;

	/**
	 * Lazily builds one factory shared by all data sources and iterators. The method is
	 * synchronized so that concurrent first calls still create a single instance.
	 */
	static synchronized IlvWKTCoordinateSystemFactory getCoordinateSystemFactory() {
		if (coordinateSystemFactory == null) {
			coordinateSystemFactory = new IlvWKTCoordinateSystemFactory();
		}
		return coordinateSystemFactory;
	}

	private static final String CONNECTION_KEY = "connection";
	private static final String LAYER_NAMES_KEY = "layerNames";
	private static final String ROW_LIMIT_KEY = "rowlimit";

	private IlvAttributeInfoProperty attributeInfo;
	private final IlvDBConnectionInfo connectionInfo;
	private final String layerName;
	private String schemaName;
	private String tableName;
	private String columnName;
	private IlvMapStyle style;
	private IlvDBFeatureIterator featureIterator;

	private DBGeometryColumn geometryColumn;

	private DBLayerMetaData layerMetaData;

	private int rowLimit;

	/**
	 * Constructor to use when creating new data sources for use in applications.
	 * 
	 * @param cnxInfo       the connection information
	 * @param fullLayerName The fully qualified name to use for the layer
	 * @throws SQLException    if failed to initialize
	 * @throws IOException     if failed to initialize
	 * 
	 */
	public IlvDBDataSource(IlvDBConnectionInfo cnxInfo, String fullLayerName) throws SQLException, IOException {
		super(fullLayerName);
		// The full layer name also serves as the file name. The stream constructor does not set
		// it.
		this.filename = fullLayerName;
		this.connectionInfo = cnxInfo;
		this.layerName = fullLayerName;
		this.setName(fullLayerName);
		setAttachingAttributes(true);
		// This must come after layerName is assigned, because initLayerInfo splits that name into
		// schema, table and column.
		initLayerInfo();
	}

	/**
	 * Constructor needed to read the data source from a file
	 * 
	 * @param stream whence the data source is to be read
	 * @throws IlvReadFileException if failed to load
	 * @throws SQLException         if failed to load
	 * @throws IOException          if failed to load
	 * 
	 */
	public IlvDBDataSource(IlvInputStream stream) throws IlvReadFileException, SQLException, IOException {
		super(stream);
		// These keys must match those used in write. A source created by the other constructor
		// keeps rowLimit at 0, which means no limit.
		this.connectionInfo = (IlvDBConnectionInfo) stream.readPersistentObject(CONNECTION_KEY);
		this.layerName = stream.readString(LAYER_NAMES_KEY);
		this.rowLimit = stream.readInt(ROW_LIMIT_KEY);
		this.setName(layerName);
		initLayerInfo();
	}

	/**
	 * write data model to a stream
	 * 
	 * @param out the stream to write to
	 * @throws IOException if failed to write to the stream
	 */
	@Override
	public void write(final IlvOutputStream out) throws IOException {
		super.write(out);
		out.write(CONNECTION_KEY, connectionInfo);
		out.write(LAYER_NAMES_KEY, layerName);
		out.write(ROW_LIMIT_KEY, rowLimit);
	}

	/**
	 * Create the iterator for the current region of interest, using the iterator
	 * that was previously create in order to read the records.
	 * 
	 * @return a region of interest iterator
	 */
	@Override
	protected IlvMapRegionOfInterestIterator createTiledIterator(IlvMapLayer layer) {
		// Returns the iterator cached by getFeatureIterator. No new iterator is created here.
		return featureIterator;
	}

	/**
	 * Create the layer used to insert the data layer.
	 * 
	 * @param layer the layer to initialize
	 */
	@Override
	protected void initInsertionLayer(IlvMapLayer layer) {
		if (useTiling()) {
			layer.insert(new IlvTiledLayer(new IlvRect(), new IlvDefaultTileCache(), 1));
		} else {
			super.initInsertionLayer(layer);
		}
	}

	/**
	 * Initialize tiling support.
	 */
	@Override
	protected void createTiledLayers() {
		final IlvMapLayer layer = getInsertionLayer();
		layer.setStyle(createStyle());
		layer.setName(layerName);
		// The instanceof test also rejects null, which getFeatureIterator returns when creating
		// the iterator failed.
		if (getFeatureIterator() instanceof IlvDBFeatureIterator) {
			IlvDBFeatureIterator l_featIt = (IlvDBFeatureIterator) getFeatureIterator();
			try {
				// The coordinate system is set first because getCoordinateSystem() supplies the
				// source system of the transformation below.
				setCoordinateSystem(l_featIt.getCoordinateSystem());
				final IlvRect boundsXY = l_featIt.computeBounds();
				if (boundsXY != null) {
					final IlvCoordinateTransformation trans = IlvCoordinateTransformation
							.CreateTransformation(getCoordinateSystem(), IlvGeographicCoordinateSystem.KERNEL);
					IlvRect boundsLonLat = IlvMapUtil.computeTransformedBounds(trans.getTransform(),
							boundsXY.getMinX(), boundsXY.getMinY(), boundsXY.getMaxX(), boundsXY.getMaxY(), true, 10);
					// The Y range is negated and swapped. For example, latitudes 10 to 50 become
					// -50 to -10. The rect holds floats: widened by 1e-6 radian, more than their
					// rounding, it keeps the features on its edges.
					double e = 1e-6;
					setAreaOfinterest(boundsLonLat.getMinX() - e, -boundsLonLat.getMaxY() - e,
							boundsLonLat.getMaxX() + e, -boundsLonLat.getMinY() + e);
				}
			} catch (SQLException e) {
				// On SQL failure the area of interest stays unset, but the layer has already
				// received its style and name.
				e.printStackTrace();
			}
		}
	}

	/**
	 * retrieve metadata from the data source
	 * 
	 * @return the metadata
	 */
	IlvAttributeInfoProperty getAttributeInfo() {
		return attributeInfo;
	}

	/**
	 * Retrieve the coordinate system for this source as a <code>
	 * IlvCoordinateSystem</code>
	 * 
	 * @return coordinate system
	 */
	@Override
	public IlvCoordinateSystem getCoordinateSystem() {
		// Derived once from the geometry column's WKT. If parsing fails, the error is logged, null
		// is returned, and the next call tries again.
		if (super.getCoordinateSystem() == null) {
			final String wktcsys = geometryColumn.getCoordinateSystemDefinition();
			try {
				setCoordinateSystem(getCoordinateSystemFactory().fromWKT(wktcsys));
			} catch (IlvProjectionException e) {
				String msg = IlvMapUtil.getString(IlvDBDataSource.class, "IlvDBFeatureIterator.invalidCoordinateSystem");
				DBConstants.LOGGER.log(Level.SEVERE, MessageFormat.format(msg, wktcsys));
			}
		}
		return super.getCoordinateSystem();
	}

	/**
	 * Provides access to the database connection information
	 * 
	 * @return the connection information
	 */
	protected IlvDBConnectionInfo getDBConnectionInfo() {
		return this.connectionInfo;
	}

	/**
	 * Serves as an accessor function for data model metadata.
	 * 
	 * @return the meta data model
	 */
	DBLayerMetaData getMetaData() {
		return this.layerMetaData;
	}

	/**
	 * Creates the style for this data source to be displayed with.
	 * 
	 * @return the created style
	 */
	private IlvMapStyle createStyle() {
		// Requires geometryColumn to be fetched already. The checks run in order and a later match
		// overwrites an earlier one.
		final String geometryTypeName = geometryColumn.getTypeName();
		if (null == style) {
			if (geometryTypeName.contains("LINE")) {
				final IlvPolylineStyle aStyle = new IlvPolylineStyle();
				aStyle.setForeground(Color.RED);
				this.style = aStyle;
			}
			if (geometryTypeName.contains("POLYGON")) {
				final IlvPolylineStyle aStyle = new IlvGraphicPathStyle();
				aStyle.setForeground(Color.BLUE);
				this.style = aStyle;
			}
			if (geometryTypeName.contains("POINT")) {
				final IlvPointStyle aStyle = new IlvPointStyle();
				aStyle.setForeground(Color.GREEN);
				this.style = aStyle;
			}
			if (null == style) {
				this.style = new IlvGraphicPathStyle();
			}

		}
		// Attribute info is reapplied on every call, including to an existing style.
		style.setAttributeInfo(attributeInfo);
		return style;
	}

	/**
	 * Returns the feature iterator, creating it on first use.
	 * 
	 * @return the requested feature iterator
	 */
	@Override
	public IlvMapReusableFeatureIterator getFeatureIterator() {
		// Created on first use. On failure the exception is printed, null is returned, and the
		// next call tries again.
		if (null == featureIterator) {
			try {
				featureIterator = this.createFeatureIterator();
				// A monitor is attached only if a manager exists at creation time. An iterator
				// created earlier never receives one here.
				if (getManager() != null) {
					IlvThreadedActivityMonitor monitor = IlvThreadedActivityMonitorProperty
							.GetThreadedActivityMonitor(this.getManager());
					featureIterator.setMonitor(monitor);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return featureIterator;
	}

	/**
	 * Access the geometry column. Creates if it hasn't been created already.
	 * 
	 * @return geometryColumn
	 * @throws IOException  if the column type is not supported
	 * @throws SQLException If there is an error in the underlying query or whatnot
	 */
	protected DBGeometryColumn getGeometryColumn() throws IOException, SQLException {
		if (geometryColumn == null) {
			// Cached after the first lookup. It depends on the names set by initLayerInfo, so it
			// must run after that method.
			geometryColumn = connectionInfo.getSpatialCatalog().getGeometryColumn(schemaName, tableName, columnName);
		}
		return geometryColumn;
	}

	String getColumnName() {
		// Reads the cached field directly, so getGeometryColumn must have been called first.
		return geometryColumn.getColumnName();
	}

	// The layer name has the form schema.table.column.
	private void initLayerInfo() throws SQLException, IOException {
		// For example, "GIS.ROADS.SHAPE" gives schema GIS, table ROADS and column SHAPE. Fewer
		// than three parts throw ArrayIndexOutOfBoundsException, and any extra parts are ignored.
		String[] nameElements = layerName.split("\\.");
		schemaName = nameElements[0];
		tableName = nameElements[1];
		columnName = nameElements[2];
		// Metadata is loaded only after the schema, table and column fields are set.
		this.layerMetaData = getLayerMetaData();
		this.attributeInfo = layerMetaData.getAttributeInfoProperty();
	}

	/**
	 * Create layer metadata object from database content
	 * 
	 * @return layer metadata
	 * @throws SQLException If there is an error in the underlying query or whatnot
	 * @throws IOException  If IO went wrong.
	 */
	protected abstract DBLayerMetaData getLayerMetaData() throws SQLException, IOException;

	/**
	 * Creates a feature iterator. The returned iterator is vendor-specific, so it
	 * must be implemented by the inheriting databases.
	 * 
	 * @return the created feature iterator
	 * @throws SQLException If there is an error in the underlying query or whatnot
	 * @throws IOException  If IO went wrong.
	 */
	protected abstract IlvDBFeatureIterator createFeatureIterator() throws SQLException, IOException;

	/**
	 * Set the maximum number of rows to be retrieved. This can be used to limit by
	 * number of returned rows.
	 * 
	 * @param limit number of records
	 */
	public void setRowLimit(int limit) {
		// Zero or a negative value means no limit, because the iterator only applies a limit
		// greater than 0.
		this.rowLimit = limit;
	}

	/**
	 * Get the maximum number of rows to be retrieved. Returns zero if no limit set.
	 * 
	 * @return the row limit
	 */
	public int getRowLimit() {
		return rowLimit;
	}

	@Override
	public IlvMapLayer getInsertionLayer() {
		IlvMapLayer insertionLayer = super.getInsertionLayer();
		// A style is created only when the layer has none. createTiledLayers replaces it
		// unconditionally.
		if (insertionLayer.getStyle() == null) {
			insertionLayer.setStyle(createStyle());
		}
		return insertionLayer;
	}
}
