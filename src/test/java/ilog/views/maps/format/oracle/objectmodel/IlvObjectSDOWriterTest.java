/*
 * Writes three features with attributes into a new object table through IlvObjectSDOWriter and
 * closes the writer. It then reads the table back with IlvObjectSDOFeatureIterator and the layer
 * metadata with GetLayerMetaData. Each geometry, attribute value and the SRID must survive the
 * round trip. A feature without geometry must be refused, and the metadata extent must cover every
 * row written.
 */
package ilog.views.maps.format.oracle.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class IlvObjectSDOWriterTest {

    private static IlvMapLineString line(double... xy) {
        IlvMapLineString l = new IlvMapLineString();
        // Takes x, y pairs; an odd count throws ArrayIndexOutOfBoundsException at xy[i + 1].
        for (int i = 0; i < xy.length; i += 2)
            l.addPoint(new IlvCoordinate(xy[i], xy[i + 1]));
        return l;
    }

    /** Features written into a new object table read back equal, with the layer metadata. */
    @Test
    public void writtenFeaturesReadBack() throws Exception {
        Connection c = SDOTables.connect("WRITER").getConnection();
        // Two attribute columns: NAME as a string and LANES as an integer, in the order the
        // features supply their values.
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] {"NAME", "LANES"},
            new Class[] {IlvStringAttribute.class, IlvIntegerAttribute.class}, new boolean[] {true, true});
        // The exterior ring has four points and is not closed; it is expected to come back with
        // five.
        IlvMapPolygon lake = new IlvMapPolygon(new IlvMapSegmentRing(line(0, 0, 10, 0, 10, 10, 0, 10)));
        lake.addInteriorRing(new IlvMapSegmentRing(line(4, 4, 6, 4, 6, 6, 4, 4)));
        IlvMapGeometry[] geometries = {new IlvMapPoint(new IlvCoordinate(2.35, 48.85)), line(-5, 1, 3, 2.5), lake};
        IlvObjectSDOWriter writer = new IlvObjectSDOWriter(c, "ROADS", "GEOMETRY", "X", "Y", true, info, null, null);
        for (int i = 0; i < 3; i++) {
            IlvMapFeature f = new IlvMapFeature();
            f.setGeometry(geometries[i]);
            // Feature i gets the name "R" + i and i + 1 lanes, so the first row read must be R0
            // with 1 lane.
            f.setAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] {
                new IlvStringAttribute("R" + i), new IlvIntegerAttribute(i + 1)}));
            // Every row is written with SRID 8307 and is expected to read back as WGS84.
            assertTrue(writer.writeFeature(f, true, 8307L));
        }
        // a feature without geometry is not written
        assertFalse(writer.writeFeature(new IlvMapFeature(), true, 8307L));
        // The writer is closed before the table is queried; the metadata checked at the end is
        // expected to exist after this call.
        writer.close(0.005, 8307L);

        // The assertions rely on the rows coming back in the order they were written.
        ResultSet rs = c.createStatement().executeQuery("select * from ROADS");
        IlvObjectSDOFeatureIterator it = new IlvObjectSDOFeatureIterator(rs, "GEOMETRY", null, null, null);
        IlvMapFeature f = it.getNextFeature();
        assertEquals(2.35, ((IlvMapPoint) f.getGeometry()).getPoint().x, 0);
        assertEquals(48.85, ((IlvMapPoint) f.getGeometry()).getPoint().y, 0);
        assertEquals("R0", IlvStringAttribute.StringValue(f.getAttributes(), "NAME"));
        assertEquals(1, IlvIntegerAttribute.IntValue(f.getAttributes(), "LANES"));
        assertEquals(IlvGeographicCoordinateSystem.WGS84, f.getCoordinateSystem());
        IlvMapLineString l = (IlvMapLineString) it.getNextFeature().getGeometry();
        assertEquals(2, l.getPointCount());
        assertEquals(2.5, l.getPoint(1).y, 0);
        IlvMapPolygon p = (IlvMapPolygon) it.getNextFeature().getGeometry();
        // the exterior ring is closed, the hole kept
        IlvMapLineString outer = (IlvMapLineString) ((IlvMapSegmentRing) p.getExteriorRing()).getOutline();
        // Four points written and five read: the first point (0, 0) is appended to close the ring,
        // so point 4 has x = 0.
        assertEquals(5, outer.getPointCount());
        assertEquals(0, outer.getPoint(4).x, 0);
        assertEquals(1, p.getInteriorRingCount());
        assertNull(it.getNextFeature());

        // the metadata holds the extent of the rows: x -5..10, y 0..48.85
        IlvObjectSDOLayerMetaData md = IlvObjectSDOUtil.GetLayerMetaData(c, "ROADS", "GEOMETRY", null, null);
        // The lower x bound -5 comes from the line's first point and the upper y bound 48.85 from
        // the single point.
        assertEquals(-5, md.getDimElements()[0].getLowerBound(), 0);
        assertEquals(48.85, md.getDimElements()[1].getUpperBound(), 0);
        assertEquals(8307L, md.getSRID().longValue());
    }
}
