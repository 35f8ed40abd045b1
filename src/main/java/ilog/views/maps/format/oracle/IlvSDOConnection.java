/*
 * Holds the JDBC URL, user and password of an Oracle connection and the JDBC Connection made from
 * them, and persists the parameters through IlvInputStream and IlvOutputStream. Connecting goes
 * through createConnection, or through the one static IlvSDOConnectionFactory shared by every
 * instance when parameters are missing or when the object is read from a stream. Each successful
 * createConnection closes the old Connection and calls the registered ConnectionObservers with
 * CONNECTED, which is how tile loaders learn to use the new Connection.
 */
package ilog.views.maps.format.oracle;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters (JDBC URL, user, password) of a connection to an Oracle
 * database, and the JDBC connection made with them.
 * <p>
 * A connection read from a stream connects at once, through the connection
 * factory if one is set (see {@link #SetConnectionFactory}); its observers
 * are told when it connects.
 */
public class IlvSDOConnection implements IlvPersistentObject {

    /** The state given to the observers when the connection is made. */
    public static final int CONNECTED = 1;

    private static final String DRIVER = "oracle.jdbc.driver.OracleDriver";
    /**
     * Static, so setting it affects every IlvSDOConnection created or read afterwards.
     */
    private static IlvSDOConnectionFactory factory = null;

    private String url;
    private String user;
    private String password;
    private boolean savingPassword = false;
    /**
     * Null until createConnection succeeds; transient because only the parameters can be written,
     * never the live JDBC connection.
     */
    private transient Connection connection = null;
    private final List<ConnectionObserver> observers =
        new ArrayList<ConnectionObserver>();

    /**
     * Creates a connection, not connected yet.
     * @param url The JDBC URL, for example
     * <code>jdbc:oracle:thin:@host:1521:SID</code>.
     * @param user The user name.
     * @param password The password.
     */
    public IlvSDOConnection(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Reads a connection from a stream, then connects it (through the
     * connection factory if one is set).
     */
    public IlvSDOConnection(IlvInputStream stream) throws IlvReadFileException {
        url = readOptional(stream, "url");
        user = readOptional(stream, "user");
        password = readOptional(stream, "password");
        // A password that was present in the stream is written back by write, so reading then
        // writing a file keeps it.
        savingPassword = password != null;
        try {
            // The factory wins even when all three parameters were read; without a factory,
            // incomplete parameters leave the object unconnected and raise nothing.
            if (factory != null)
                factory.makeConnection(this);
            else if (url != null && user != null && password != null)
                createConnection();
        } catch (SQLException e) {
            // not connected: the observers are told when it connects later
        }
    }

    /**
     * Turns an absent field into null instead of an error, so files written without the password
     * (savingPassword false) can still be read.
     */
    private static String readOptional(IlvInputStream stream, String key)
        throws IlvReadFileException {
        try {
            return stream.readString(key);
        } catch (IlvFieldNotFoundException e) {
            return null;
        }
    }

    /**
     * Writes the URL, the user and, if {@link #setSavingPassword} was set,
     * the password.
     */
    public void write(IlvOutputStream stream) throws IOException {
        if (url != null)
            stream.write("url", url);
        if (user != null)
            stream.write("user", user);
        if (savingPassword && password != null)
            stream.write("password", password);
    }

    /**
     * Sets the factory that connects the connections read from streams and
     * those whose parameters are incomplete.
     */
    public static void SetConnectionFactory(IlvSDOConnectionFactory f) {
        factory = f;
    }

    /**
     * Connects with the current URL, user and password, replacing the
     * previous JDBC connection, and tells the observers. If a parameter is
     * missing, the connection factory (if any) is asked instead.
     * @return <code>true</code> if connected.
     * @exception SQLException If the database refuses the connection.
     */
    public boolean createConnection() throws SQLException {
        if (url == null || user == null || password == null) {
            if (factory != null)
                factory.makeConnection(this);
            // The factory may connect by calling createConnection again with completed parameters;
            // the result only reports whether a Connection exists afterwards.
            return connection != null;
        }
        try {
            Class.forName(DRIVER);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(DRIVER);
        }
        // The new connection is obtained before the old one is closed, so when the database
        // refuses, the SQLException leaves the previous Connection in place.
        Connection c = DriverManager.getConnection(url, user, password);
        if (connection != null)
            connection.close();
        connection = c;
        // Iterates a copy, so an observer may register further observers during the callback
        // without a ConcurrentModificationException; an observer's SQLException stops the
        // remaining notifications and propagates to the caller.
        for (ConnectionObserver o : new ArrayList<ConnectionObserver>(observers))
            o.connectionUpdate(this, CONNECTED);
        return true;
    }

    /**
     * Returns the JDBC connection, <code>null</code> if not connected.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Adds an observer told when the connection is made.
     */
    public void addConnectionObserver(ConnectionObserver observer) {
        observers.add(observer);
    }

    /**
     * Sets whether {@link #write} saves the password (default
     * <code>false</code>).
     */
    public void setSavingPassword(boolean saving) {
        savingPassword = saving;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
