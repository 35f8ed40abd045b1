// Stands in for the Informix JDBC driver: accepts jdbc:informix-sqli: URLs
// ("//host:port/DB[:INFORMIXSERVER=...]" or "DB") and hands the connection on to the PostgreSQL
// JDBC driver at the same host, port and database (see com.ibm.db2.jcc.DB2Driver).
package com.informix.jdbc;

import com.ibm.db2.jcc.DB2Driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class IfxDriver extends DB2Driver {
    static {
        try {
            DriverManager.registerDriver(new IfxDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final String PREFIX = "jdbc:informix-sqli:";

    public Connection connect(String url, Properties info) throws SQLException {
        return handOn(url, info, new String[] {PREFIX});
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }
}
