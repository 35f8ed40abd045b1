package ilog.views.maps.datasource.ibm.db2;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.datasource.ibm.IlvDBConnectionInfo;
import ilog.views.maps.datasource.ibm.internal.DBAbstractSpatialCatalog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Creates a IlvDB2ConnectionInfo object that contains the connection
 * parameters. This connection information will be used by the feature iterator
 * to get data from the database.
 */
public class IlvDB2ConnectionInfo
        extends
        IlvDBConnectionInfo
        implements
        IlvPersistentObject {

    /**
     * Creates an empty object. Using that method, you have to set each
     * connection parameter individually using the setXxx methods, where Xxx is
     * the name of the parameter you want to change.
     */
    public IlvDB2ConnectionInfo() {
        super();
    }

    public IlvDB2ConnectionInfo(IlvInputStream input) throws IlvReadFileException {
        super(input);
    }

    /**
     * @see IlvPersistentObject#write(IlvOutputStream)
     */
    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
    }

    /**
     * Returns the DB2 JDBC driver name.
     */
    public String getDriverClassName() {
        return DB2Constants.driverClassName;
    }

    /**
     * @see IlvDBConnectionInfo#getUrlFull()
     */
    public String getUrlFull() {
        String urlFull;
        if (!getHostPort().equals("0")) { //$NON-NLS-1$
            urlFull = DB2Constants.urlPrefix + "//" + getHostName() + ":"
                    + getHostPort() + "/" + getDatabaseName();
        } else {
            urlFull = DB2Constants.urlPrefix + getDatabaseName();
        }

        return urlFull;
    }

    /**
     * Returns spatial tables in a given schema.
     * @return a Vector of String
     */
    protected Vector<String> getSpatialTables(String schemaName) {
        PreparedStatement ps = null;
        Vector<String> tableNames = new Vector<String>();
        ResultSet rs;
        String query;
        query = DB2Constants.spatialTablesQuery;
        try {
            // Failures are printed and the tables read so far are returned instead of an
            // exception.
            ps = getConnection().prepareStatement(query);
            ps.setString(1, schemaName);
            rs = ps.executeQuery();
            while (rs.next()) {
                tableNames.addElement(rs.getString(1));
            }
            rs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableNames;
    }

    protected Properties setProperties() {
        Properties props = new Properties();
        // Properties rejects null values, so user, password and node number must all be set before
        // connecting.
        props.setProperty(DB2Constants.userProperty, getUser());
        props.setProperty(DB2Constants.passwordProperty, getPassword());
        props.setProperty(DB2Constants.connectNodeProperty, getNodeNumber());

        return props;
    }

    /**
     * @see IlvDBConnectionInfo#getSpatialCatalog()
     */
    public DBAbstractSpatialCatalog getSpatialCatalog() throws SQLException {
        // Always asks for the catalog of all schemas. A catalog already cached for this URL is
        // reused even if the connection has changed.
        return DB2SpatialCatalog.getInstance(getUrlFull(), "", //$NON-NLS-1$
                getConnection());
    }
}
