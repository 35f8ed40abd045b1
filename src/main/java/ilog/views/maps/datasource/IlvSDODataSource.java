/*
 * Reads spatial features from an Oracle database as a tilable data source. The data source keeps a
 * connection, an object-model flag and a layer name, builds one cached OracleIterator on demand,
 * and in createTiledLayers makes a single area layer backed by a tiled layer and sets the area of
 * interest from the layer extent. OracleIterator splits the layer name at its first dot, validates
 * both parts, finds the coordinate system from the layer SRID, and on restart queries either a
 * rectangle or the whole table in the object model, or the _SDOGEOM table in the relational model.
 * setRegionOfInterest converts the rectangle and drops the delegate, so the next getNextFeature
 * runs restart again. Both classes persist their settings under shared keys.
 */
package ilog.views.maps.datasource;

import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOException;
import ilog.views.maps.format.oracle.IlvSDOFeatureIterator;
import ilog.views.maps.format.oracle.IlvSDOUtil;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOFeatureIterator;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOLayerMetaData;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOUtil;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.maps.tiling.IlvTilableDataSource;
import ilog.views.swing.IlvThreadedActivityMonitor;
import ilog.views.swing.IlvThreadedActivityMonitorProperty;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTiledLayer;
import ilog.views.util.data.IlvJDBCQueryUtil;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <code>IlvSDODataSource</code> is a data source used to read Spatial Data
 * from    relational Oracle databases.
 */

public class IlvSDODataSource extends IlvTilableDataSource {

    /**
     * Table names starting with this prefix never use the rectangle query in restart.
     */
    private static String rasterType = "GEORASTER";
    /**
     * Criterion filter giving every feature the same value, the layer name it was built with; it
     * has no description.
     */
    public static class SDOLayerFilter
        extends IlvHierarchicalDataSource.CriterionFilter {
        private static final String valueFieldKey = "valueField";
        private String _value;

        public SDOLayerFilter(String name) {
            _value = name;
        }

        public SDOLayerFilter(IlvInputStream input) {
            try {
                _value = input.readString(valueFieldKey);
            } catch (IlvReadFileException e) {
                // An unreadable value becomes an empty string rather than failing the read.
                _value = "";
            }
        }

        @Override
        public Object
        getValue(IlvMapFeature feature) {
            return _value;
        }

        @Override
        public String
        getCriterionDescription() {
            return null;
        }

        public void write(IlvOutputStream output) throws IOException {
            output.write(valueFieldKey, _value);
        }
    }

    /**
     * Returns the part before the first dot, or the whole name when there is no dot or the dot is
     * first: SCOTT.ROADS gives SCOTT.
     */
    private static final String getOwnerName(String tableName) {
        int index = tableName.indexOf('.');
        if (index < 1) {
            return tableName;
        }
        return tableName.substring(0, index);
    }

    /**
     * Returns everything after the first dot, or null without a dot: SCOTT.ROADS.GEOM gives
     * ROADS.GEOM.
     */
    private static final String getTableName(String tableName) {
        int index = tableName.indexOf('.');
        if (index < 0) {
            return null;
        }
        return tableName.substring(index + 1);
    }

    private IlvSDOConnection sdoConnection;
    private boolean           objectModel;
    private String            layerNames;

    /**
     * These keys are also used by OracleIterator when it is written and read.
     */
    private static final String sdoConnectionKey = "sdoConnection";
    private static final String isObjectModelKey = "isObjectModel";
    private static final String layerNamesKey    = "layerNames";

    /**
     * Constructor.
     * @param sdoConnection Connection properties
     * @param objectModel flag to use oracle spatial object data model
     * @param fileName the oracle layer name
     * @throws MalformedURLException
     */
    public IlvSDODataSource(IlvSDOConnection sdoConnection,
                            boolean objectModel,
                            String fileName)
        throws MalformedURLException {
        super(fileName);
        // The layer name also becomes the filter value, so every feature of this source falls
        // under one criterion.
        filename = fileName;
        this.objectModel = objectModel;
        layerNames = fileName;
        this.sdoConnection = sdoConnection;

        SDOLayerFilter filter =
            new SDOLayerFilter(fileName);
        addCriterionFilter(filter);
        setAttachingAttributes(true);
    }

    @Override
    public IlvMapReusableFeatureIterator getFeatureIterator() {
        // Created once and cached; later calls return the same iterator with its current state.
        if (featureIterator == null) {
            featureIterator = createFeatureIterator();
        }
        return featureIterator;
    }

    /**
     * @param input the inpustream issued from a call to write method.
     */
    public IlvSDODataSource(IlvInputStream input)
        throws IlvReadFileException {
        super(input);
        sdoConnection =
            (IlvSDOConnection)input.readPersistentObject(sdoConnectionKey);
        try {
            // The connection is opened as soon as it is read; an SQL failure is printed and
            // reading continues.
            sdoConnection.createConnection();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        // Fields follow the superclass data in the same order as write.
        objectModel = input.readBoolean(isObjectModelKey);
        layerNames = input.readString(layerNamesKey);
    }

    /**
     * @param output the outputstream where the data source is written.
     */
    @Override
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        output.write(sdoConnectionKey, sdoConnection);
        output.write(isObjectModelKey, objectModel);
        output.write(layerNamesKey, layerNames);
    }

    @Override
    protected IlvMapRegionOfInterestIterator createTiledIterator(IlvMapLayer layer) {
        // Each tiled layer gets a new iterator, separate from the cached one, so its region of
        // interest is independent.
        return createFeatureIterator();
    }

    /**
     * Creates the tiled layer that represents the data source
     * content.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void createTiledLayers() {
        IlvMapLayer root = getInsertionLayer();
        IlvMapLayerTreeModel model =
            IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager());

        // The area layer is created only when the root has no child; later calls reuse the first
        // child.
        if (model.getChildren(root).length == 0) {
            if (root.getNode() == null) {
                model.addChild(null, root);
            }
            IlvMapLayer area = new IlvMapLayer();
            area.setStyle(createStyle(IlvMapArea.class, null));
            area.setName(layerNames);
            addLayer(root, area);
        }
        IlvMapLayer layer = model.getChildren(root)[0];
        // A tiled manager layer is attached only once, to a layer that has none.
        if (layer.getManagerLayer() == null) {
            layer.insert(
                new IlvTiledLayer(new IlvRect(),
                                  new IlvDefaultTileCache(), 1));
        }

        // The area of interest is set only when getSize gives an extent, which happens in the
        // object model only.
        if (getFeatureIterator() instanceof OracleIterator) {
            OracleIterator it = (OracleIterator)getFeatureIterator();
            try {
                setCoordinateSystem(it.getCoordinateSystem());
                IlvRect r = it.getSize();
                if (r != null) {
                    IlvMathTransform transformer =
                        IlvCoordinateTransformation.CreateTransformation(
                        getCoordinateSystem(),
                        IlvGeographicCoordinateSystem.KERNEL).getTransform();
                    // Y values are negated going in and coming back out, so an extent with y from
                    // 10 to 20 enters as -20 to -10 and the transformed bounds are flipped back
                    // the same way.
                    r = IlvMapUtil.computeTransformedBounds(transformer,
                            r.getMinX(), -r.getMaxY(), r.getMaxX(),
                            -r.getMinY(), true, 10);
                    this.setAreaOfinterest(r.getMinX(), -r.getMaxY(),
                                           r.getMaxX(), -r.getMinY());
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    private OracleIterator createFeatureIterator() {
        IlvThreadedActivityMonitor monitor = null;
        // Progress is reported only when the data source has a manager to supply a monitor.
        if (getManager() != null) {
            monitor = IlvThreadedActivityMonitorProperty.
                GetThreadedActivityMonitor(getManager());
        }
        return new OracleIterator(sdoConnection,
                                  objectModel, layerNames, monitor);
    }

    @Override
    public boolean isMultiThreaded() {
        return super.isMultiThreaded();
    }

    @Override
    protected boolean isSourceDataAvailable() {
        // Checks only that a connection object exists; no query is run.
        boolean available = false;
        if (sdoConnection != null) {
            available = sdoConnection.getConnection() != null;
        }
        return available;
    }

    /**
     * Feature iterator over one Oracle layer; features come from a delegate built in restart, and
     * counters feed progress to the activity monitor.
     */
    public static class OracleIterator
        extends IlvMapDelegateFeatureIterator
        implements IlvMapRegionOfInterestIterator,
                   IlvPersistentObject {
        private IlvMapFeatureIterator featureIterator = null;

        private String                tableName;
        private String                ownerName;
        private String                fullLayerName;
        private boolean               objectModel;
        private IlvSDOConnection      sdoConnection;
        private IlvCoordinateSystem   coordinateSystem;
        private IlvCoordinate         lowerLeftCorner;
        private IlvCoordinate         upperRightCorner;

        /**
         * Expected count, features read since the last restart, and how many features pass between
         * progress reports.
         */
        private int                   geometriesCount;
        private int                   processedCount;
        private int                   reportInterval;
        IlvThreadedActivityMonitor activityMonitor;

        /**
         * @param sdoConnection Connection properties
         * @param objectModel flag to use oracle spatial object data model
         * @param fullLayerName Oracle layer name
         */
        public OracleIterator(IlvSDOConnection sdoConnection, boolean objectModel,
                              String fullLayerName) {
            initialize(sdoConnection, objectModel, fullLayerName, null);
        }

        public OracleIterator(IlvSDOConnection sdoConnection, boolean objectModel,
                              String fullLayerName,
                              IlvThreadedActivityMonitor activityMonitor) {
            initialize(sdoConnection, objectModel, fullLayerName, activityMonitor);
        }
        private void initialize(IlvSDOConnection sdoConnection, boolean objectModel,
                                String fullLayerName,
                                IlvThreadedActivityMonitor activityMonitor) {
            this.activityMonitor = activityMonitor;
            this.fullLayerName = fullLayerName;
            this.tableName =
                IlvSDODataSource.getTableName(fullLayerName);
            this.ownerName =
                IlvSDODataSource.getOwnerName(fullLayerName);
            try {
                // Both name parts must pass validation before they are put into SQL text; a
                // failure is thrown as IllegalArgumentException.
                IlvJDBCQueryUtil.validateTableName(tableName);
                IlvJDBCQueryUtil.validateTableName(ownerName);
            } catch (SQLException e1) {
                throw new IllegalArgumentException(e1);
            }
            this.objectModel = objectModel;
            this.sdoConnection = sdoConnection;
            // WGS84 is kept unless the object model, an open connection and layer metadata with an
            // SRID supply another system.
            coordinateSystem = IlvGeographicCoordinateSystem.WGS84;
            geometriesCount = 0;

            if (this.objectModel && this.sdoConnection.getConnection() != null) {
                try {
                    IlvObjectSDOLayerMetaData meta =
                        IlvObjectSDOUtil.GetLayerMetaData(this.sdoConnection.getConnection(),
                                                             getTableNameOf(ownerName),
                                                             tableName,
                                                             null,
                                                             getSchemaName(ownerName));
                    if (meta != null) {
                        Long srid = meta.getSRID();
                        if (srid != null) {
                            // A cached lookup by SRID is tried first, then a query on the
                            // connection; an IlvSDOException leaves the system null.
                            coordinateSystem = IlvObjectSDOUtil.getCS(srid);
                            if (coordinateSystem == null) {
                                try {
                                    coordinateSystem =
                                        IlvObjectSDOUtil.
                                        findCoordinateSystem
                                        (srid, this.sdoConnection.getConnection());
                                } catch (IlvSDOException e) {
                                    coordinateSystem = null;
                                }
                            }
                        }
                    }
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Returns the name of the schema of the specified table name.
         * The schemaname is the first part of a fully qualified table
         * name: for the table 'LAKESAMERICA.LAKENAME", the schema name
         * is LAKESAMERICA.
         * @param name the input table name
         * @return the oracle schema name
         */
        private String getSchemaName(String name) {
            if (name == null) {
                return null;
            }
            // The part before the last dot: A.B.C gives A.B, while a name without a dot or
            // starting with one gives null.
            int lastPointPos = name.lastIndexOf('.');
            if (lastPointPos < 1) {
                return null;
            }
            return name.substring(0, lastPointPos);
        }

        /**
         * Returns the table name without its schema prefix.
         * @param name The input table name
         * @return the part after the last dot, or the whole name
         */
        private String getTableNameOf(String name) {
            if (name == null) {
                return null;
            }
            // A.B gives B.
            int lastPointPos = name.lastIndexOf('.');
            if (lastPointPos < 0) {
                return name;
            }
            return name.substring(lastPointPos + 1);
        }

        /**
         * Constructs an iterator from an input stream.
         * @param input The input stream used to initialize the iterator.
         * @throws IlvReadFileException if an error occurred while reading the
         * iterator from the stream.
         */
        public OracleIterator(IlvInputStream input)
            throws IlvReadFileException {
            // Reads the same keys in the order write uses; the monitor comes from the manager that
            // owns the stream, if any.
            String layerName = input.readString(fullLayerNameKey);
            boolean objectModel = input.readBoolean(isObjectModelKey);
            IlvSDOConnection cnx =
                (IlvSDOConnection)input.readPersistentObject(sdoConnectionKey);
            IlvThreadedActivityMonitor activityMonitor = null;
            if (input.getGraphicBag() instanceof IlvManager) {
                activityMonitor =
                    IlvThreadedActivityMonitorProperty.
                    GetThreadedActivityMonitor((IlvManager) input.getGraphicBag());
            }
            initialize(cnx, objectModel, layerName, activityMonitor);
        }

        private static final String fullLayerNameKey = "fullLayerName";
        /**
         * Writes the object to the stream <code>output</code>.
         * @param output The output stream.
         */
        public void write(IlvOutputStream output) throws IOException {
            output.write(fullLayerNameKey, fullLayerName);
            output.write(isObjectModelKey, objectModel);
            output.write(sdoConnectionKey, sdoConnection);
        }

        public IlvCoordinateSystem getCoordinateSystem() {
            return coordinateSystem;
        }

        @Override
        public void restart() {
            try {
                ResultSet sqlResult = null;
                if (objectModel) {
                    // The rectangle query needs both corners, which only setRegionOfInterest sets;
                    // raster tables always read the whole table.
                    if ((lowerLeftCorner != null) &&
                        (upperRightCorner != null) &&
                        !tableName.startsWith(rasterType)) {
                        sqlResult = IlvObjectSDOUtil.
                            GetRequestFromRect(sdoConnection.getConnection(),
                                                  ownerName, tableName,
                                                  lowerLeftCorner,
                                                  upperRightCorner);
                    } else {
                        if (sdoConnection.getConnection() == null) {
                            // Without a connection restart returns here, leaving the delegate and
                            // the counters untouched.
                            return;
                        }
                        final Connection cd =
                            sdoConnection.getConnection();

                        final Statement st = cd.createStatement();
                        sqlResult = st.executeQuery("select * from " + ownerName);
                    }
                    // The type name is the table part up to its last dot: SHAPE.GEOM gives SHAPE,
                    // a name without a dot is used as is.
                    int pos = tableName.lastIndexOf('.');
                    String typeName = tableName;
                    if (pos > -1) {
                        typeName = typeName.substring(0, tableName.lastIndexOf('.'));
                    }
                    // The key column of the table identifies the row, so that a row met by
                    // several tiles is drawn once. A key of several columns is not used.
                    ResultSet keys = sdoConnection.getConnection().getMetaData()
                        .getPrimaryKeys(null, getSchemaName(ownerName), getTableNameOf(ownerName));
                    // No key rows also gives null, and the null key is passed on to the feature
                    // iterator.
                    String key = keys.next() ? keys.getString("COLUMN_NAME") : null;
                    if (keys.next()) {
                        key = null;
                    }
                    keys.close();
                    featureIterator =
                        new IlvObjectSDOFeatureIterator(sqlResult, typeName,
                                                           key,
                                                           null, null);
                    (((IlvObjectSDOFeatureIterator)featureIterator))
                        .setCoordinateSystem(coordinateSystem);

                    geometriesCount =
                        IlvObjectSDOUtil.GetGeometriesCount(
                            sdoConnection.getConnection(),
                            getOwnerName(ownerName));
                } else {
                    // Relational model: for layer ROADS the query is select * from ROADS_SDOGEOM
                    // ordered by columns 1, 2 and 4.
                    geometriesCount =
                        IlvSDOUtil.GetGeometriesCount(
                            sdoConnection.getConnection(), fullLayerName);
                    featureIterator =
                        new IlvSDOFeatureIterator(sdoConnection.getConnection(),
                                                     "select * from " + fullLayerName +
                                                     "_SDOGEOM ORDER BY 1, 2, 4\n");
                }
            } catch (SQLException e) {
                // SQL errors are printed and fall through, so counters are reset and whatever
                // featureIterator holds becomes the delegate.
                e.printStackTrace();
            }
            processedCount = 0;
            // One report per percent: 250 geometries give an interval of 2, and 50 or none give 1.
            reportInterval = Math.max(geometriesCount / 100, 1);
            setDelegate(featureIterator);
        }

        /**
         * y1 is taken as the top edge: the lower-left corner is (x1, y2) and the upper-right is
         * (x2, y1), both converted in place from the kernel system to the iterator's system.
         */
        public void setRegionOfInterest(double x1, double y1, double x2, double y2) {
            IlvCoordinateTransformation trans =
                IlvCoordinateTransformation.CreateTransformation(
                    IlvGeographicCoordinateSystem.KERNEL, getCoordinateSystem());
            lowerLeftCorner = new IlvCoordinate(x1, y2);
            upperRightCorner = new IlvCoordinate(x2, y1);
            try {
                trans.transform(lowerLeftCorner, lowerLeftCorner);
                trans.transform(upperRightCorner, upperRightCorner);
            } catch (IlvCoordinateTransformationException e) {
                // A failed transformation is printed and the corners keep whatever values they
                // hold at that point.
                e.printStackTrace();
            }
            // Dropping the delegate makes the next getNextFeature() call run restart() with the
            // new rectangle.
            if (getDelegate() != null)
                getDelegate().dispose();
            setDelegate(null);
        }

        @Override
        public IlvMapFeature getNextFeature() throws IOException {
            IlvMapFeatureIterator delegate = getDelegate();
            // The first call, and the first after setRegionOfInterest, runs restart to build a
            // fresh delegate.
            if (delegate == null) {
                restart();
                delegate = getDelegate();
            }
            IlvMapFeature feature = delegate.getNextFeature();
            if (feature != null) {
                processedCount++;
            // Report progress
                if ((geometriesCount != 0) && (activityMonitor != null)
                    && (processedCount % reportInterval == 0
                           || processedCount == geometriesCount)) {
                    // For example 50 of 200 features gives 25; a report is sent at each multiple
                    // of the interval and at the last expected feature.
                    int progress =
                        (int)((float)processedCount /
                              geometriesCount * 100.0F);
                    final String msg =
                        "Fetching SDO objects (" +
                        progress  + "%)";
                    activityMonitor
                        .updateActivityProgress(this, progress, msg);
                }
            } else {
                // The end of the features unregisters this iterator from the monitor, on every
                // call that returns null.
                if (activityMonitor != null) {
                    activityMonitor.unregisterThreadedActivity(this);
                }
            }
            return feature;
        }

        public IlvRect getSize() throws SQLException {
            // The extent is read only in the object model; the relational model always gives null.
            if (objectModel) {
                return IlvObjectSDOUtil.
                    GetLayerExtent(sdoConnection.getConnection(),
                                      ownerName, tableName, "X", "Y", true);
            } else {
                return null;
            }
        }

        public Rectangle2D getLatLonBounds() {
            try {
                return getSize();
            } catch (SQLException e) {
                // SQL failures give null bounds instead of an exception.
                return null;
            }
        }
    }
}
