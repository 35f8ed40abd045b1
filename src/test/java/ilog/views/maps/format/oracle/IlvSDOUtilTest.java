/*
 * Builds a relational layer by hand in SQL and checks IlvSDOUtil against its known contents. ROADS
 * gets its layer, dimension and geometry tables, while RIVERS gets only a geometry table. This
 * lets listing, existence checks, geometry counting and dropping be told apart. A second drop of
 * the same layer checks that dropping what is already gone raises nothing.
 */
package ilog.views.maps.format.oracle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

/** Connect, check that spatial is there, list, check, count and drop relational layers. */
public class IlvSDOUtilTest {

    @Test
    public void listsChecksCountsAndDropsLayers() throws Exception {
        IlvSDOConnection sdo =
            new IlvSDOConnection("jdbc:oracle:thin:@dbhost:1521:UTIL", "scott", "tiger");
        assertTrue(sdo.createConnection());
        Connection con = sdo.getConnection();
        // The spatial check must pass first, since every later call relies on that support.
        assertTrue(IlvSDOUtil.CheckSdoExistence(con));

        // ROADS: a whole layer, 3 geometries in 5 rows; RIVERS: a geometry table only
        try (Statement s = con.createStatement()) {
            s.execute("create table ROADS_SDOLAYER (sdo_ordcnt NUMBER(4), sdo_level NUMBER(4), sdo_numtiles NUMBER)");
            s.execute("create table ROADS_SDODIM (sdo_dimnum NUMBER(4), sdo_lb NUMBER, sdo_ub NUMBER, sdo_tolerance NUMBER(10,10), sdo_dimname VARCHAR2(10))");
            s.execute("create table ROADS_SDOGEOM (sdo_gid NUMBER(10), sdo_eseq NUMBER(10), sdo_etype NUMBER(4), sdo_seq NUMBER(10), sdo_x1 NUMBER, sdo_y1 NUMBER)");
            // Five rows hold geometry ids 1, 1, 2, 3, 3, so a count per id gives the 3 asserted
            // below, not 5.
            s.execute("insert into ROADS_SDOGEOM values (1, 0, 2, 0, 0, 0), (1, 0, 2, 1, 1, 1), (2, 0, 1, 0, 5, 5), (3, 0, 2, 0, 2, 2), (3, 0, 2, 1, 3, 2)");
            s.execute("create table RIVERS_SDOGEOM (sdo_gid NUMBER(10), sdo_eseq NUMBER(10), sdo_etype NUMBER(4), sdo_seq NUMBER(10), sdo_x1 NUMBER, sdo_y1 NUMBER)");
        }
        // A geometry table alone is enough to list RIVERS; the names are sorted because the
        // listing order is not asserted.
        assertArrayEquals(new String[] { "RIVERS", "ROADS" },
                          sorted(IlvSDOUtil.GetAllLayers(con, "scott")));
        assertTrue(IlvSDOUtil.CheckLayerExistence(con, "scott", "ROADS"));
        // A geometry table alone is not enough for CheckLayerExistence, so RIVERS reports false.
        assertFalse(IlvSDOUtil.CheckLayerExistence(con, "scott", "RIVERS"));
        assertEquals(3, IlvSDOUtil.GetGeometriesCount(con, "ROADS"));

        IlvSDOUtil.Drop(con, "ROADS", "scott");
        // With one name left, this array is compared without sorting.
        assertArrayEquals(new String[] { "RIVERS" }, IlvSDOUtil.GetAllLayers(con, "scott"));
        // the tables and the index of a dropped layer are missing now: that is no error
        IlvSDOUtil.Drop(con, "ROADS", "scott");
        assertFalse(IlvSDOUtil.CheckLayerExistence(con, "scott", "ROADS"));
    }

    private static String[] sorted(String[] names) {
        // Sorts in place and returns the same array so the call fits inside an assertion.
        java.util.Arrays.sort(names);
        return names;
    }
}
