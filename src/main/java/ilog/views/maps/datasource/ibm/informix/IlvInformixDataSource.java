package ilog.views.maps.datasource.ibm.informix;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.datasource.ibm.IlvDBDataSource;
import ilog.views.maps.datasource.ibm.IlvDBFeatureIterator;
import ilog.views.maps.datasource.ibm.internal.DBLayerMetaData;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Layer in an informix or DB2 database.
 * <p>
 * Defines the informix database layer to be used in a model.
 * <p>
 */
public class IlvInformixDataSource extends IlvDBDataSource {

    /**
     * Constructs a new {@code IlvInformixDataSource} on the specified
     * {@code connectionInfo}, using the specified name of the datalayer.
     * 
     * @param connectionInfo
     *            specific connection information
     * @param layerName
     *            name identifying the requested data in the database.
     */
    public IlvInformixDataSource(IlvInformixConnectionInfo connectionInfo,
            String layerName) throws SQLException, IOException {
        super(connectionInfo, layerName);
    }

    /**
     * Read a {@code IlvInformixDataSource} instance from an {@code
     * IlvInputStream}
     * 
     * @throws IlvReadFileException
     */
    public IlvInformixDataSource(IlvInputStream stream)
            throws IlvReadFileException, SQLException, IOException {
        super(stream);
    }

    @Override
    protected DBLayerMetaData getLayerMetaData() throws SQLException,
            IOException {
        // Column metadata is read over the connection info's connection. Each column row becomes
        // an InformixColumnInfo, so geometry detection uses its "ST_" test.
        return new InformixLayerMetaData(getDBConnectionInfo()
                .getConnection(), getGeometryColumn());
    }

    @Override
    protected IlvDBFeatureIterator createFeatureIterator() throws SQLException,
            IOException {
        // The iterator provides the Informix SQL pieces: ST_AsBinary for fetching geometries, an
        // ST_Intersects region predicate and an SE_ bounds query.
        return new InformixFeatureIterator(this);
    }
}
