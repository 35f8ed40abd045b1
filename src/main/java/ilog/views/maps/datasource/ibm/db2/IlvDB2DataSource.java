package ilog.views.maps.datasource.ibm.db2;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.datasource.ibm.IlvDBDataSource;
import ilog.views.maps.datasource.ibm.IlvDBFeatureIterator;
import ilog.views.maps.datasource.ibm.internal.DBLayerMetaData;

import java.io.IOException;
import java.sql.SQLException;

/**
 * This class can be used to load, save and iterate the features ("geometric
 * objects") of a layer from a DB2 Spatial database.
 * @see IlvDBDataSource
 */
public class IlvDB2DataSource
        extends
        IlvDBDataSource {
    /**
     * Initialize the data source using a IlvDB2ConnectionInfo object
     * corresponding to the database where the table lies. It is necessary to
     * specify the name of the table.
     * @param connectionInfo
     * @param tableName name of the table you will work with.
     * @exception IOException occurs if some I/O operation fails.
     * @exception SQLException occurs if a database operation fails.
     */
    public IlvDB2DataSource(IlvDB2ConnectionInfo connectionInfo,
            String tableName) throws SQLException, IOException {
        super(connectionInfo, tableName);
    }

    /**
     * Constructor to initialize the data source from a persistent data source
     * object.
     * @param stream
     * @exception IOException occurs if some I/O operation fails.
     * @exception IlvReadFileException
     * @exception SQLException occurs if a database operation fails.
     */
    public IlvDB2DataSource(IlvInputStream stream) throws IlvReadFileException,
            SQLException,
            IOException {
        super(stream);
    }

    /**
     * @see IlvDBDataSource#createFeatureIterator()
     */
    protected IlvDBFeatureIterator createFeatureIterator()
            throws SQLException,
            IOException {
        // Each call builds a new iterator that reads the table through this data source.
        return new DB2FeatureIterator(this);
    }

    protected DBLayerMetaData getLayerMetaData() throws SQLException,
            IOException {
        // Metadata is rebuilt on every call from the current connection and geometry column, so
        // catalog changes are seen without reloading the data source.
        return new DB2LayerMetaData(getDBConnectionInfo().getConnection(),
                getGeometryColumn());
    }
}
