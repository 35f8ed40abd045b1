// Stand-in for the framework's JDBC query helper (ilog.views.util.data.IlvJDBCQueryUtil): checks
// the names that callers paste into SQL text.
package ilog.views.util.data;

import java.sql.SQLException;

public class IlvJDBCQueryUtil
{
  private static final String ID = "[A-Za-z][A-Za-z0-9_$#]*";

  /** Returns name if it is a plain SQL identifier; throws SQLException otherwise. */
  public static String validateIdentifier(String name) throws SQLException
  {
    return check(name, ID);
  }

  /** Returns name if it is a table name, "TABLE" or "OWNER.TABLE"; throws SQLException otherwise. */
  public static String validateTableName(String name) throws SQLException
  {
    return check(name, ID + "(\\." + ID + ")?");
  }

  /** Returns name if it is empty or a column name ("COLUMN" or "TABLE.COLUMN"). */
  public static String validateColumnName(String name) throws SQLException
  {
    return check(name, "(" + ID + "(\\." + ID + ")?)?");
  }

  private static String check(String name, String pattern) throws SQLException
  {
    if (name == null || !name.matches(pattern))
      throw new SQLException("Invalid SQL name: " + name);
    return name;
  }
}
