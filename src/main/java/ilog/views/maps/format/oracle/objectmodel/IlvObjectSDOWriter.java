/*
 * Stores map features as rows of an Oracle Spatial table and registers that table as a spatial
 * layer. The constructor checks and upper-cases the table and geometry column names, and may issue
 * a CREATE TABLE with one column per attribute. writeFeature has encode walk the geometry
 * recursively, filling two lists with SDO element-info triplets and ordinates, then binds those
 * lists and the attribute values into a single INSERT. close reads the extent of the stored rows
 * and replaces the layer's metadata row; populateIndexes then builds the spatial index. Calls must
 * come in that order: the extent comes from the rows, and the index needs the metadata row.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.util.data.IlvJDBCQueryUtil;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes map features into an Oracle Spatial object table: one row per feature, with one column
 * per attribute and an SDO_GEOMETRY column. {@link #close} records the layer in
 * USER_SDO_GEOM_METADATA; {@link #populateIndexes} builds its spatial index.
 */
public class IlvObjectSDOWriter {
    private final Connection connection;
    /**
     * Upper-cased with Locale.US, as is the geometry column name, so the value matches the
     * upper-case names Oracle keeps for unquoted identifiers and compares equal in the
     * USER_SDO_GEOM_METADATA queries of close.
     */
    private final String tableName;
    private final String geometryColumnName;
    private final String xDimName;
    private final String yDimName;
    /**
     * The attribute index i fixes both the column order of the CREATE TABLE and the order of the
     * INSERT placeholders, so the two always agree for the same instance.
     */
    private final IlvAttributeInfoProperty attributeInfo;

    /**
     * Creates a writer.
     * @param con The connection.
     * @param tableName The table, created when <code>createTable</code> is true.
     * @param geometryColumnName The SDO_GEOMETRY column.
     * @param xDimName The name of the x dimension in the layer metadata.
     * @param yDimName The name of the y dimension in the layer metadata.
     * @param createTable Whether to create the table (else rows are added to it).
     * @param attributeInfo The attributes written as columns, or null for none.
     * @param xDim Not used: the dimensions of the metadata are the extent of the rows.
     * @param yDim Not used.
     */
    public IlvObjectSDOWriter(Connection con, String tableName, String geometryColumnName,
                              String xDimName, String yDimName, boolean createTable,
                              IlvAttributeInfoProperty attributeInfo,
                              IlvObjectSDODimElement xDim, IlvObjectSDODimElement yDim)
        throws SQLException {
        this.connection = con;
        // Locale.US keeps the case mapping independent of the default locale; for example, a
        // Turkish locale would map 'i' to a dotted capital I.
        this.tableName = IlvJDBCQueryUtil.validateTableName(tableName).toUpperCase(Locale.US);
        IlvJDBCQueryUtil.validateColumnName(geometryColumnName);
        this.geometryColumnName = geometryColumnName.toUpperCase(Locale.US);
        this.xDimName = xDimName;
        this.yDimName = yDimName;
        this.attributeInfo = attributeInfo;
        if (createTable) {
            StringBuilder sql = new StringBuilder("CREATE TABLE " + this.tableName + " (");
            // Each attribute class gets a column type: integer gives NUMBER(10), boolean gives
            // NUMBER(1) holding 0 or 1, double gives NUMBER, and any other class gives
            // VARCHAR2(4000). Every entry ends with ", " so the geometry column can follow
            // directly.
            for (int i = 0; attributeInfo != null && i < attributeInfo.getAttributesCount(); i++) {
                Class c = attributeInfo.getAttributeClass(i);
                sql.append(columnName(i)).append(c == IlvIntegerAttribute.class ? " NUMBER(10), "
                    : c == IlvBooleanAttribute.class ? " NUMBER(1), "
                    : c == IlvDoubleAttribute.class ? " NUMBER, " : " VARCHAR2(4000), ");
            }
            // The geometry column is always the last column.
            sql.append(this.geometryColumnName).append(" MDSYS.SDO_GEOMETRY)");
            execute(sql.toString());
        }
    }

    /** The column of attribute i: its name in upper case, other characters than letters and
     * digits replaced by '_', quoted. */
    private String columnName(int i) {
        // For example, "road name" becomes "ROAD_NAME" in quotes. Names that differ only in case
        // or in replaced characters, such as "a-b" and "A b", give the same column.
        return "\"" + attributeInfo.getAttributeName(i).toUpperCase(Locale.US).replaceAll("[^A-Z0-9_]", "_") + "\"";
    }

    /**
     * The statement is closed in the finally block even when execute throws.
     */
    private void execute(String sql) throws SQLException {
        Statement s = connection.createStatement();
        try {
            s.execute(sql);
        } finally {
            s.close();
        }
    }

    /**
     * Writes a feature as a new row.
     * @param feature The feature.
     * @param writeAttributes Whether to write its attributes (else the attribute columns are null).
     * @param srid The SRID of the geometry, or null.
     * @return false if the geometry cannot be written (no geometry, or a kind SDO_GEOMETRY does not
     * hold), in which case no row is written.
     */
    public boolean writeFeature(IlvMapFeature feature, boolean writeAttributes, Long srid)
        throws SQLException {
        List<Number> info = new ArrayList<Number>();
        List<Number> ordinates = new ArrayList<Number>();
        // encode returns 0 for a missing or unsupported geometry; nothing is inserted in that
        // case.
        int type = encode(feature.getGeometry(), info, ordinates);
        if (type == 0)
            return false;
        int n = attributeInfo == null ? 0 : attributeInfo.getAttributesCount();
        StringBuilder columns = new StringBuilder(), values = new StringBuilder();
        for (int i = 0; i < n; i++) {
            columns.append(columnName(i)).append(", ");
            values.append("?, ");
        }
        // The first two placeholders are SDO_GTYPE and SDO_SRID. A point goes into SDO_POINT_TYPE
        // with two placeholders. Any other type gets one placeholder per element-info value and
        // per ordinate; for example, a three-point line gives 3 plus 6 placeholders.
        StringBuilder geometry = new StringBuilder("MDSYS.SDO_GEOMETRY(?, ?, ");
        if (type == 1) {
            geometry.append("MDSYS.SDO_POINT_TYPE(?, ?, NULL), NULL, NULL)");
        } else {
            geometry.append("NULL, MDSYS.SDO_ELEM_INFO_ARRAY(").append(marks(info.size()))
                .append("), MDSYS.SDO_ORDINATE_ARRAY(").append(marks(ordinates.size())).append("))");
        }
        PreparedStatement s = connection.prepareStatement("INSERT INTO " + tableName + " ("
            + columns + geometryColumnName + ") VALUES (" + values + geometry + ")");
        try {
            int p = 1;
            for (int i = 0; i < n; i++) {
                // The attribute is looked up by name. If writeAttributes is false, the feature has
                // no attributes, or the name is absent, the column is set to SQL NULL.
                IlvFeatureAttribute a = writeAttributes && feature.getAttributes() != null
                    ? feature.getAttributes().getAttribute(attributeInfo.getAttributeName(i)) : null;
                // A boolean is stored as 1 when its text is "true", ignoring case, and as 0
                // otherwise, to match its NUMBER(1) column.
                Object v = a == null ? null
                    : a instanceof IlvIntegerAttribute ? Integer.valueOf(((IlvIntegerAttribute) a).getValue())
                    : a instanceof IlvDoubleAttribute ? Double.valueOf(((IlvDoubleAttribute) a).getValue())
                    : a instanceof IlvStringAttribute ? ((IlvStringAttribute) a).getString()
                    : a instanceof IlvBooleanAttribute ? Integer.valueOf(a.toString().equalsIgnoreCase("true") ? 1 : 0)
                    : a.toString();
                // The setNull type follows the declared attribute class: VARCHAR for strings and
                // NUMERIC for every other class.
                if (v == null)
                    s.setNull(p++, attributeInfo.getAttributeClass(i) == IlvStringAttribute.class
                              ? Types.VARCHAR : Types.NUMERIC);
                else
                    s.setObject(p++, v);
            }
            // SDO_GTYPE for two-dimensional data is 2000 plus the simple type; for example, a
            // polygon is 2003 and a multipolygon is 2007.
            s.setInt(p++, 2000 + type);
            if (srid == null)
                s.setNull(p++, Types.NUMERIC);
            else
                s.setLong(p++, srid.longValue());
            // Values are bound in the order of the placeholders in the SQL. A point binds its two
            // ordinates into SDO_POINT_TYPE and skips its element info. Every other type binds its
            // element info, then its ordinates.
            for (Number v : type == 1 ? ordinates : info)
                s.setObject(p++, v);
            if (type != 1)
                for (Number v : ordinates)
                    s.setObject(p++, v);
            s.executeUpdate();
        } finally {
            s.close();
        }
        return true;
    }

    /**
     * Builds a comma-separated list of placeholders; for example, 3 gives "?, ?, ?".
     */
    private static String marks(int n) {
        StringBuilder b = new StringBuilder("?");
        for (int i = 1; i < n; i++)
            b.append(", ?");
        return b.toString();
    }

    /**
     * Appends the element info triplets and ordinates of g; returns the SDO geometry type (1 point,
     * 2 line, 3 polygon, 4 collection, 5 multipoint, 6 multiline, 7 multipolygon) or 0.
     */
    private static int encode(IlvMapGeometry g, List<Number> info, List<Number> ord) {
        // Every branch appends to the shared lists, so the sub-elements of a collection continue
        // the same offsets.
        if (g instanceof IlvMapPoint) {
            element(info, ord, 1, 1);
            add(ord, ((IlvMapPoint) g).getPoint());
            return 1;
        }
        if (g instanceof IlvMapMultiPoint) {
            IlvMapMultiPoint m = (IlvMapMultiPoint) g;
            // A multipoint is a single element with etype 1 whose interpretation is the point
            // count. For example, three points give info 1, 1, 3 and six ordinates.
            element(info, ord, 1, m.getPointCount());
            for (int i = 0; i < m.getPointCount(); i++)
                add(ord, m.getPoint(i));
            return m.getPointCount() > 0 ? 5 : 0;
        }
        if (g instanceof IlvMapLineString) {
            IlvMapLineString l = (IlvMapLineString) g;
            // Etype 2 with interpretation 1 is a line string made of straight segments.
            element(info, ord, 2, 1);
            for (int i = 0; i < l.getPointCount(); i++)
                add(ord, l.getPoint(i));
            return 2;
        }
        if (g instanceof IlvMapPolygon) {
            IlvMapPolygon p = (IlvMapPolygon) g;
            // The exterior ring uses etype 1003 and the interior rings use 2003. If any ring
            // cannot be encoded, the whole polygon returns 0.
            if (!ring(p.getExteriorRing(), 1003, info, ord))
                return 0;
            for (int i = 0; i < p.getInteriorRingCount(); i++)
                if (!ring(p.getInteriorRing(i), 2003, info, ord))
                    return 0;
            return 3;
        }
        if (g instanceof IlvMapSegmentRing)
            return ring((IlvMapArea) g, 1003, info, ord) ? 3 : 0;
        // The collection type is chosen by class: 6 for multicurve, 7 for multiarea, 4 for a
        // general collection. Each member is encoded recursively. A multicurve accepts only lines
        // and a multiarea only polygons. For example, two open triangles give info 1, 1003, 1, 9,
        // 1003, 1 with 16 ordinates, and the result is type 7.
        int type = g instanceof IlvMapMultiCurve ? 6 : g instanceof IlvMapMultiArea ? 7
            : g instanceof IlvMapGeometryCollection ? 4 : 0;
        int n = type == 6 ? ((IlvMapMultiCurve) g).getCardinal() : type == 7 ? ((IlvMapMultiArea) g).getCardinal()
            : type == 4 ? ((IlvMapGeometryCollection) g).getSubElementCount() : 0;
        for (int i = 0; i < n; i++) {
            IlvMapGeometry e = type == 6 ? ((IlvMapMultiCurve) g).getCurve(i)
                : type == 7 ? ((IlvMapMultiArea) g).getArea(i) : ((IlvMapGeometryCollection) g).getSubElement(i);
            int t = encode(e, info, ord);
            if (t == 0 || (type == 6 && t != 2) || (type == 7 && t != 3))
                return 0;
        }
        // An empty collection, or an unknown class (where n is 0), returns 0.
        return n > 0 ? type : 0;
    }

    private static void element(List<Number> info, List<Number> ord, int etype, int interpretation) {
        // The offset is the 1-based position of the element's first ordinate. It is read before
        // the element's coordinates are added, so element must be called before add.
        info.add(Integer.valueOf(ord.size() + 1));
        info.add(Integer.valueOf(etype));
        info.add(Integer.valueOf(interpretation));
    }

    private static void add(List<Number> ord, IlvCoordinate c) {
        ord.add(Double.valueOf(c.x));
        ord.add(Double.valueOf(c.y));
    }

    /** A ring whose outline is a line string, closed. */
    private static boolean ring(IlvMapArea area, int etype, List<Number> info, List<Number> ord) {
        // Only a segment ring whose outline is a line string is accepted. Other outline kinds make
        // the caller return 0.
        if (!(area instanceof IlvMapSegmentRing)
            || !(((IlvMapSegmentRing) area).getOutline() instanceof IlvMapLineString))
            return false;
        IlvMapLineString l = (IlvMapLineString) ((IlvMapSegmentRing) area).getOutline();
        // Fewer than three points cannot enclose an area.
        if (l.getPointCount() < 3)
            return false;
        element(info, ord, etype, 1);
        for (int i = 0; i < l.getPointCount(); i++)
            add(ord, l.getPoint(i));
        // SDO polygon rings must be closed, so the first point is repeated when the last point
        // differs. For example, an open square of 4 points gives 10 ordinates.
        IlvCoordinate first = l.getPoint(0), last = l.getPoint(l.getPointCount() - 1);
        if (first.x != last.x || first.y != last.y)
            add(ord, first);
        return true;
    }

    /**
     * Records the layer in USER_SDO_GEOM_METADATA (replacing its row): the extent of all the
     * rows of the table with this tolerance; then commits.
     */
    public void close(double tolerance, Long srid) throws SQLException {
        // If the table has no rows, EXTENT_OF returns null and the extent stays all zeros.
        double[] e = {0, 0, 0, 0};
        PreparedStatement s = connection.prepareStatement("select SDO_TUNE.EXTENT_OF(?, ?) from dual");
        try {
            s.setString(1, tableName);
            s.setString(2, geometryColumnName);
            ResultSet rs = s.executeQuery();
            if (rs.next() && rs.getObject(1) != null) {
                // EXTENT_OF returns a rectangle geometry whose fifth attribute is SDO_ORDINATES,
                // holding min x, min y, max x, max y. That is why x uses e[0] and e[2], and y uses
                // e[1] and e[3].
                Number[] o = (Number[]) ((Array) ((Struct) rs.getObject(1)).getAttributes()[4]).getArray();
                for (int i = 0; i < 4; i++)
                    e[i] = o[i].doubleValue();
            }
            rs.close();
        } finally {
            s.close();
        }
        IlvObjectSDODimElement x = new IlvObjectSDODimElement(xDimName, e[0], e[2], tolerance);
        IlvObjectSDODimElement y = new IlvObjectSDODimElement(yDimName, e[1], e[3], tolerance);
        // Deleting any earlier row first means a second close replaces the layer's metadata
        // instead of adding a second row for the same table and column.
        s = connection.prepareStatement("delete from USER_SDO_GEOM_METADATA where TABLE_NAME = ? and COLUMN_NAME = ?");
        try {
            s.setString(1, tableName);
            s.setString(2, geometryColumnName);
            s.executeUpdate();
        } finally {
            s.close();
        }
        s = connection.prepareStatement("insert into USER_SDO_GEOM_METADATA values (?, ?, MDSYS.SDO_DIM_ARRAY("
            + "MDSYS.SDO_DIM_ELEMENT(?, ?, ?, ?), MDSYS.SDO_DIM_ELEMENT(?, ?, ?, ?)), ?)");
        try {
            s.setString(1, tableName);
            s.setString(2, geometryColumnName);
            // Placeholders 3 to 10 hold name, lower bound, upper bound and tolerance for x, then
            // for y; the SRID is the eleventh.
            int p = 3;
            for (IlvObjectSDODimElement d : new IlvObjectSDODimElement[] {x, y}) {
                s.setString(p++, d.getDimName());
                s.setDouble(p++, d.getLowerBound());
                s.setDouble(p++, d.getUpperBound());
                s.setDouble(p++, d.getTolerance());
            }
            if (srid == null)
                s.setNull(p, Types.NUMERIC);
            else
                s.setLong(p, srid.longValue());
            s.executeUpdate();
        } finally {
            s.close();
        }
        // Commits only when auto-commit is off; otherwise each statement was already committed as
        // it ran.
        if (!connection.getAutoCommit())
            connection.commit();
    }

    /**
     * Creates the spatial index of a layer (its metadata row must exist).
     * @param dimension Not used: the index has 2 dimensions.
     * @param srid Not needed: the index takes the SRID of the layer metadata.
     * @param indexName The name of the index.
     * @param tableName The table.
     * @param geometryColumnName The SDO_GEOMETRY column.
     */
    public void populateIndexes(short dimension, long srid, String indexName,
                                String tableName, String geometryColumnName)
        throws SQLException {
        // Identifiers cannot be bound as parameters, so they are checked before being concatenated
        // into the DDL. The arguments are used as given, not this writer's upper-cased fields.
        IlvJDBCQueryUtil.validateIdentifier(indexName);
        IlvJDBCQueryUtil.validateTableName(tableName);
        IlvJDBCQueryUtil.validateColumnName(geometryColumnName);
        execute("CREATE INDEX " + indexName + " ON " + tableName + "(" + geometryColumnName
                + ") INDEXTYPE IS MDSYS.SPATIAL_INDEX");
    }
}
