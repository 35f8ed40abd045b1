// Stand-in part of Oracle's JDBC driver (see OracleDriver): proxies around H2's Connection,
// Statement, PreparedStatement/CallableStatement, ResultSet and DatabaseMetaData that behave as
// Oracle's driver does where the callers rely on it: PL/SQL blocks "begin ? := F(..); end;" and
// "begin F(..); end;" or "begin <statements> end;", executeQuery on DDL/DML (answers an empty
// result set), Oracle error texts for a missing table (ORA-00942) or index (ORA-01418), hex text
// bound to RAW parameters, and every SQL text passed through SdoRelational.rewrite then
// SdoObject.rewrite; values read with getObject pass through SdoObject.toJdbc.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleWrappers
{
  private static final Pattern BLOCK =
    Pattern.compile("(?is)\\s*begin\\s(.*)\\bend\\s*;\\s*");
  private static final Pattern CALL =
    Pattern.compile("(?is)\\s*(\\?\\s*:=\\s*)?([A-Za-z][\\w$]*(?:\\.[A-Za-z][\\w$]*)*)\\s*(\\(.*\\))?\\s*;?\\s*");

  static Connection wrap(Connection h2)
  {
    Con c = new Con(h2);
    c.self = (Connection) proxy(Connection.class, c);
    return c.self;
  }

  private static Object proxy(Class<?> type, InvocationHandler h)
  {
    return Proxy.newProxyInstance(OracleWrappers.class.getClassLoader(), new Class<?>[] { type }, h);
  }

  static String rewrite(String sql)
  {
    return SdoObject.rewrite(SdoRelational.rewrite(sql));
  }

  /** The PL/SQL call in sql ("begin [? :=] F(..); end;") as an H2 CALL, or null. */
  private static String call(String sql, boolean[] hasOut)
  {
    Matcher b = BLOCK.matcher(sql);
    if (!b.matches())
      return null;
    Matcher c = CALL.matcher(b.group(1));
    if (!c.matches() || c.group(2).matches("(?i)insert|update|delete|select|merge|null"))
      return null;
    hasOut[0] = c.group(1) != null;
    return "CALL " + c.group(2) + (c.group(3) == null ? "()" : c.group(3));
  }

  private static boolean isQuery(String sql)
  {
    return sql.trim().matches("(?is)(select|with|\\().*");
  }

  private static Object forward(Object target, Method m, Object[] args) throws Throwable
  {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw oracleError(e.getCause());
    }
  }

  /** Oracle's error texts where callers test them. */
  static Throwable oracleError(Throwable t)
  {
    if (t instanceof SQLException) {
      int code = ((SQLException) t).getErrorCode();
      // Only these H2 codes are mapped; every other error keeps H2's message, SQL state and vendor
      // code instead of an ORA-nnnnn text and Oracle's error number.
      if (code == 42102 || code == 42103 || code == 42104)
        return new SQLException("ORA-00942: table or view does not exist", "42000", 942, t);
      if (code == 42112)
        return new SQLException("ORA-01418: specified index does not exist", "42000", 1418, t);
    }
    return t;
  }

  static final class Con implements InvocationHandler
  {
    final Connection h2;
    Connection self;

    Con(Connection h2)
    {
      this.h2 = h2;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String n = m.getName();
      if (n.equals("createStatement"))
        return proxy(Statement.class, new Stmt(this, (Statement) forward(h2, m, args), 0, false));
      if (n.equals("prepareStatement") || n.equals("prepareCall")) {
        boolean[] out = new boolean[1];
        String sql = call((String) args[0], out);
        boolean plsql = sql != null;
        Object[] a = args.clone();
        a[0] = rewrite(plsql ? sql : (String) args[0]);
        Method pm = Connection.class.getMethod("prepareStatement", m.getParameterTypes());
        PreparedStatement ps = (PreparedStatement) forward(h2, pm, a);
        return proxy(n.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class,
                     new Stmt(this, ps, out[0] ? 1 : 0, plsql));
      }
      if (n.equals("getMetaData"))
        return proxy(DatabaseMetaData.class, new Meta(h2.getMetaData()));
      return forward(h2, m, args);
    }

    ResultSet empty(Statement st) throws SQLException
    {
      return (ResultSet) proxy(ResultSet.class, new Rs(st, h2.createStatement().executeQuery(
        "SELECT 1 FROM DUAL WHERE 1 = 0")));
    }

    /** Runs a PL/SQL block or statement given as text (Statement.execute*). */
    Object runText(Statement st, Statement h2st, String n, String sql) throws SQLException
    {
      boolean[] out = new boolean[1];
      String c = call(sql, out);
      Matcher b = BLOCK.matcher(sql);
      if (c != null)
        h2st.execute(rewrite(c));
      else if (b.matches()) {
        // Each semicolon-separated piece runs as its own H2 statement, where Oracle runs the whole
        // block as one server-side unit.
        for (String s : b.group(1).split(";"))
          if (s.trim().length() > 0)
            h2st.execute(rewrite(s));
      } else if (!n.equals("executeQuery") || !isQuery(sql)) {
        if (n.equals("executeUpdate"))
          return h2st.executeUpdate(rewrite(sql));
        boolean r = h2st.execute(rewrite(sql));
        if (!n.equals("executeQuery"))
          return r;
      } else
        return proxy(ResultSet.class, new Rs(st, h2st.executeQuery(rewrite(sql))));
      if (n.equals("executeQuery"))
        return empty(st);
      return n.equals("execute") ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0);
    }
  }

  static final class Stmt implements InvocationHandler
  {
    private final Con con;
    private final Statement h2;
    private final int shift;
    private final boolean plsql;
    private ResultSet out;

    Stmt(Con con, Statement h2, int shift, boolean plsql)
    {
      this.con = con;
      this.h2 = h2;
      this.shift = shift;
      this.plsql = plsql;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String n = m.getName();
      Class<?>[] pt = m.getParameterTypes();
      if (n.equals("getConnection"))
        return con.self;
      if (n.startsWith("execute")) {
        if (pt.length > 0 && pt[0] == String.class)
          try {
            return con.runText((Statement) proxy, h2, n, (String) args[0]);
          } catch (SQLException e) {
            throw oracleError(e);
          }
        if (plsql) {
          out = ((PreparedStatement) h2).executeQuery();
          out.next();
          return n.equals("executeQuery") ? con.empty((Statement) proxy)
            : n.equals("execute") ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0);
        }
        if (n.equals("executeQuery"))
          return proxy(ResultSet.class, new Rs((Statement) proxy, (ResultSet) forward(h2, m, args)));
      }
      // Registration is ignored here; the only out value is that of a "? := F(..)" call, at index
      // 1, read from the first row of H2's CALL result.
      if (n.equals("registerOutParameter"))
        return null;
      if (shift == 1 && pt.length > 0 && pt[0] == int.class && args[0].equals(1) && n.startsWith("get")) {
        Method g = ResultSet.class.getMethod(n, pt);
        return forward(out, g, args);
      }
      if (n.startsWith("set") && pt.length >= 2 && pt[0] == int.class) {
        Object[] a = args.clone();
        a[0] = (Integer) args[0] - shift;
        if (n.equals("setString") && args[1] != null && isBinary((Integer) a[0]))
          return forward(h2, PreparedStatement.class.getMethod("setBytes", int.class, byte[].class),
                        new Object[] { a[0], hex((String) args[1]) });
        return forward(h2, PreparedStatement.class.getMethod(n, pt), a);
      }
      // CallableStatement getters beyond index 1 of a "? := F(..)" call, and named parameters,
      // have no PreparedStatement method on H2's side and so fail here, unlike with Oracle's
      // driver.
      Object r = forward(h2, m.getDeclaringClass().isInstance(h2) ? m
                        : PreparedStatement.class.getMethod(n, pt), args);
      if (r instanceof ResultSet)
        return proxy(ResultSet.class, new Rs((Statement) proxy, (ResultSet) r));
      return r;
    }

    /** Oracle binds text to a RAW parameter as hexadecimal digits. */
    private boolean isBinary(int index) throws SQLException
    {
      int t = ((PreparedStatement) h2).getParameterMetaData().getParameterType(index);
      return t == Types.BINARY || t == Types.VARBINARY || t == Types.LONGVARBINARY;
    }

    /**
     * Text that is not hex digits throws NumberFormatException here, not an SQLException with
     * ORA-01465 as from Oracle.
     */
    private static byte[] hex(String s)
    {
      byte[] b = new byte[s.length() / 2];
      for (int i = 0; i < b.length; i++)
        b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
      return b;
    }
  }

  static final class Rs implements InvocationHandler
  {
    private final Statement st;
    private final ResultSet h2;

    Rs(Statement st, ResultSet h2)
    {
      this.st = st;
      this.h2 = h2;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String n = m.getName();
      if (n.equals("getStatement"))
        return st;
      Object r = forward(h2, m, args);
      // Only one-argument getObject converts; getObject with a type map or a class, and getString,
      // still give the stored text form.
      if (n.equals("getObject") && args.length == 1)
        return SdoObject.toJdbc(r);
      return r;
    }
  }

  /** Oracle's version text ("... Release x.y.z ..."). */
  static final class Meta implements InvocationHandler
  {
    private final DatabaseMetaData h2;

    Meta(DatabaseMetaData h2)
    {
      this.h2 = h2;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String n = m.getName();
      if (n.equals("getDatabaseProductVersion"))
        return "Oracle Database 10g Release 10.2.0.1.0 - stand-in over H2 " + h2.getDatabaseProductVersion();
      // Other metadata, such as getDatabaseProductName, answers as H2 does, not as Oracle.
      return forward(h2, m, args);
    }
  }
}
