/*
 * Helpers that open a connection to a named database and fill it with a small spatial table for
 * the object-model tests. connect builds a thin-driver URL from the SID and opens it with fixed
 * credentials. exec prepares one statement, binds its arguments in order and runs it as an update.
 * towns uses exec to create TOWNS, insert three point rows and register the layer's dimension
 * bounds.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.maps.format.oracle.IlvSDOConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** A connection to a new database of the stand-in Oracle driver, and SQL run on it. */
class SDOTables {

    /** Connects scott to the database of the SID (one per test class). */
    static IlvSDOConnection connect(String sid) throws SQLException {
        // The SID is the only varying part of the URL, so each SID names its own database; the
        // connection is opened here, so callers get it ready to use.
        IlvSDOConnection con = new IlvSDOConnection("jdbc:oracle:thin:@localhost:1521:" + sid, "scott", "tiger");
        con.createConnection();
        return con;
    }

    /** Runs an update with the parameters. */
    static void exec(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement s = c.prepareStatement(sql);
        // JDBC parameters are 1-based, so params[0] binds the first placeholder; the number of
        // params has to match the number of placeholders in sql.
        for (int i = 0; i < params.length; i++)
            s.setObject(i + 1, params[i]);
        s.executeUpdate();
        s.close();
    }

    /** Creates table TOWNS (ID, NAME, GEOMETRY) with its layer metadata (SRID 8307) and 3 towns. */
    static void towns(Connection c) throws SQLException {
        exec(c, "CREATE TABLE TOWNS (ID NUMBER(10), NAME VARCHAR2(20), GEOMETRY MDSYS.SDO_GEOMETRY)");
        // Each row is {ID, NAME, X, Y}, bound in that order to the four placeholders of the
        // insert, so X and Y become the point's first two ordinates.
        Object[][] towns = {{1, "Paris", 2.35, 48.85}, {2, "Lyon", 4.83, 45.76}, {3, "Marseille", 5.37, 43.30}};
        for (Object[] t : towns)
            exec(c, "INSERT INTO TOWNS VALUES (?, ?, MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(?, ?, NULL), NULL, NULL))", t);
        // The six bound values give X from 0 to 10 and Y from 40 to 50, each with tolerance 0.005,
        // which enclose every town inserted above (X 2.35 to 5.37, Y 43.30 to 48.85).
        exec(c, "INSERT INTO USER_SDO_GEOM_METADATA VALUES ('TOWNS', 'GEOMETRY', MDSYS.SDO_DIM_ARRAY("
             + "MDSYS.SDO_DIM_ELEMENT('X', ?, ?, ?), MDSYS.SDO_DIM_ELEMENT('Y', ?, ?, ?)), 8307)", 0, 10, 0.005, 40, 50, 0.005);
    }
}
