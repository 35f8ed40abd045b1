// Stand-in for Oracle Spatial's object model in the stand-in driver: nothing yet.
package oracle.jdbc.driver;

public class SdoObject
{
  public static void install(java.sql.Connection h2) {}

  public static String rewrite(String sql) { return sql; }

  public static Object toJdbc(Object h2Value) { return h2Value; }
}
