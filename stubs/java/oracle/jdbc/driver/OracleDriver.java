// Stand-in for Oracle's JDBC driver (oracle.jdbc.driver.OracleDriver): no Oracle server can be had,
// so "jdbc:oracle:<driver>:@host:port:SID" and "jdbc:oracle:oci7:@SID" URLs open an in-process H2
// database (one named in-memory database per SID, kept for the JVM's life, created with the first
// connection's user and password; H2 itself refuses a wrong password later). The connection is
// wrapped (OracleWrappers) to add what Oracle Spatial does that H2 lacks: see SdoRelational and
// SdoObject.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  private static final Set<String> created = new HashSet<String>();

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith("jdbc:oracle:") && url.indexOf('@') > 0;
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    // Host and port are ignored here, unlike with Oracle's driver: only the last ':'- or
    // '/'-separated field after '@' counts, so "@db:1521:orcl" opens the in-process database ORCL.
    String[] parts = url.substring(url.indexOf('@') + 1).split("[:/]");
    String sid = parts[parts.length - 1].toUpperCase(Locale.ROOT);
    String user = info.getProperty("user", "");
    String password = info.getProperty("password", "");
    // A user name that is not a plain identifier also gets this listener error here, before any
    // login.
    if (!sid.matches("[A-Z][A-Z0-9_]*") || !user.matches("[A-Za-z][A-Za-z0-9_]*"))
      throw new SQLException("ORA-12505: TNS:listener does not currently know of SID " + sid);
    String h2url = "jdbc:h2:mem:" + sid + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
    String schema = user.toUpperCase(Locale.ROOT);
    Connection h2;
    synchronized (created) {
      h2 = new org.h2.Driver().connect(h2url, info);
      if (created.add(sid)) {
        try (Statement s = h2.createStatement()) {
          s.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
        }
        SdoRelational.install(h2);
        SdoObject.install(h2);
      }
    }
    h2.setSchema(schema);
    try (Statement s = h2.createStatement()) {
      s.execute("SET SCHEMA_SEARCH_PATH " + schema + ", PUBLIC");
    }
    return OracleWrappers.wrap(h2);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 10;
  }

  public int getMinorVersion()
  {
    return 2;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
