// Stand-in part of the Oracle driver stand-in (see OracleDriver): the packages of Oracle Spatial's
// relational model (layer tables L_SDOLAYER, L_SDODIM, L_SDOGEOM, L_SDOINDEX) as H2 Java functions,
// and the catalog views SYS.ALL_OBJECTS, SYS.ALL_TAB_COLUMNS and USER_USERS, all computed from the
// stored rows.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SdoRelational
{
  public static void install(Connection h2) throws SQLException
  {
    String c = SdoRelational.class.getName() + ".";
    try (Statement s = h2.createStatement()) {
      for (String schema : new String[] { "SYS", "SDO_GEOM", "SDO_ADMIN", "SDO_TUNE" })
        s.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
      s.execute("CREATE ALIAS SDO_GEOM.INIT_ELEMENT FOR '" + c + "initElement'");
      s.execute("CREATE ALIAS SDO_GEOM.ADD_NODES FOR '" + c + "addNodes'");
      s.execute("CREATE ALIAS SDO_ADMIN.SDO_CODE_SIZE FOR '" + c + "codeSize'");
      s.execute("CREATE ALIAS SDO_ADMIN.POPULATE_INDEX FOR '" + c + "populateIndex'");
      s.execute("CREATE ALIAS SDO_TUNE.ESTIMATE_TILING_LEVEL FOR '" + c + "estimateTilingLevel'");
      // Only tables, indexes and one PACKAGE row per SDO% schema appear here, in three columns,
      // while Oracle's ALL_OBJECTS lists every kind of object (views, sequences, procedures and
      // more) the user can access, with many more columns.
      s.execute("CREATE VIEW SYS.ALL_OBJECTS AS"
                + " SELECT TABLE_NAME OBJECT_NAME, CAST('TABLE' AS VARCHAR(23)) OBJECT_TYPE, TABLE_SCHEMA OWNER"
                + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'"
                + " AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'"
                + " UNION ALL SELECT INDEX_NAME, 'INDEX', INDEX_SCHEMA FROM INFORMATION_SCHEMA.INDEXES"
                + " UNION ALL SELECT DISTINCT ROUTINE_SCHEMA, 'PACKAGE', 'MDSYS'"
                + " FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA LIKE 'SDO%'");
      // DATA_TYPE is whatever H2's INFORMATION_SCHEMA reports, not Oracle names such as VARCHAR2
      // or NUMBER, and Oracle's length, precision and nullability columns are absent.
      s.execute("CREATE VIEW SYS.ALL_TAB_COLUMNS AS SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE,"
                + " ORDINAL_POSITION COLUMN_ID, TABLE_SCHEMA OWNER FROM INFORMATION_SCHEMA.COLUMNS");
      // Only USERNAME is given, unlike Oracle's USER_USERS with its user id, tablespaces and other
      // columns.
      s.execute("CREATE VIEW PUBLIC.USER_USERS AS SELECT CURRENT_USER USERNAME FROM DUAL");
    }
  }

  /** Oracle resolves the MDSYS owner of the tuning package; here it is a schema of its own. */
  public static String rewrite(String sql)
  {
    return sql.replaceAll("(?i)\\bmdsys\\.sdo_tune\\.", "SDO_TUNE.");
  }

  private static String table(String layer, String suffix) throws SQLException
  {
    return layer + suffix;
  }

  private static double number(Connection c, String sql, Object... params) throws SQLException
  {
    try (PreparedStatement p = c.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++)
        p.setObject(i + 1, params[i]);
      ResultSet r = p.executeQuery();
      return r.next() ? r.getDouble(1) : 0;
    }
  }

  /** SDO_GEOM.INIT_ELEMENT(layer, gid): the number of the next element of the geometry. */
  public static int initElement(Connection c, String layer, int gid) throws SQLException
  {
    return (int) number(c, "SELECT COALESCE(MAX(SDO_ESEQ) + 1, 0) FROM " + table(layer, "_SDOGEOM")
                        + " WHERE SDO_GID = ?", gid);
  }

  /**
   * SDO_GEOM.ADD_NODES(layer, gid, eseq, etype, x1, y1, x2, y2, ...): appends the points up to the
   * first null pair to the element, as rows of as many points as the geometry table has columns.
   */
  public static void addNodes(Connection c, String layer, int gid, int eseq, int etype,
                              Double... xy) throws SQLException
  {
    String t = table(layer, "_SDOGEOM");
    int cols;
    try (Statement s = c.createStatement()) {
      cols = s.executeQuery("SELECT * FROM " + t + " WHERE 1 = 0").getMetaData().getColumnCount();
    }
    int count = 0;
    while (2 * count + 1 < xy.length && xy[2 * count] != null && xy[2 * count + 1] != null)
      count++;
    int seq = (int) number(c, "SELECT COALESCE(MAX(SDO_SEQ) + 1, 0) FROM " + t
                           + " WHERE SDO_GID = ? AND SDO_ESEQ = ?", gid, eseq);
    StringBuilder sql = new StringBuilder("INSERT INTO " + t + " VALUES (?");
    for (int i = 1; i < cols; i++)
      sql.append(", ?");
    try (PreparedStatement p = c.prepareStatement(sql.append(')').toString())) {
      for (int first = 0; first < count; first += (cols - 4) / 2) {
        p.setInt(1, gid);
        p.setInt(2, eseq);
        p.setInt(3, etype);
        p.setInt(4, seq++);
        for (int i = 4; i < cols; i++)
          p.setObject(i + 1, 2 * first + i - 4 < 2 * count ? xy[2 * first + i - 4] : null);
        p.executeUpdate();
      }
    }
  }

  private static int level(Connection c, String layer) throws SQLException
  {
    return (int) number(c, "SELECT MAX(SDO_LEVEL) FROM " + table(layer, "_SDOLAYER"));
  }

  /** SDO_ADMIN.SDO_CODE_SIZE(layer): bytes of a tile code at the layer's level (2 bits a level). */
  public static int codeSize(Connection c, String layer) throws SQLException
  {
    return (2 * level(c, layer) + 7) / 8;
  }

  /** The extent (lbX, ubX, lbY, ubY) of the layer from its _SDODIM table. */
  private static double[] extent(Connection c, String layer) throws SQLException
  {
    double[] e = new double[4];
    try (Statement s = c.createStatement()) {
      ResultSet r = s.executeQuery("SELECT SDO_DIMNUM, SDO_LB, SDO_UB FROM "
                                   + table(layer, "_SDODIM") + " WHERE SDO_DIMNUM < 3");
      while (r.next()) {
        e[2 * r.getInt(1) - 2] = r.getDouble(2);
        e[2 * r.getInt(1) - 1] = r.getDouble(3);
      }
    }
    return e;
  }

  /** The bounds (minX, maxX, minY, maxY) of each geometry, by GID. */
  private static Map<Integer, double[]> bounds(Connection c, String layer) throws SQLException
  {
    Map<Integer, double[]> m = new LinkedHashMap<Integer, double[]>();
    try (Statement s = c.createStatement()) {
      ResultSet r = s.executeQuery("SELECT * FROM " + table(layer, "_SDOGEOM") + " ORDER BY 1");
      int cols = r.getMetaData().getColumnCount();
      while (r.next()) {
        double[] b = m.get(r.getInt(1));
        if (b == null)
          m.put(r.getInt(1), b = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE,
                                                Double.MAX_VALUE, -Double.MAX_VALUE });
        for (int i = 5; i < cols; i += 2) {
          if (r.getObject(i) == null || r.getObject(i + 1) == null)
            break;
          double x = r.getDouble(i), y = r.getDouble(i + 1);
          b[0] = Math.min(b[0], x);
          b[1] = Math.max(b[1], x);
          b[2] = Math.min(b[2], y);
          b[3] = Math.max(b[3], y);
        }
      }
    }
    return m;
  }

  private static int cell(double v, double lb, double ub, int n)
  {
    return Math.max(0, Math.min(n - 1, (int) Math.floor((v - lb) / (ub - lb) * n)));
  }

  /**
   * SDO_ADMIN.POPULATE_INDEX(layer): fills _SDOINDEX with the quadtree codes, at the layer's
   * level, of the tiles that the bounds of each geometry cover. A code interleaves the bits of the
   * column (x) and of the row counted from the lower bound (y), x first, highest level first,
   * padded with zero bits to whole bytes.
   */
  public static void populateIndex(Connection c, String layer) throws SQLException
  {
    int level = level(c, layer), n = 1 << level;
    double[] e = extent(c, layer);
    String t = table(layer, "_SDOINDEX");
    try (Statement s = c.createStatement()) {
      s.executeUpdate("DELETE FROM " + t);
    }
    try (PreparedStatement p = c.prepareStatement(
           "INSERT INTO " + t + " (SDO_GID, SDO_GROUPCODE, SDO_CODE) VALUES (?, ?, ?)")) {
      // Tiles come from each geometry's bounding box here, so a diagonal line gets every tile of
      // its box, where Oracle tessellates the geometry's actual shape.
      for (Map.Entry<Integer, double[]> g : bounds(c, layer).entrySet()) {
        double[] b = g.getValue();
        for (int col = cell(b[0], e[0], e[1], n); col <= cell(b[1], e[0], e[1], n); col++)
          for (int row = cell(b[2], e[2], e[3], n); row <= cell(b[3], e[2], e[3], n); row++) {
            byte[] code = new byte[(2 * level + 7) / 8];
            for (int i = 0; i < level; i++) {
              int bit = 2 * (level - 1 - i);
              code[i / 4] |= (((col >> bit / 2) & 1) << 1 | ((row >> bit / 2) & 1)) << (6 - 2 * (i % 4));
            }
            p.setInt(1, g.getKey());
            p.setBytes(2, code);
            p.setBytes(3, code);
            p.executeUpdate();
          }
      }
    }
  }

  /**
   * SDO_TUNE.ESTIMATE_TILING_LEVEL(layer, maxTiles, type): the highest level (at most 15) at
   * which the extent named by type (LAYER_EXTENT: the layer's, ALL_GID_EXTENT: that of all its
   * geometries, AVG_GID_EXTENT: the mean extent of one geometry) covers at most maxTiles tiles.
   */
  public static int estimateTilingLevel(Connection c, String layer, int maxTiles, String type)
    throws SQLException
  {
    double[] e = extent(c, layer);
    double w = Math.abs(e[1] - e[0]), h = Math.abs(e[3] - e[2]);
    if (!"LAYER_EXTENT".equalsIgnoreCase(type)) {
      List<double[]> all = new ArrayList<double[]>(bounds(c, layer).values());
      double[] u = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
      double sw = 0, sh = 0;
      for (double[] b : all) {
        u[0] = Math.min(u[0], b[0]);
        u[1] = Math.max(u[1], b[1]);
        u[2] = Math.min(u[2], b[2]);
        u[3] = Math.max(u[3], b[3]);
        sw += b[1] - b[0];
        sh += b[3] - b[2];
      }
      boolean avg = "AVG_GID_EXTENT".equalsIgnoreCase(type);
      double tw = all.isEmpty() ? w : avg ? sw / all.size() : u[1] - u[0];
      double th = all.isEmpty() ? h : avg ? sh / all.size() : u[3] - u[2];
      return tiling(tw / w, th / h, maxTiles);
    }
    return tiling(1, 1, maxTiles);
  }

  private static int tiling(double fw, double fh, int maxTiles)
  {
    int level = 0;
    while (level < 15 && Math.max(1, Math.ceil(fw * (2 << level)))
           * Math.max(1, Math.ceil(fh * (2 << level))) <= maxTiles)
      level++;
    return level;
  }
}
