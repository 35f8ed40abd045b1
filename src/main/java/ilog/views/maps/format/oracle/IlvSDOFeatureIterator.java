/*
 * Turns the rows of a relational SDO geometry table, several rows per geometry, into one
 * IlvMapFeature per SDO_GID. setResultSet counts the coordinate columns once; getNextFeature then
 * walks the rows, groups them into elements by SDO_ESEQ, converts each finished element through
 * addElement and merges the parts with combine, which IlvObjectSDOFeatureIterator also uses.
 * Because the first row of the next feature is only seen once the current feature has ended, the
 * pending flag carries that row over to the next call.
 */
package ilog.views.maps.format.oracle;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the features of the rows of an SDO layer's <code>_SDOGEOM</code>
 * table (SDO_GID, SDO_ESEQ, SDO_ETYPE, SDO_SEQ, SDO_X1, SDO_Y1, ...),
 * ordered by geometry, element and sequence: one feature per SDO_GID, whose
 * id is the SDO_GID. Elements of type 1 are points, 2 line strings and 3
 * polygon rings; a ring within the bounds of the polygon before it is a hole
 * of that polygon. Coordinates are kept as stored.
 */
public class IlvSDOFeatureIterator implements IlvMapFeatureIterator {

    private ResultSet resultSet;
    /**
     * Only set by the query constructor, so dispose closes a statement this iterator created but
     * never one behind a caller's result set.
     */
    private Statement statement = null;
    /**
     * True when the result set already sits on the first row of the next feature, read past the
     * end of the previous one.
     */
    private boolean pending = false;
    /**
     * The column index of the last SDO_Y column.
     */
    private int lastY;

    /**
     * Reads the features of the rows of the given result set.
     */
    public IlvSDOFeatureIterator(ResultSet rs) throws SQLException {
        setResultSet(rs);
    }

    /**
     * Reads the features of the rows the given query returns.
     */
    public IlvSDOFeatureIterator(Connection connection, String query)
        throws SQLException {
        statement = connection.createStatement();
        setResultSet(statement.executeQuery(query));
    }

    /**
     * Reads the features of the rows of another result set.
     */
    public void setResultSet(ResultSet rs) throws SQLException {
        resultSet = rs;
        pending = false;
        ResultSetMetaData md = rs.getMetaData();
        // Counts x/y pairs after the four fixed columns while the next label starts with SDO_X;
        // e.g. with SDO_GID, SDO_ESEQ, SDO_ETYPE, SDO_SEQ, SDO_X1, SDO_Y1, SDO_X2, SDO_Y2, lastY
        // goes 4, 6, 8 and stops because 10 exceeds the 8 columns.
        lastY = 4;
        while (lastY + 2 <= md.getColumnCount()
               && md.getColumnLabel(lastY + 1).toUpperCase().startsWith("SDO_X"))
            lastY += 2;
    }

    public IlvMapFeature getNextFeature() throws IOException {
        try {
            // When pending, the current row is the one to read, so next() must not be called
            // again.
            if (!pending && !resultSet.next())
                return null;
            pending = false;
            long gid = resultSet.getLong(1);
            List<IlvMapGeometry> parts = new ArrayList<IlvMapGeometry>();
            IlvMapLineString element = null;
            int eseq = 0, etype = 0;
            do {
                if (resultSet.getLong(1) != gid) {
                    pending = true;
                    break;
                }
                // The first row (element still null) and every change of SDO_ESEQ start a new
                // element; addElement ignores the null element passed on the first row.
                if (element == null || resultSet.getInt(2) != eseq) {
                    addElement(parts, etype, element);
                    element = new IlvMapLineString();
                    eseq = resultSet.getInt(2);
                    etype = resultSet.getInt(3);
                }
                // Reads the pairs 5-6, 7-8 and so on up to lastY, stopping at the first null x, so
                // the unused trailing pairs of a shorter row are left out.
                for (int i = 5; i < lastY; i += 2) {
                    double x = resultSet.getDouble(i);
                    if (resultSet.wasNull())
                        break;
                    element.addPoint(new IlvCoordinate(x, resultSet.getDouble(i + 1)));
                }
            } while (resultSet.next());
            // Also flushes the last element when the loop stopped on a row of another SDO_GID.
            addElement(parts, etype, element);
            IlvMapFeature feature = new IlvMapFeature();
            feature.setId(Long.valueOf(gid));
            feature.setGeometry(combine(parts));
            return feature;
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static void addElement(List<IlvMapGeometry> parts, int etype,
                                   IlvMapLineString element) {
        if (element == null)
            return;
        // Type 1 gives one point per coordinate, type 3 a ring, and any other type keeps the line
        // string itself.
        if (etype == 1) {
            for (int i = 0; i < element.getPointCount(); i++)
                parts.add(new IlvMapPoint(element.getPoint(i)));
        } else if (etype == 3) {
            IlvMapGeometry last = parts.isEmpty() ? null : parts.get(parts.size() - 1);
            IlvMapSegmentRing ring = new IlvMapSegmentRing(element);
            // Holes are detected by bounding box only: a ring whose bounds lie within those of the
            // polygon just before it becomes its interior ring, otherwise it opens a new polygon.
            if (last instanceof IlvMapPolygon
                && last.getBounds(null).contains(element.getBounds(null)))
                ((IlvMapPolygon) last).addInteriorRing(ring);
            else
                parts.add(new IlvMapPolygon(ring));
        } else
            parts.add(element);
    }

    /** One part as is, several of a kind as a multi-geometry, else a collection. */
    public static IlvMapGeometry combine(List<IlvMapGeometry> parts) {
        // Classes are compared exactly, so mixed kinds such as points with line strings, or any
        // subclass, fall through to a collection; an empty list also gives an empty collection.
        if (parts.size() == 1)
            return parts.get(0);
        Class<?> kind = parts.isEmpty() ? null : parts.get(0).getClass();
        for (IlvMapGeometry g : parts)
            if (g.getClass() != kind)
                kind = null;
        if (kind == IlvMapPoint.class) {
            IlvMapMultiPoint m = new IlvMapMultiPoint();
            for (IlvMapGeometry g : parts)
                m.addPoint(((IlvMapPoint) g).getPoint());
            return m;
        }
        if (kind == IlvMapLineString.class) {
            IlvMapMultiCurve m = new IlvMapMultiCurve();
            for (IlvMapGeometry g : parts)
                m.addCurve((IlvMapLineString) g);
            return m;
        }
        if (kind == IlvMapPolygon.class) {
            IlvMapMultiArea m = new IlvMapMultiArea();
            for (IlvMapGeometry g : parts)
                m.addArea((IlvMapPolygon) g);
            return m;
        }
        IlvMapGeometryCollection c = new IlvMapGeometryCollection();
        for (IlvMapGeometry g : parts)
            c.addGeometry(g);
        return c;
    }

    /**
     * Closes the result set (and the statement this iterator made).
     */
    public void dispose() {
        try {
            if (resultSet != null)
                resultSet.close();
            if (statement != null)
                statement.close();
        } catch (SQLException e) {
            // already closed
        }
    }

    /** The coordinate system is not known: <code>null</code>. */
    public IlvCoordinateSystem getCoordinateSystem() {
        return null;
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDefaultFeatureRenderer();
    }

    public IlvCoordinate getUpperLeftCorner() {
        return null;
    }

    public IlvCoordinate getLowerRightCorner() {
        return null;
    }

    public boolean isGeoreferenced() {
        return false;
    }
}
