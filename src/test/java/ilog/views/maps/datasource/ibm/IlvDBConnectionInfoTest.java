/*
 * Checks the DB2 and Informix connection infos against the database SpatialDb fills. Each info
 * connects, lists its spatially enabled columns, hands out its JDBC connection and closes it on
 * disconnect. The names come as schema.table.column.SRID=n; only those in schema gis are compared,
 * sorted through a TreeSet. The second test checks that each info object holds its own connection.
 */
package ilog.views.maps.datasource.ibm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class IlvDBConnectionInfoTest {

    /** Both connection infos connect through their drivers, list the spatial columns
     *  of the database and disconnect; a wrong password is reported. */
    @Test
    public void listsSpatialTablesAndReportsWrongPassword() throws Exception {
        SpatialDb.fill();
        String[] expected = {"gis.lakes.geom.SRID=32631", "gis.roads.geom.SRID=32631",
                             "gis.towns.geom.SRID=32631"};
        for (IlvDBConnectionInfo info : new IlvDBConnectionInfo[] {
                 SpatialDb.db2("gis"), SpatialDb.informix("gis")}) {
            info.connect();
            Set<String> names = new TreeSet<String>();
            for (String name : info.getSpatiallyEnabledTableNames())
                if (name.startsWith("gis."))
                    names.add(name);
            assertArrayEquals(expected, names.toArray());
            Connection connection = info.getConnection();
            info.disconnect();
            // disconnect closes the very connection getConnection returned just before.
            assertTrue(connection.isClosed());
        }
        try {
            // A connect that succeeds reaches fail(); the SQLException expected instead must
            // mention a password.
            SpatialDb.informix("wrong").connect();
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("password"));
        }
    }

    /** A connection info keeps its connection while another one connects and disconnects. */
    @Test
    public void eachInfoKeepsItsConnection() throws Exception {
        IlvDBConnectionInfo db2 = SpatialDb.db2("gis"), informix = SpatialDb.informix("gis");
        Connection connection = db2.connect();
        informix.connect();
        informix.disconnect();
        // The db2 connection is the same object and still open after the other info disconnects.
        assertSame(connection, db2.getConnection());
        assertFalse(connection.isClosed());
        db2.disconnect();
    }
}
