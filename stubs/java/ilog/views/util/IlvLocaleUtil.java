// Stand-in for the graphics framework's locale helper (ilog.views.util.IlvLocaleUtil): the
// current locale is the JVM's default.
package ilog.views.util;

import com.ibm.icu.util.ULocale;
import java.util.Locale;

public class IlvLocaleUtil
{
  public static Locale getCurrentLocale()
  {
    return Locale.getDefault();
  }

  /** The locale of messages written on the server side: the JVM's default here. */
  public static Locale getServerLocale()
  {
    return Locale.getDefault();
  }

  public static ULocale getCurrentULocale()
  {
    return ULocale.forLocale(getCurrentLocale());
  }
}
