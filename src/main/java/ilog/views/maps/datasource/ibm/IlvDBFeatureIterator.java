package ilog.views.maps.datasource.ibm;

import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.datasource.IlvMapDelegateFeatureIterator;
import ilog.views.maps.datasource.ibm.internal.DBAbstractColumnInfo;
import ilog.views.maps.datasource.ibm.internal.DBConstants;
import ilog.views.maps.datasource.ibm.internal.DBGeometryColumn;
import ilog.views.maps.datasource.ibm.internal.DBGeometryFromWKB;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.swing.IlvThreadedActivityMonitor;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Base class for feature iterators on databases that inherently support spatial
 * data types. This is not intended for direct use, but is a useful base class
 * for any such database.
 */
public abstract class IlvDBFeatureIterator extends IlvMapDelegateFeatureIterator implements
		IlvMapRegionOfInterestIterator, IlvPersistentObject {

	private final IlvDBDataSource dataSource;
	private IlvCoordinateSystem coordinateSystem;
	private int featureCount;
	private final DBGeometryColumn geometryColumn;
	private boolean regionSet = false;
	private Double regionXMax;
	private Double regionXMin;
	private Double regionYMax;
	private Double regionYMin;
	private ResultSet resultSet;
	private String[] columnNames = null;
	private IlvThreadedActivityMonitor monitor;

	static final String DATA_SOURCE_KEY = "ds";

	/**
	 * Constructor needed to read the data source from a file
	 * 
	 * @param stream whence the data source is to be read
	 * @throws IlvReadFileException if failed to load
	 * @throws SQLException         if failed to load
	 * @throws IOException          if failed to load
	 */
	public IlvDBFeatureIterator(final IlvInputStream stream)
			throws IlvReadFileException, SQLException, IOException {
		// The data source is read first because the geometry column is taken from it.
		this.dataSource = (IlvDBDataSource) stream.readPersistentObject(DATA_SOURCE_KEY);
		geometryColumn = dataSource.getGeometryColumn();
	}

	/**
	 * write data model to a stream
	 * 
	 * @param out the stream to write to
	 * @throws IOException if failed to write to the stream
	 */
	public void write(final IlvOutputStream out) throws IOException {
		// Only the data source is persisted. After reading, no region is set and no result set is
		// open.
		out.write(DATA_SOURCE_KEY, dataSource);
	}

	public IlvThreadedActivityMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(IlvThreadedActivityMonitor monitor) {
		this.monitor = monitor;
	}

	protected Double getRegionXMax() {
		return regionXMax;
	}

	protected Double getRegionXMin() {
		return regionXMin;
	}

	protected Double getRegionYMax() {
		return regionYMax;
	}

	protected Double getRegionYMin() {
		return regionYMin;
	}

	/**
	 * Constructor for use with the base class
	 * 
	 * @param source vendor-specific source with geom column
	 */
	public IlvDBFeatureIterator(IlvDBDataSource source) throws IOException, SQLException {
		this.dataSource = source;
		geometryColumn = source.getGeometryColumn();
	}

	/**
	 * Releases resources held by the feature iterator
	 */
	@Override
	public void dispose() {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		resultSet = null;
	}

	/**
	 * Get a string detailing the names of attribute columns to be used in this
	 * feature iterator.
	 * 
	 * @return attribute column names
	 */
	protected String getAttrColumnList() {
		// Builds a comma-separated list of quoted names, for example "NAME","POP". Geometry
		// columns and columns without an attribute class are left out.
		String attrStr = "";
		for (DBAbstractColumnInfo colInfo : dataSource.getMetaData().getColumnInfo()) {
			if (colInfo.isGeometryColumn()) {
				continue;
			} else if (null != colInfo.getAttributeClass()) {
				// After the first entry the string is at least two characters long (two quotes),
				// so every later entry gets a separator.
				if (attrStr.length() > 1)

					attrStr = attrStr + ',';
				attrStr = attrStr + '"' + colInfo.getColumnName() + '"';
			}
		}
		return attrStr;
	}

	/**
	 * Retrieve the coordinate system for this source as a <code>
	 * IlvCoordinateSystem</code>
	 * 
	 * @return coordinate system
	 */
	@Override
	public IlvCoordinateSystem getCoordinateSystem() {
		if (coordinateSystem == null) {
			String csysWKTDefinition = getCoordinateSystemWKTDefinition();
			try {
				coordinateSystem = IlvDBDataSource.getCoordinateSystemFactory().fromWKT(csysWKTDefinition);
			} catch (IlvProjectionException e) {
				String msg = IlvMapUtil.getString(IlvDBFeatureIterator.class, "IlvDBFeatureIterator.invalidCoordinateSystem");
				DBConstants.LOGGER.log(Level.SEVERE, MessageFormat.format(msg, csysWKTDefinition));
			}
			// A definition starting with "UNKNOWN" that fails to parse falls back to WGS84. Any
			// other parse failure leaves the result null.
			if (coordinateSystem == null && csysWKTDefinition.startsWith("UNKNOWN") ) {
				coordinateSystem = IlvGeographicCoordinateSystem.WGS84;
			}
		}
		return coordinateSystem;
	}

	/**
	 * Get the bounds of this feature iterator.
	 * 
	 * @return bounds rectangle
	 */
	public Rectangle2D getLatLonBounds() {
		try {
			// On SQL failure null is returned and the exception is dropped.
			return computeBounds();
		} catch (SQLException e) {
		}
		return null;
	}

	/**
	 * Obtain the next feature provided by this iterator. This will skip over any
	 * rows without a geometry. If there are problems reading the geometry, it will
	 * also skip that row.
	 * 
	 * @return the next feature or null if the iterator has ended
	 */
	@Override
	public IlvMapFeature getNextFeature() {
		boolean done = false;
		boolean skip = false;
		IlvMapFeature feature = null;
		IlvMapFeatureIterator delegate = this.getDelegate();
		// No delegate means this is the first call or the region changed, so restart runs the
		// query again.
		if (delegate == null) {
			this.restart();
			delegate = this.getDelegate();
		}
		try {
			while (resultSet != null && resultSet.next()) {
				// Column 1 holds the binary geometry produced by the select query.
				byte[] wkb = resultSet.getBytes(1);
				if (null == wkb) {
					String msg = IlvMapUtil.getString(IlvDBFeatureIterator.class, "IlvDBFeatureIterator.noGeometry");
					DBConstants.LOGGER.info(MessageFormat.format(msg, dataSource, featureCount));
					continue;
				}
				DBGeometryFromWKB geometryFromWKB = new DBGeometryFromWKB();
				IlvMapGeometry geom = null;
				try {
					geom = geometryFromWKB.getGeometry(wkb);
				} catch (IOException ioe) {
				};
				if (geom == null) {
					String msg = IlvMapUtil.getString(IlvDBFeatureIterator.class, "IlvDBFeatureIterator.badGeometry");
					DBConstants.LOGGER.info(MessageFormat.format(msg, dataSource, featureCount));
					continue;
				}
				feature = new IlvMapFeature();
				feature.setCoordinateSystem(delegate.getCoordinateSystem());
				feature.setGeometry(geom);
				// The values of the key columns identify the row, so that a row met by several
				// tiles is drawn once. A key column that is not read leaves the feature without id.
				List<DBAbstractColumnInfo> keys = dataSource.getMetaData().getPrimaryKeyInfo();
				List<Object> id = new ArrayList<Object>();
				for (DBAbstractColumnInfo key : keys) {
					if (key != null && key.getAttributeClass() != null) {
						id.add(resultSet.getObject(key.getColumnName()));
					}
				}
				feature.setId(keys.isEmpty() || id.size() < keys.size() ? null : id);
				done = true;
				if (!skip) {
					final IlvFeatureAttribute[] attributes;
					IlvAttributeInfoProperty attributeInfo = dataSource.getAttributeInfo();
					attributes = new IlvFeatureAttribute[attributeInfo.getAttributesCount()];
					// Index 0 is the geometry column, so attributes start at 1. JDBC columns are
					// 1-based, so name i is read at column i + 1.
					for (int i = 1; i < columnNames.length; i++) {
						String colName = columnNames[i];
						if (colName.equals(getGeometryColumnName())) {
							continue;
						}
						// Values are placed by the attribute info index, not by column position. A
						// class matching none of the three types leaves that slot null.
						int attIdx = attributeInfo.getAttributeIndex(colName);
						Class<?> attClass = attributeInfo.getAttributeClass(attIdx);
						IlvFeatureAttribute attribute = null;

						if (attClass.equals(IlvDoubleAttribute.class)) {
							attribute = new IlvDoubleAttribute(resultSet.getDouble(i + 1));
						}
						if (attClass.equals(IlvIntegerAttribute.class)) {
							attribute = new IlvIntegerAttribute(resultSet.getInt(i + 1));
						}
						if (attClass.equals(IlvStringAttribute.class)) {
							attribute = new IlvStringAttribute(resultSet.getString(i + 1));
						}
						attributes[attIdx] = (attribute);
					}
					if (attributes.length > 0) {
						final IlvFeatureAttributeProperty attributeProp = new IlvFeatureAttributeProperty(
								attributeInfo, attributes);
						feature.setAttributes(attributeProp);
					}
					featureCount++;
				}
				// Only one feature is returned per call.
				break;
			}
			// When the rows run out, the result set is closed and cleared. Later calls then return
			// null until restart runs again.
			if (!done) {
				if (resultSet != null) {
					resultSet.close();
				}
				resultSet = null;
			}
		} catch (SQLException e) {
			String msg = IlvMapUtil.getString(IlvDBFeatureIterator.class, "IlvDBFeatureIterator.invalidFeature");
			DBConstants.LOGGER.log(Level.SEVERE, MessageFormat.format(msg, featureCount, e));
		}
		// Reports progress every 100 features. This also fires when the count is 0.
		if (featureCount % 100 == 0 && monitor != null) {
			String msg = MessageFormat.format(
					IlvMapUtil.getString(IlvDBFeatureIterator.class, "IlvDBFeatureIterator.progress"), featureCount);
			monitor.updateActivityProgress(this, 50, msg);
		}
		// The count has already been incremented. With a limit of 100, the 101st feature makes the
		// count 101 and null is returned, so 100 features are delivered. The result set is not
		// closed here.
		if (0 < dataSource.getRowLimit() && dataSource.getRowLimit() < featureCount) {
			feature = null;
		}

		// At the end, the monitor is released and the count is reset so that the next pass starts
		// from zero.
		if (feature == null) {
			if (monitor != null) {
				monitor.unregisterThreadedActivity(this);
			}
			featureCount = 0;
		}
		return feature;
	}

	/**
	 * Builds the select query.
	 * 
	 * @return the constructed select query.
	 */
	String buildSelectQuery() {
		// For example: SELECT fn("SHAPE"),"NAME","POP" FROM schema.table. restart appends the
		// region predicate after the table name.
		String attrColumns = getAttrColumnList();
		return MessageFormat.format("SELECT {0}(\"{1}\"){2} FROM {3}", getAsBinaryFunctionName(),
				getGeometryColumnName(), attrColumns.isEmpty() ? "" : "," + attrColumns, getSchemaTableName());
	}

	/**
	 * Get column names for this result set
	 * 
	 * @return metadata column names
	 * @throws SQLException if result set metadata can't be read
	 */
	private String[] readColumnNames() throws SQLException {
		// The array is 0-based and names[0] is the geometry column.
		ResultSetMetaData metaData = resultSet.getMetaData();
		int columnCount = metaData.getColumnCount();
		String[] names = new String[columnCount];
		for (int i = 1; i <= columnCount; i++) {
			names[i - 1] = metaData.getColumnName(i);
		}
		return names;
	}

	protected abstract String getBoundsQuery();

	protected abstract String getRegionPredicate();

	protected abstract String getAsBinaryFunctionName();

	/**
	 * Computes the bounds for this feature iterator.
	 * 
	 * @return the computed bounds as an IlvRect.
	 * @throws SQLException If there is a problem in SQL land
	 */
	IlvRect computeBounds() throws SQLException {
		String boundsQuery = getBoundsQuery();
		Connection dbconn = null;
		Statement s = null;
		dbconn = dataSource.getDBConnectionInfo().getConnection();
		s = dbconn.createStatement();
		ResultSet resultSet = s.executeQuery(boundsQuery);
		// Expects a row with minX, minY, maxX and maxY in columns 1 to 4. If there is no row,
		// getDouble throws SQLException.
		resultSet.next();
		double minX = resultSet.getDouble(1);
		double minY = resultSet.getDouble(2);
		double maxX = resultSet.getDouble(3);
		double maxY = resultSet.getDouble(4);
		// Width and height are differences of the extremes, narrowed to float. For example, min
		// (2,3) and max (10,7) give a rect at (2,3) of size 8 by 4.
		return new IlvRect((float) minX, (float) minY, (float) (maxX - minX), (float) (maxY - minY));
	}

	/**
	 * Are these features support in a spatially referenced data source.
	 * 
	 * @return true if georeferenced
	 */
	@Override
	public boolean isGeoreferenced() {
		return true;
	}

	/**
	 * reset the feature iterator.
	 * 
	 */
	@Override
	public void restart() {
		try {
			Connection dbconn = null;
			Statement s = null;
			dispose();
			dbconn = dataSource.getDBConnectionInfo().getConnection();
			s = dbconn.createStatement();
			String query = buildSelectQuery();
			// A predicate is appended only after setRegionOfInterest has been called.
			if (regionSet) {
				String predicate = getRegionPredicate();
				query += predicate;
			}
			resultSet = s.executeQuery(query);
			s.closeOnCompletion();
			columnNames = readColumnNames();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The delegate is set to this even when the query failed.
		this.setDelegate(this);
	}

	/**
	 * Resets the region of interest to a new size.
	 * 
	 * @param lonGeodesicmin the minimum longitude
	 * @param latGeodesicmin the minimum latitude
	 * @param lonGeodesicmax the maximum longitude
	 * @param latGeodesicmax the maximum latitude
	 */
	public void setRegionOfInterest(double lonGeodesicmin, double latGeodesicmin, double lonGeodesicmax,
			double latGeodesicmax) {
		regionSet = true;
		final IlvCoordinateTransformation trans = IlvCoordinateTransformation.CreateTransformation(
				IlvGeographicCoordinateSystem.KERNEL, getCoordinateSystem());
		// Opposite corners are used, and min/max are taken after transforming, so the result does
		// not depend on which corner is passed first.
		IlvCoordinate geodesicMin = new IlvCoordinate(lonGeodesicmin, latGeodesicmax);
		IlvCoordinate geodesicMax = new IlvCoordinate(lonGeodesicmax, latGeodesicmin);
		try {
			trans.transform(geodesicMin, geodesicMin);
			trans.transform(geodesicMax, geodesicMax);
		} catch (IlvCoordinateTransformationException e) {
			// If the transform fails, the coordinates may keep untransformed values.
			e.printStackTrace();
		}
		regionXMin = Math.min(geodesicMax.x, geodesicMin.x);
		regionYMin = Math.min(geodesicMax.y, geodesicMin.y);
		regionXMax = Math.max(geodesicMax.x, geodesicMin.x);
		regionYMax = Math.max(geodesicMax.y, geodesicMin.y);
		// Dropping the delegate makes the next getNextFeature rerun the query with the new
		// predicate.
		if (this.getDelegate() != null) {
			this.getDelegate().dispose();
		}
		this.setDelegate(null);
	}

	public String getSchemaTableName() {
		return geometryColumn.getSchemaTableName();
	}

	public String getGeometryColumnName() {
		return geometryColumn.getColumnName();
	}

	public Integer getSrsId() {
		return geometryColumn.getSrsId();
	}

	public String getCoordinateSystemWKTDefinition() {
		return geometryColumn.getCoordinateSystemDefinition();
	}
}
