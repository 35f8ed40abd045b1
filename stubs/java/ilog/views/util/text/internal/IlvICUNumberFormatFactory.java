// Stand-in for the graphics framework's ICU number-format factory
// (ilog.views.util.text.internal): hands on to ICU4J.
package ilog.views.util.text.internal;

import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.ULocale;

public class IlvICUNumberFormatFactory
{
  public static NumberFormat createInstance(ULocale locale)
  {
    return NumberFormat.getInstance(locale);
  }

  public static NumberFormat getInstance(ULocale locale)
  {
    return NumberFormat.getInstance(locale);
  }

  public static NumberFormat getIntegerInstance(ULocale locale)
  {
    return NumberFormat.getIntegerInstance(locale);
  }
}
