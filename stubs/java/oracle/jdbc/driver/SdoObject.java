// Stand-in for the object model of Oracle Spatial (the MDSYS types SDO_GEOMETRY, SDO_DIM_ARRAY and
// SDO_GEORASTER, the geometry metadata views, MDSYS.CS_SRS, SDO_TUNE.EXTENT_OF, SDO_FILTER window
// queries and spatial indexes) inside the stand-in driver's H2 database. Not Oracle code: the
// types are text values of H2 domains, built by Java functions, read back as Struct / Array.
package oracle.jdbc.driver;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;

public final class SdoObject
{
  private static final String C = "'oracle.jdbc.driver.SdoObject.";
  private static final String GEOM = "SDO_GEOMETRY|", DIMS = "SDO_DIM_ARRAY|", GEOR = "SDO_GEORASTER|";

  /** WKT of the coordinate system of SRID 8307 in MDSYS.CS_SRS. */
  private static final String WGS84 = "GEOGCS[\"Longitude / Latitude (WGS 84)\",DATUM[\"WGS 84\","
    + "SPHEROID[\"WGS 84\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"Decimal Degree\","
    + "0.017453292519943295]]";

  private SdoObject()
  {
  }

  /** Creates the MDSYS types and functions, the metadata views and MDSYS.CS_SRS. */
  public static void install(Connection h2) throws SQLException
  {
    try (Statement s = h2.createStatement()) {
      // MDSYS.CS_SRS holds only SRID 8307 here, unlike Oracle's full catalogue; the metadata is
      // one PUBLIC table shared by all schemas, so ALL_SDO_GEOM_METADATA shows the current user as
      // every row's OWNER.
      String[] sql = {
        "CREATE SCHEMA IF NOT EXISTS MDSYS",
        "CREATE DOMAIN MDSYS.SDO_GEOMETRY AS VARCHAR", "CREATE DOMAIN MDSYS.SDO_DIM_ARRAY AS VARCHAR",
        "CREATE DOMAIN MDSYS.SDO_GEORASTER AS VARCHAR",
        "CREATE ALIAS MDSYS.SDO_GEOMETRY FOR " + C + "geometry'",
        "CREATE ALIAS MDSYS.SDO_POINT_TYPE FOR " + C + "list'",
        "CREATE ALIAS MDSYS.SDO_ELEM_INFO_ARRAY FOR " + C + "list'",
        "CREATE ALIAS MDSYS.SDO_ORDINATE_ARRAY FOR " + C + "list'",
        "CREATE ALIAS MDSYS.SDO_DIM_ELEMENT FOR " + C + "dimElement'",
        "CREATE ALIAS MDSYS.SDO_DIM_ARRAY FOR " + C + "dimArray'",
        "CREATE ALIAS MDSYS.SDO_GEORASTER FOR " + C + "georaster'",
        "CREATE ALIAS MDSYS.SDO_FILTER FOR " + C + "filter'",
        "CREATE ALIAS SDO_TUNE.EXTENT_OF FOR " + C + "extentOf'",
        "CREATE TABLE PUBLIC.USER_SDO_GEOM_METADATA (TABLE_NAME VARCHAR2(32),"
          + " COLUMN_NAME VARCHAR2(1024), DIMINFO MDSYS.SDO_DIM_ARRAY, SRID NUMBER)",
        "CREATE VIEW PUBLIC.ALL_SDO_GEOM_METADATA AS SELECT USER AS OWNER, TABLE_NAME, COLUMN_NAME,"
          + " DIMINFO, SRID FROM PUBLIC.USER_SDO_GEOM_METADATA",
        "CREATE TABLE MDSYS.CS_SRS (CS_NAME VARCHAR2(80), SRID NUMBER PRIMARY KEY, AUTH_SRID NUMBER,"
          + " AUTH_NAME VARCHAR2(256), WKTEXT VARCHAR2(2046))",
        "INSERT INTO MDSYS.CS_SRS VALUES ('Longitude / Latitude (WGS 84)', 8307, 8307, 'Oracle', '"
          + WGS84 + "')"};
      for (String q : sql)
        s.execute(q);
    }
  }

  /** Oracle SQL that H2 does not take: a spatial index becomes a plain index. */
  public static String rewrite(String sql)
  {
    return sql.replaceAll("(?is)\\s+INDEXTYPE\\s+IS\\s+MDSYS\\.SPATIAL_INDEX", "");
  }

  /** A stored SDO_GEOMETRY or SDO_GEORASTER becomes a Struct, a DIMINFO an Array of Structs. */
  public static Object toJdbc(Object v)
  {
    if (!(v instanceof String))
      return v;
    String s = (String)v;
    if (s.startsWith(GEOM))
      return geometryStruct(s);
    if (s.startsWith(GEOR)) {
      String[] f = s.split("\\|", 6);
      // SDO_GEORASTER's metadata attribute is a plain String here, where Oracle's is an XMLType.
      return new SdoStruct("MDSYS.SDO_GEORASTER", new Object[] {number(f[1]), geometryStruct(f[5]), f[2],
        number(f[3]), new String(Base64.getDecoder().decode(f[4]), StandardCharsets.UTF_8)});
    }
    if (s.startsWith(DIMS)) {
      String[] f = s.substring(DIMS.length()).split(";");
      SdoStruct[] d = new SdoStruct[f.length];
      for (int i = 0; i < f.length; i++) {
        String[] e = f[i].split(",");
        d[i] = new SdoStruct("MDSYS.SDO_DIM_ELEMENT",
                             new Object[] {e[0], number(e[1]), number(e[2]), number(e[3])});
      }
      return new SdoArray("MDSYS.SDO_DIM_ELEMENT", d);
    }
    return v;
  }

  // ---- the MDSYS functions (H2 Java functions)

  public static String geometry(Double gtype, Double srid, String point, String elemInfo, String ordinates)
  {
    return GEOM + text(gtype) + "|" + text(srid) + "|" + orEmpty(point) + "|" + orEmpty(elemInfo) + "|" + orEmpty(ordinates);
  }

  public static String list(Double... v)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < v.length; i++)
      b.append(i == 0 ? "" : ",").append(text(v[i]));
    return b.toString();
  }

  public static String dimElement(String name, Double lb, Double ub, Double tolerance)
  {
    return name + "," + text(lb) + "," + text(ub) + "," + text(tolerance);
  }

  public static String dimArray(String... elements)
  {
    return DIMS + String.join(";", elements);
  }

  public static String georaster(Double type, String extent, String dataTable, Double id, String metadata)
  {
    return GEOR + text(type) + "|" + dataTable + "|" + text(id) + "|"
      + Base64.getEncoder().encodeToString(orEmpty(metadata).getBytes(StandardCharsets.UTF_8)) + "|" + extent;
  }

  /**
   * 'TRUE' when the bounding boxes of the stored geometry and of the window meet, within a relative
   * tolerance of 1e-6 (a primary filter may answer more rows, not fewer).
   */
  public static String filter(String geometry, String window, String params)
  {
    // The params argument is ignored, and this is an ordinary per-row function that needs no
    // spatial index, while Oracle's SDO_FILTER is an index operator that requires one.
    double[] a = bbox(geometry), b = bbox(window);
    if (a == null || b == null)
      return "FALSE";
    double t = 1e-6 * Math.max(1, Math.max(Math.max(Math.abs(b[0]), Math.abs(b[1])),
                                           Math.max(Math.abs(b[2]), Math.abs(b[3]))));
    return a[0] <= b[2] + t && b[0] <= a[2] + t && a[1] <= b[3] + t && b[1] <= a[3] + t ? "TRUE" : "FALSE";
  }

  /** The bounding rectangle of the geometries of a column, or null when there are none. */
  public static String extentOf(Connection c, String table, String column) throws SQLException
  {
    double[] r = null;
    try (Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("SELECT \"" + column.toUpperCase() + "\" FROM " + table)) {
      while (rs.next()) {
        double[] b = bbox(rs.getString(1));
        if (b != null)
          r = r == null ? b : new double[] {Math.min(r[0], b[0]), Math.min(r[1], b[1]),
                                            Math.max(r[2], b[2]), Math.max(r[3], b[3])};
      }
    }
    return r == null ? null : geometry(2003.0, null, null, "1,1003,3", list(r[0], r[1], r[2], r[3]));
  }

  // ---- helpers

  /** {minx, miny, maxx, maxy} of a stored geometry (its point and ordinates), or null. */
  static double[] bbox(String g)
  {
    if (g == null || !g.startsWith(GEOM))
      return null;
    String[] f = g.split("\\|", -1);
    int dim = f[1].length() == 4 ? f[1].charAt(0) - '0' : 2;
    double[] r = null;
    // Arcs and circles count only by their stored vertices here, so a bulge beyond them falls
    // outside the box, where Oracle's MBR covers the whole curve.
    for (int k = 3; k <= 5; k += 2) {
      if (f[k].isEmpty())
        continue;
      String[] o = f[k].split(",");
      for (int i = 0; i + 1 < o.length; i += k == 3 ? o.length : dim) {
        double x = Double.parseDouble(o[i]), y = Double.parseDouble(o[i + 1]);
        r = r == null ? new double[] {x, y, x, y}
          : new double[] {Math.min(r[0], x), Math.min(r[1], y), Math.max(r[2], x), Math.max(r[3], y)};
      }
    }
    return r;
  }

  private static SdoStruct geometryStruct(String s)
  {
    String[] f = s.split("\\|", -1);
    return new SdoStruct("MDSYS.SDO_GEOMETRY", new Object[] {number(f[1]), number(f[2]),
      f[3].isEmpty() ? null : new SdoStruct("MDSYS.SDO_POINT_TYPE", (Object[])numbers(f[3])),
      f[4].isEmpty() ? null : new SdoArray("NUMBER", numbers(f[4])),
      f[5].isEmpty() ? null : new SdoArray("NUMBER", numbers(f[5]))});
  }

  private static BigDecimal[] numbers(String list)
  {
    String[] v = list.split(",", -1);
    BigDecimal[] r = new BigDecimal[v.length];
    for (int i = 0; i < v.length; i++)
      r[i] = number(v[i]);
    return r;
  }

  private static BigDecimal number(String s)
  {
    return s.isEmpty() ? null : new BigDecimal(s);
  }

  private static String text(Double d)
  {
    // Values pass through double here, so digits beyond double precision are lost, which Oracle's
    // NUMBER (up to 38 digits) keeps; e.g. 3.0 is stored as "3", 0.1 as "0.1".
    return d == null ? "" : d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString(d.longValue()) : d.toString();
  }

  private static String orEmpty(String s)
  {
    return s == null ? "" : s;
  }

  /** An Oracle object value (SDO_GEOMETRY, SDO_POINT_TYPE, SDO_DIM_ELEMENT, SDO_GEORASTER). */
  static final class SdoStruct implements java.sql.Struct
  {
    private final String type;
    private final Object[] attributes;

    SdoStruct(String type, Object[] attributes)
    {
      this.type = type;
      this.attributes = attributes;
    }

    public String getSQLTypeName()
    {
      return type;
    }

    public Object[] getAttributes()
    {
      return attributes.clone();
    }

    /**
     * The type map is ignored here; JDBC's Struct uses it for custom (SQLData) mapping of nested
     * attributes.
     */
    public Object[] getAttributes(Map<String, Class<?>> map)
    {
      return getAttributes();
    }
  }

  /** An Oracle VARRAY value (SDO_ELEM_INFO_ARRAY, SDO_ORDINATE_ARRAY, SDO_DIM_ARRAY). */
  static final class SdoArray implements java.sql.Array
  {
    private final String baseType;
    private final Object[] elements;

    SdoArray(String baseType, Object[] elements)
    {
      this.baseType = baseType;
      this.elements = elements;
    }

    public String getBaseTypeName()
    {
      return baseType;
    }

    public int getBaseType()
    {
      return baseType.equals("NUMBER") ? java.sql.Types.NUMERIC : java.sql.Types.STRUCT;
    }

    public Object getArray()
    {
      return elements.clone();
    }

    public Object getArray(Map<String, Class<?>> map)
    {
      return getArray();
    }

    public Object getArray(long index, int count)
    {
      return java.util.Arrays.copyOfRange(elements, (int)index - 1, (int)index - 1 + count);
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map)
    {
      return getArray(index, count);
    }

    /**
     * Element result sets are not offered here, though JDBC's Array and Oracle's driver provide
     * them.
     */
    public ResultSet getResultSet() throws SQLException
    {
      throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
    {
      throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count) throws SQLException
    {
      throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
      throw new SQLFeatureNotSupportedException();
    }

    public void free()
    {
    }
  }
}
