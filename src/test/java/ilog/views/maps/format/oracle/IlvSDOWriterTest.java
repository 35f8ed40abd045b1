/*
 * Writes a point, a line and a polygon with a hole into a new relational layer with IlvSDOWriter
 * and indexes it. It then reads the rows back with IlvSDOFeatureIterator, the way IlvSDODataSource
 * does, and compares every coordinate exactly. The features come back in write order with ids 1, 2
 * and 3. Last, a second writer on the same layer name must fail with SQLException.
 */
package ilog.views.maps.format.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

/** Features written into a relational layer are read back. */
public class IlvSDOWriterTest {

    @Test
    public void writesFeaturesAndReadsThemBack() throws Exception {
        IlvSDOConnection sdo =
            new IlvSDOConnection("jdbc:oracle:thin:@dbhost:1521:WRITE", "scott", "tiger");
        sdo.createConnection();
        Connection con = sdo.getConnection();
        // 2 points a row; the corners are the upper left and the lower right one
        IlvSDOWriter writer = new IlvSDOWriter(con, "PARCELS", 2, new IlvCoordinate(0, 40),
                                               new IlvCoordinate(80, 0));
        writer.writeFeature(feature(new IlvMapPoint(new IlvCoordinate(10, 30))));
        writer.writeFeature(feature(line(5, 5, 50, 8, 75, 35)));
        // Both rings repeat their first point to close, so each has four points.
        IlvMapPolygon parcel = new IlvMapPolygon(new IlvMapSegmentRing(line(41, 21, 59, 21, 59, 39, 41, 21)));
        parcel.addInteriorRing(new IlvMapSegmentRing(line(50, 24, 56, 24, 56, 30, 50, 24)));
        writer.writeFeature(feature(parcel));
        // level 5: tile codes of 2 bytes
        writer.populateIndexes(5);
        // The three-point line needs 2 rows and each four-point ring needs 2 rows, but the count
        // is taken per geometry, so it is 3.
        assertEquals(3, IlvSDOUtil.GetGeometriesCount(con, "PARCELS"));

        // read as IlvSDODataSource reads a relational layer
        IlvSDOFeatureIterator it = new IlvSDOFeatureIterator(con,
            "select * from PARCELS_SDOGEOM ORDER BY 1, 2, 4\n");
        IlvMapFeature f = it.getNextFeature();
        // The ids are expected to start at 1 and follow the write order.
        assertEquals(1L, f.getId());
        assertEquals(10, ((IlvMapPoint) f.getGeometry()).getPoint().x, 0);
        assertEquals(30, ((IlvMapPoint) f.getGeometry()).getPoint().y, 0);
        f = it.getNextFeature();
        assertEquals(2L, f.getId());
        assertPoints((IlvMapLineString) f.getGeometry(), 5, 5, 50, 8, 75, 35);
        f = it.getNextFeature();
        assertEquals(3L, f.getId());
        IlvMapPolygon p = (IlvMapPolygon) f.getGeometry();
        assertPoints((IlvMapLineString) p.getExteriorRing().getOutline(), 41, 21, 59, 21, 59, 39, 41, 21);
        // The hole is written as its own element and is expected to come back as the only interior
        // ring.
        assertEquals(1, p.getInteriorRingCount());
        assertPoints((IlvMapLineString) p.getInteriorRing(0).getOutline(), 50, 24, 56, 24, 56, 30, 50, 24);
        // null marks the end of the rows; dispose is called once reading is over.
        assertNull(it.getNextFeature());
        it.dispose();

        // a new layer of the same name is refused
        try {
            // PARCELS already exists, so this constructor must throw; the empty catch accepts the
            // expected failure.
            new IlvSDOWriter(con, "PARCELS", 2, new IlvCoordinate(0, 40), new IlvCoordinate(80, 0));
            fail();
        } catch (SQLException e) {
        }
    }

    private static IlvMapFeature feature(IlvMapGeometry g) {
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(g);
        return f;
    }

    /**
     * Takes x, y pairs; an odd count throws ArrayIndexOutOfBoundsException at xy[i + 1].
     */
    private static IlvMapLineString line(double... xy) {
        IlvMapLineString l = new IlvMapLineString();
        for (int i = 0; i < xy.length; i += 2)
            l.addPoint(new IlvCoordinate(xy[i], xy[i + 1]));
        return l;
    }

    private static void assertPoints(IlvMapLineString l, double... xy) {
        // The point count is checked first so that a short line fails clearly before getPoint is
        // indexed past its end.
        assertEquals(xy.length / 2, l.getPointCount());
        for (int i = 0; i < xy.length; i += 2) {
            // A delta of 0 asks for exact values, since each coordinate is read back as written.
            assertEquals(xy[i], l.getPoint(i / 2).x, 0);
            assertEquals(xy[i + 1], l.getPoint(i / 2).y, 0);
        }
    }
}
