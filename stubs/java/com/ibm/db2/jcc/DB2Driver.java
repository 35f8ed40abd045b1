// Stands in for the IBM Data Server Driver for JDBC (DB2 JCC): accepts jdbc:db2: and jdbc:ids:
// URLs and hands the connection on to the PostgreSQL JDBC driver at the same host, port and
// database (the PostGIS server of stubs/sql/start-postgres.sh, with ibm-spatial.sql loaded).
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {
    static {
        register(new DB2Driver());
    }

    private final String[] prefixes;

    public DB2Driver() {
        this("jdbc:db2:", "jdbc:ids:");
    }

    /** A driver taking the URLs that start with one of <code>prefixes</code>. */
    protected DB2Driver(String... prefixes) {
        this.prefixes = prefixes;
    }

    protected static void register(Driver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Connects to "jdbc:postgresql:" + what follows the prefix ("//host:port/DB" or "DB"), up to
     * the first ':' or ';' after the database name, with the user and password only.
     */
    public Connection connect(String url, Properties info) throws SQLException {
        for (String prefix : prefixes) {
            if (url != null && url.startsWith(prefix)) {
                String rest = url.substring(prefix.length());
                // Only the part up to the first ':' or ';' reaches PostgreSQL. URL settings that
                // the real DB2 driver reads from that tail, such as currentSchema, are dropped
                // here.
                int db = rest.startsWith("//") ? rest.indexOf('/', 2) + 1 : 0;
                int end = db;
                while (end < rest.length() && ":;".indexOf(rest.charAt(end)) < 0)
                    end++;
                // Only user and password pass on; the real driver also reads its other connection
                // settings from info.
                Properties props = new Properties();
                for (String key : new String[] {"user", "password"})
                    if (info.getProperty(key) != null)
                        props.setProperty(key, info.getProperty(key));
                return DriverManager.getConnection("jdbc:postgresql:" + rest.substring(0, end),
                                                   props);
            }
        }
        return null;
    }

    public boolean acceptsURL(String url) {
        for (String prefix : prefixes)
            if (url != null && url.startsWith(prefix))
                return true;
        return false;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() {
        return Logger.getLogger("com.ibm.db2.jcc");
    }
}
