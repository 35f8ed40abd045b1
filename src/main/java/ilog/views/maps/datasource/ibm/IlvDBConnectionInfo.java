package ilog.views.maps.datasource.ibm;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.ibm.internal.DBAbstractSpatialCatalog;
import ilog.views.maps.datasource.ibm.internal.DBConstants;
import ilog.views.maps.datasource.ibm.internal.DBGeometryColumn;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

/**
 * Abstract class for the information needed to connect to a database.
 * <p>
 * The connection information can be written to and read from a stream. The
 * password is obfuscated before storage.
 * </p>
 * <p>
 * The hostName and hostPort can be set to null if the connection is to be made
 * locally. The hostPort can also be set to "0" to that effect. The default is
 * that when saving, the password is stored. This has to be changed using the
 * setSavingPassword method.
 * </p>
 * 
 */
public abstract class IlvDBConnectionInfo implements IlvPersistentObject {
	/**
	 * write and the stream constructor must use the same keys for a saved object to read back with
	 * the same values.
	 */
	static final String DBNAME_KEY = "dbname";
	// hostName is null when using a local server
	static final String HOSTNAME_KEY = "hostname";
	// hostPort is null or "0" for a local connection
	static final String HOSTPORT_KEY = "hostport";
	static final String PASSWORD_KEY = "password";
	static final String SERVER_KEY = "server";
	static final String NODENUMBER_KEY = "nodenumber";
	static final String URLBASE_KEY = "urlbase";
	static final String USERID_KEY = "userid";

	/**
	 * connect, disconnect and getConnection are synchronized on this object, so they never
	 * interleave on this field.
	 */
	private Connection sharedConnection = null;

	/**
	 * Metadata of the most recent connection, used by connect to choose dbType.
	 */
	private DatabaseMetaData metaData;

	/** Holds value of property databaseName. */
	private String databaseName;

	// to get this type of connection easily
	private DBConstants.DbType dbType;

	private String hostName;

	private String hostPort;

	private String password;

	private String server;

	/**
	 * Only the stream constructor and write touch this field in this class.
	 */
	private String urlBase;

	/**
	 * Filled by connect from getUrlFull and used both for DriverManager and for the log message.
	 */
	private String fullUrl;

	private String user;

	/**
	 * getNodeNumber reports a null value as "0".
	 */
	private String nodeNumber;
	/** Holds value of property savingPassword. */
	private boolean savingPassword = true;

	/**
	 * Constructs an <code>IlvDBConnectionInfo</code> instance.
	 */
	public IlvDBConnectionInfo() {
	}

	/**
	 * Constructs an <code>IlvDBConnectionInfo</code> instance from an input
	 * stream.
	 * 
	 * @param stream
	 *            The input stream.
	 * @exception IlvReadFileException
	 *                An error occurred while reading the file.
	 */
	public IlvDBConnectionInfo(IlvInputStream stream) throws IlvReadFileException {
		// Every field is optional. A missing key raises IlvFieldNotFoundException, which is caught
		// and leaves the field null, matching write, which skips null fields.
		try {
			hostName = stream.readString(HOSTNAME_KEY);
		} catch (IlvFieldNotFoundException e) {
			hostName = null;
		}
		try {
			hostPort = stream.readString(HOSTPORT_KEY);
		} catch (IlvFieldNotFoundException e) {
			hostPort = null;
		}
		try {
			server = stream.readString(SERVER_KEY);
		} catch (IlvFieldNotFoundException e) {
			server = null;
		}

		try {
			nodeNumber = stream.readString(NODENUMBER_KEY);
		} catch (IlvFieldNotFoundException e) {
			nodeNumber = null;
		}
		try {
			urlBase = stream.readString(URLBASE_KEY);
		} catch (IlvFieldNotFoundException e) {
			urlBase = null;
		}

		try {
			databaseName = stream.readString(DBNAME_KEY);
		} catch (IlvFieldNotFoundException e) {
			databaseName = null;
		}
		try {
			user = stream.readString(USERID_KEY);
		} catch (IlvFieldNotFoundException e) {
			user = null;
		}

		// the stored password is obfuscated; without one, saving is disabled
		try {
			password = obfuscatePassword(stream.readString(PASSWORD_KEY));
			savingPassword = true;
		} catch (IlvFieldNotFoundException e) {
			password = null;
			// A connection saved without a password therefore loads with saving off, and it is
			// written again without one until setSavingPassword(true) is called.
			savingPassword = false;
		}
	}

	/**
	 * Checks whether the required fields are filled.
	 * 
	 * @return <code>true</code> if the information is valid.
	 */
	public boolean isReady() {
		// Database name, user and password must all be non-null; empty strings count as set here,
		// since only the panel turns them into null. Host and port must then agree, with a null
		// port reported as "0". For example, host null and port null is ready; host "srv" with
		// port null is not; host "srv" with port "50000" is ready; host null with port "50000" is
		// not.
		if (getDatabaseName() == null || getUser() == null
				|| getPassword() == null)
			return false;
		if ("0".equals(getHostPort())) {
			// When hostPort is 0, hostName has to be null
			if (getHostName() != null)
				return false;
		} else {
			// When hostPort is not 0, hostName must be set
			if (getHostName() == null)
				return false;
		}
		return true;
	}

	/**
	 * Returns a connection, according to all collected information.
	 * 
	 * @return A connection.
	 * @exception SQLException
	 *                An error occurred while connecting.
	 * @exception IllegalArgumentException
	 *                Some information is missing to make the connection like
	 *                user ID or database name.
	 */
	public synchronized Connection connect() throws SQLException,
			IllegalArgumentException {
		// Missing parameters are reported before any driver is loaded.
		if (!isReady()) {
			throw new IllegalArgumentException(IlvMapUtil.getString(
					IlvDBConnectionInfo.class,
					"ConnectionInfo.missingParameters"));
		}
		Connection connection = null;
		fullUrl = getUrlFull();
		Driver driver;
		try {
			// Loading the class by name lets a JDBC driver register itself with DriverManager,
			// which the getConnection call below relies on. The new instance is used only in the
			// log message. Any failure here, such as an unknown class, no public constructor or
			// the wrong type, becomes an SQLException, so callers handle a single exception type.
			driver = (Driver) Class.forName(getDriverClassName())
					.newInstance();
		} catch (Exception e) {
			throw new SQLException(MessageFormat.format(IlvMapUtil.getString(
					IlvDBConnectionInfo.class,
					"ConnectionInfo.cannotCreateSQLDriver"),
					new Object[] { getDriverClassName(), e }));
		}
		Properties props = setProperties();
		// Every call opens a new connection and replaces the sharedConnection reference.
		sharedConnection = DriverManager.getConnection(fullUrl, props);
		connection = sharedConnection;
		if (connection != null) {
			DBConstants.LOGGER.info(MessageFormat.format(IlvMapUtil.getString(
					IlvDBConnectionInfo.class, "ConnectionInfo.traceConnect"),
					new Object[] { fullUrl, driver }));
			// The checks run in order and a later match wins. A version starting with "DSN" gives
			// db2zos, one starting with "SQL" gives db2luw, and a product name starting with
			// "Informix" gives informix whatever the version. If none matches, dbType keeps its
			// earlier value, which is null before the first match.
			metaData = sharedConnection.getMetaData();
			String productName = metaData.getDatabaseProductName();
			String productVersion = metaData.getDatabaseProductVersion();

			if (productVersion.startsWith("DSN")) {
				dbType = DBConstants.DbType.db2zos;
			}
			if (productVersion.startsWith("SQL")) {
				dbType = DBConstants.DbType.db2luw;
			}
			if (productName.startsWith("Informix")) {
				dbType = DBConstants.DbType.informix;
			}
		}
		return connection;
	}

	/**
	 * Disconnects the current connection if it exists.
	 * 
	 * @exception SQLException
	 *                An error occurred while disconnecting.
	 */
	public synchronized void disconnect() throws SQLException {
		// The reference is kept after close, so getConnection later sees isClosed() as true and
		// reconnects.
		if (sharedConnection != null) {
			// a connection in auto-commit mode has nothing to commit, and refuses commit()
			if (!sharedConnection.getAutoCommit())
				sharedConnection.commit();
			sharedConnection.close();
		}
	}

	/**
	 * Retrieves the shared connection, connecting first when there is none or
	 * when it is closed.
	 * 
	 * @return a shared connection.
	 * @exception SQLException
	 *                An error occurred while getting the connection.
	 */
	public synchronized Connection getConnection() throws SQLException {
		// Before any connect, or after disconnect, this calls connect, which throws
		// IllegalArgumentException when isReady is false.
		if (sharedConnection == null || sharedConnection.isClosed())
			connect();

		return sharedConnection;
	}

	/**
	 * Returns <code>databaseName</code> value.
	 * 
	 * @return A string value.
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Returns the driver class name. This class name is the class that
	 * implements the interface java.sql.Driver.
	 * 
	 * @return A string value.
	 */
	public abstract String getDriverClassName();

	/**
	 * Returns <code>hostName</code> value.
	 * 
	 * @return A string value.
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Returns <code>hostPort</code> value.
	 * 
	 * @return A string value.
	 */
	public String getHostPort() {
		// The field itself stays null, so write still omits it, while isReady and callers see "0",
		// the local case.
		if (hostPort == null)
			return "0";
		return hostPort;
	}

	/**
	 * Returns <code>password</code> value.
	 * 
	 * @return A string value.
	 */
	protected String getPassword() {
		return password;
	}

	/**
	 * Returns <code>server</code> value.
	 * 
	 * @return A string value.
	 */
	public String getServer() {
		// "none" stands for an unset server; write tests the field, not this getter, and so still
		// omits it.
		if (server == null)
			return "none";
		return server;
	}

	/**
	 * Returns the full URL for the connection.
	 * 
	 * @return A string value.
	 */
	public abstract String getUrlFull();

	/**
	 * Returns <code>user</code> value.
	 * 
	 * @return A string value.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Tells whether the database type is Luw or not.
	 * 
	 * @return <code>true</code> if the database is Luw.
	 */
	protected boolean isLUWDB() {
		// Returns false while dbType is null, that is, before any connect whose metadata matched a
		// known kind.
		return DBConstants.DbType.db2luw.equals(dbType);
	}

	/**
	 * Sets <code>databaseName</code> for the connection.
	 * 
	 * @param databaseName
	 *            New value of property databaseName.
	 */
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	/**
	 * Sets <code>hostName</code> for the connection.
	 * 
	 * @param hostName
	 *            New value of property hostName.
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Sets <code>hostPort</code> for the connection.
	 * 
	 * @param hostPort
	 *            New value of property hostPort.
	 */
	public void setHostPort(String hostPort) {
		this.hostPort = hostPort;
	}

	/**
	 * Sets the <code>password</code> for the connection.
	 * 
	 * @param password
	 *            New value of property password.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets the <code>server</code> name for the connection.
	 * 
	 * @param server
	 *            New value of property server.
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Sets the <code>user</code> name for the connection.
	 * 
	 * @param user
	 *            New value of property user.
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Returns <code>nodeNumber</code> value.
	 * 
	 * @return A string value.
	 */
	public String getNodeNumber() {
		if (nodeNumber == null)
			return "0";
		return nodeNumber;
	}

	/**
	 * Sets <code>nodeNumber</code> for the connection.
	 * 
	 * @param nodeNumber
	 *            New value of property nodeNumber.
	 */
	public void setNodeNumber(String nodeNumber) {
		this.nodeNumber = nodeNumber;
	}

	/**
	 * Creates the connection properties. These properties are passed to the
	 * driver when connecting.
	 */
	protected abstract Properties setProperties();

	/**
	 * Writes the object in the stream.
	 * 
	 * @param stream
	 *                 The stream to write in.
	 * @exception IOException
	 *                    An exception occurred while writing.
	 */
	public void write(IlvOutputStream stream) throws IOException {
		if (hostName != null) {
			stream.write(HOSTNAME_KEY, hostName);
		}
		if (hostPort != null) {
			stream.write(HOSTPORT_KEY, hostPort);
		}
		if (server != null) {
			stream.write(SERVER_KEY, server);
		}
		if (nodeNumber != null) {
			stream.write(NODENUMBER_KEY, nodeNumber);
		}
		if (urlBase != null) {
			stream.write(URLBASE_KEY, urlBase);
		}
		if (databaseName != null) {
			stream.write(DBNAME_KEY, databaseName);
		}
		if (user != null) {
			stream.write(USERID_KEY, user);
		}
		if (savingPassword && password != null) {
			stream.write(PASSWORD_KEY, obfuscatePassword(password));
		}
	}

	/**
	 * Obfuscates the password. Applying it twice gives back the original
	 * value.
	 * 
	 * @param password
	 *                 Password value.
	 * @return An obfuscated password.
	 */
	private final String obfuscatePassword(String password) {
		// Each character is XORed with a key byte that starts at modifier and becomes 3 * key + 1,
		// truncated to a byte, after each character. The byte is sign-extended, so a negative key
		// also flips the character's high byte. Because the key sequence depends only on position,
		// applying the method to its own output XORs each character with the same value again and
		// restores the input. An empty password gives an empty result.
		final byte modifier = -60;
		byte index = modifier;
		int l = password.length();
		String res = "";
		for (int i = 0; i < l; i++) {
			char c = (char) (password.charAt(i) ^ index);
			res += new Character(c).toString();
			index = (byte) (3 * index + 1);
		}
		return res;
	}

	/**
	 * Method that checks if the password is to be saved.
	 * 
	 * @return the savingPassword.
	 */
	public boolean isSavingPassword() {
		return savingPassword;
	}

	/**
	 * Sets the savingPassword property. Use this to enable or disable the
	 * saving of the password in the connection parameters.
	 * 
	 * @param savingPassword the savingPassword to set.
	 */
	public void setSavingPassword(boolean savingPassword) {
		this.savingPassword = savingPassword;
		// Turning saving off also clears the password, so isReady returns false and connect
		// refuses until setPassword is called again.
		if (!savingPassword) {
			password = null;
		}
	}

	/**
	 * Gets the spatial catalog tables for the current connection.
	 * 
	 * @return A DB object which represents the catalog tables.
	 * @exception SQLException
	 *                    An error occurred while getting the spatial
	 *                    information.
	 */
	public abstract DBAbstractSpatialCatalog getSpatialCatalog()
			throws SQLException;

	/**
	 * Gets a list of all spatially enabled table names for the current server.
	 * 
	 * @return An array of strings that represents the names of all spatially
	 *         enabled tables.
	 * @exception SQLException
	 *                    An error occurred while getting table names.
	 */
	public String[] getSpatiallyEnabledTableNames() throws SQLException {
		// The array gets one entry per geometry column, in the order the catalog's collection
		// iterates them, and each entry is that column's toString.
		Collection c = getSpatialCatalog().getGeometryColumns();
		String[] names = new String[c.size()];
		int i = 0;
		for (Iterator it = c.iterator(); it.hasNext();) {
			DBGeometryColumn col = (DBGeometryColumn) it.next();
			names[i++] = col.toString();
		}
		return names;
	}
}
