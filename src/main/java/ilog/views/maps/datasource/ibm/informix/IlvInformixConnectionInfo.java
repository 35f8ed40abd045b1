package ilog.views.maps.datasource.ibm.informix;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.datasource.ibm.IlvDBConnectionInfo;
import ilog.views.maps.datasource.ibm.internal.DBAbstractSpatialCatalog;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Database connection information for Informix.
 * <p>
 * The {@link ilog.views.maps.datasource.ibm.IlvDBConnectionInfo} controls how a
 * database connection is used inside a {@link IlvInformixDataSource}. In this case
 * it defines how to connect to an Informix database.
 * <p>
 */
public class IlvInformixConnectionInfo extends IlvDBConnectionInfo {

    /**
     * driverClass and urlPrefix change together, so the URL from getUrlFull always matches the
     * driver that was loaded.
     */
    private String driverClass = InformixConstants.INFORMIX_DRIVER;

    private String urlPrefix = InformixConstants.URL_PREFIX;

    public IlvInformixConnectionInfo() {
        super();
        try {
            // If the Informix driver class cannot be loaded, both fields switch to the DB2 driver
            // and the "jdbc:ids:" prefix. An instance read from a stream skips this check and
            // keeps the Informix pair.
            Class.forName(getDriverClassName());
        } catch (Exception e) {
            driverClass = InformixConstants.DB2_DRIVER;
            urlPrefix = InformixConstants.IDS_URL_PREFIX;
        }
    }

    /**
     * Read a {@code IlvInformixConnectionInfo} from stream
     * 
     * @throws IlvReadFileException
     */
    public IlvInformixConnectionInfo(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
    }

    /**
     * Returns the connection url that would currently be seen by
     * {@link java.sql.DriverManager} if connecting.
     * 
     * @return the connection url
     */
    @Override
    public String getUrlFull() {
        if (getHostPort().equals("0"))
            return urlPrefix + getDatabaseName();
        else
            return urlPrefix + "//" + getHostName() + ":" + getHostPort() + "/"
                    + getDatabaseName();
    }

    /**
     * Creates the properties to use for the connection
     * 
     * @return properties
     */
    @Override
    protected Properties setProperties() {
        Properties properties = new Properties();
        properties.setProperty(InformixConstants.USER_PROP, getUser());
        properties.setProperty(InformixConstants.PASSWORD_PROP, getPassword());
        properties.setProperty(InformixConstants.SERVER_PROP, getServer());
        // DELIMIDENT "y" makes the double-quoted column names in the spatial queries act as
        // identifiers.
        properties.setProperty(InformixConstants.DELIMIDENT_PROP, InformixConstants.DELIMIDENT_VALUE);
        properties.put(InformixConstants.AUTOFREE_PROP, InformixConstants.AUTOFREE_VALUE);
        properties.put(InformixConstants.OPTOFC_PROP, InformixConstants.OPTOFC_VALUE);

        return properties;
    }

    /**
     * Returns the name of the database driver class.
     * 
     * @return the name of the database driver class.
     */
    @Override
    public String getDriverClassName() {
        return driverClass;
    }

    /**
     * Return instance of the spatial catalog for this connection,
     * 
     * @return spatial catalog for this connection, created on-demand.
     */
    @Override
    public DBAbstractSpatialCatalog getSpatialCatalog() throws SQLException {
        // The catalog is cached by URL with an empty user, so every user of the same URL shares
        // one catalog.
        return InformixSpatialCatalog.getInstance(getUrlFull(), "",
                this.getConnection());
    }
}
