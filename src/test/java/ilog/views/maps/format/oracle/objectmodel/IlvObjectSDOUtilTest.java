/*
 * Covers IlvObjectSDOUtil over the towns table and a geometry table that has no metadata. It
 * checks listing only the layers known by metadata, existence with and without the owner prefix,
 * counting, reading metadata and the extent, mapping an SRID to a coordinate system and dropping.
 * The second test checks the errors raised for a table without layer metadata and for an SRID
 * unknown to CS_SRS.
 */
package ilog.views.maps.format.oracle.objectmodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.IlvRect;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOException;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

public class IlvObjectSDOUtilTest {

    /** The layers of the user are listed, checked, counted and dropped. */
    @Test
    public void listsChecksCountsAndDropsLayers() throws Exception {
        IlvSDOConnection con = SDOTables.connect("UTIL");
        Connection c = con.getConnection();
        SDOTables.towns(c);
        // a table without metadata is no layer
        SDOTables.exec(c, "CREATE TABLE RIVERS (NAME VARCHAR2(20), GEOMETRY MDSYS.SDO_GEOMETRY)");

        // Only TOWNS is listed, as "table.column"; the lower-case user still finds the tables
        // whose owner is reported as SCOTT below.
        assertArrayEquals(new String[] {"TOWNS.GEOMETRY"}, IlvObjectSDOUtil.GetAllLayers(c, "scott", true));
        assertTrue(IlvObjectSDOUtil.CheckLayerExistence(con, "TOWNS"));
        // A name qualified with its owner is accepted as well as a bare one.
        assertTrue(IlvObjectSDOUtil.CheckLayerExistence(con, "SCOTT.TOWNS"));
        assertFalse(IlvObjectSDOUtil.CheckLayerExistence(con, "RIVERS"));
        assertEquals(3, IlvObjectSDOUtil.GetGeometriesCount(c, "TOWNS"));

        IlvObjectSDOLayerMetaData md = IlvObjectSDOUtil.GetLayerMetaData(c, "TOWNS", null, null, null);
        assertEquals("SCOTT", md.getOwnerName());
        assertEquals(8307L, md.getSRID().longValue());
        // Index 1 is the second dimension, Y, whose upper bound is 50.
        assertEquals("Y", md.getDimElements()[1].getDimName());
        assertEquals(50, md.getDimElements()[1].getUpperBound(), 0);
        // the extent of the towns, y negated: 2.35..5.37 E, 43.30..48.85 N
        IlvRect r = IlvObjectSDOUtil.GetLayerExtent(c, "TOWNS", "GEOMETRY", "X", "Y", true);
        // The rectangle starts at x 2.35 and y -48.85, with width 5.37 - 2.35 and height 48.85 -
        // 43.30; float literals match the float fields of IlvRect.
        assertEquals(new IlvRect(2.35f, -48.85f, 5.37f - 2.35f, 48.85f - 43.30f), r);
        // SRID 8307 is WGS 84 longitude / latitude
        assertEquals(IlvGeographicCoordinateSystem.WGS84, IlvObjectSDOUtil.findCoordinateSystem(8307, c));

        // Dropping removes the table itself, and no layer is left to list.
        IlvObjectSDOUtil.DropLayer(con, "TOWNS");
        assertFalse(IlvObjectSDOUtil.CheckTableExistence(con, "TOWNS"));
        assertEquals(0, IlvObjectSDOUtil.GetAllLayers(c, "scott", true).length);
    }

    /** A table without layer metadata gives no tiled layer; an SRID unknown to CS_SRS no system. */
    @Test
    public void missingMetadataAndUnknownSRIDAreReported() throws Exception {
        IlvSDOConnection con = SDOTables.connect("UTIL2");
        SDOTables.exec(con.getConnection(), "CREATE TABLE LAKES (NAME VARCHAR2(20), GEOMETRY MDSYS.SDO_GEOMETRY)");
        try {
            new IlvObjectSDOLayer(con, "LAKES", 1, 1, null);
            fail();
        } catch (SQLException e) {
            // The constructor refuses the table at once, with exactly this message.
            assertEquals("No layer metadata", e.getMessage());
        }
        try {
            IlvObjectSDOUtil.findCoordinateSystem(99999, con.getConnection());
            fail();
        } catch (IlvSDOException e) {
            // Only the start of the message is fixed, so text may follow it.
            assertTrue(e.getMessage().startsWith("Bad SRID 99999."));
        }
    }
}
