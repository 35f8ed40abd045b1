// Stands in for the Informix JDBC driver: accepts jdbc:informix-sqli: URLs
// ("//host:port/DB[:INFORMIXSERVER=...]" or "DB") and hands the connection on to the PostgreSQL
// JDBC driver at the same host, port and database (see com.ibm.db2.jcc.DB2Driver).
package com.informix.jdbc;

import com.ibm.db2.jcc.DB2Driver;

public class IfxDriver extends DB2Driver {
    static {
        register(new IfxDriver());
    }

    public IfxDriver() {
        // INFORMIXSERVER in the URL is dropped, while the real driver requires it.
        super("jdbc:informix-sqli:");
    }
}
