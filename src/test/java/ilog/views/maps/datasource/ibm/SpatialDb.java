/*
 * Fills a PostgreSQL database over JDBC with the UTM tables that the data source tests read, and
 * builds the DB2 and Informix connection infos that point both sources at that same database.
 * fill() runs the whole SQL script once per JVM, guarded by a static flag under the class lock, so
 * every test may call it first. db2() and informix() share set() for host, port, database, user
 * and password.
 */
package ilog.views.maps.datasource.ibm;

import ilog.views.maps.datasource.ibm.db2.IlvDB2ConnectionInfo;
import ilog.views.maps.datasource.ibm.informix.IlvInformixConnectionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The server of stubs/sql/start-postgres.sh (127.0.0.1:55432, database spatial, user gis,
 * password gis) and the tables of the tests, in UTM zone 31N (EPSG:32631):
 * gis.towns (points), gis.roads (a line) and gis.lakes (a polygon with an island). The text
 * column of the towns has no attribute class in these data sources: it is left out. Beside
 * them, gisx.shapes has a column of the generic geometry type (a point and a line) and
 * gisx.bare a point and no attribute.
 */
final class SpatialDb {
    static final String PORT = "55432", DB = "spatial", USER = "gis", PASSWORD = "gis";
    /**
     * Set only after the script has run; if it throws, the flag stays false and the next call runs
     * it again, the DROP SCHEMA IF EXISTS ... CASCADE statements clearing what the failed run
     * left.
     */
    private static boolean filled;

    /** Creates the tables once, before any catalog is read (the catalogs are cached). */
    static synchronized void fill() throws Exception {
        if (filled)
            return;
        // try-with-resources closes the statement and the connection even when the script fails.
        try (Connection c = DriverManager.getConnection(
                 "jdbc:postgresql://127.0.0.1:" + PORT + "/" + DB, USER, PASSWORD);
             Statement s = c.createStatement()) {
            // One execute call sends every statement of the script; gis.lakes and gisx.bare have
            // no primary key, unlike towns, roads and shapes, and the lake's second ring, a closed
            // triangle, is its island.
            s.execute("DROP SCHEMA IF EXISTS gis CASCADE; CREATE SCHEMA gis;"
                + "CREATE TABLE gis.towns (id int PRIMARY KEY, name varchar(20), pop int,"
                + " alt \"double\", note text, geom st_point);"
                + "INSERT INTO gis.towns VALUES"
                // on the central meridian (3 E), the western edge of the table, at 0 N, at 45 N
                // (meridian arc 4984944.378 m times the scale 0.9996) and between, and one east
                + " (1, 'Equa', 100, 10.5, NULL, ST_GeomFromText('POINT(500000 0)', 32631)),"
                + " (2, 'Mid', 200, 350.25, NULL,"
                + " ST_GeomFromText('POINT(500000 4982950.40)', 32631)),"
                + " (3, 'East', 300, 0, NULL, ST_GeomFromText('POINT(700000 2000000)', 32631)),"
                + " (4, 'West', 400, 0, NULL, ST_GeomFromText('POINT(500000 2000000)', 32631));"
                + "CREATE TABLE gis.roads (id int PRIMARY KEY, name varchar(20), geom st_linestring);"
                + "INSERT INTO gis.roads VALUES (1, 'N1', ST_GeomFromText("
                + "'LINESTRING(500000 0, 600000 1000000, 500000 4982950.40)', 32631));"
                + "CREATE TABLE gis.lakes (id int, name varchar(20), geom st_polygon);"
                + "INSERT INTO gis.lakes VALUES (1, 'Lac', ST_GeomFromText('POLYGON("
                + "(400000 100000, 600000 100000, 600000 300000, 400000 300000, 400000 100000),"
                + "(450000 150000, 450000 250000, 550000 250000, 450000 150000))', 32631));"
                + "DROP SCHEMA IF EXISTS gisx CASCADE; CREATE SCHEMA gisx;"
                + "CREATE TABLE gisx.shapes (id int PRIMARY KEY, name varchar(20), geom st_geometry);"
                + "INSERT INTO gisx.shapes VALUES"
                + " (1, 'Spot', ST_GeomFromText('POINT(500000 4982950.40)', 32631)),"
                + " (2, 'Path', ST_GeomFromText('LINESTRING(500000 0, 600000 1000000)', 32631));"
                + "CREATE TABLE gisx.bare (note text, geom st_point);"
                + "INSERT INTO gisx.bare VALUES (NULL, ST_GeomFromText('POINT(500000 0)', 32631));");
        }
        filled = true;
    }

    /**
     * The password is a parameter, unlike the other connection fields, so each caller chooses it.
     */
    static IlvDB2ConnectionInfo db2(String password) {
        IlvDB2ConnectionInfo info = new IlvDB2ConnectionInfo();
        set(info, password);
        return info;
    }

    static IlvInformixConnectionInfo informix(String password) {
        IlvInformixConnectionInfo info = new IlvInformixConnectionInfo();
        set(info, password);
        // Only the Informix info names a server besides host and port.
        info.setServer("ids");
        return info;
    }

    /**
     * The port is stored as the string constant PORT, not as a number.
     */
    private static void set(IlvDBConnectionInfo info, String password) {
        info.setHostName("127.0.0.1");
        info.setHostPort(PORT);
        info.setDatabaseName(DB);
        info.setUser(USER);
        info.setPassword(password);
    }
}
