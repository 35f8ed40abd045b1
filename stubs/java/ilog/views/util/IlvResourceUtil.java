// Stand-in for the graphics framework's resource helper (ilog.views.util.IlvResourceUtil):
// looks strings up in the bundle "<package of the class>.<bundle>", "messages" by default.
package ilog.views.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class IlvResourceUtil
{
  /** A null loader (class of the bootstrap loader, e.g. java.lang.Object) means the system one. */
  public static ResourceBundle getBundle(String name, Locale locale, ClassLoader loader)
  {
    return ResourceBundle.getBundle(name, locale,
                                    loader != null ? loader : ClassLoader.getSystemClassLoader());
  }

  public static String getString(String key, Class<?> c, Locale locale)
  {
    return getString(key, "messages", c, locale);
  }

  public static String getString(String key, String bundle, Class<?> c, Locale locale)
  {
    String name = c.getPackage() == null ? bundle : c.getPackage().getName() + "." + bundle;
    return getBundle(name, locale, c.getClassLoader()).getString(key);
  }

  /** Like getString, but returns the key itself when there is no such resource. */
  public static String getSafeString(String key, Class<?> c, Locale locale)
  {
    return getSafeString(key, "messages", c, locale);
  }

  /** Like getString, but returns the key itself when there is no such resource. */
  public static String getSafeString(String key, String bundle, Class<?> c, Locale locale)
  {
    try {
      return getString(key, bundle, c, locale);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
