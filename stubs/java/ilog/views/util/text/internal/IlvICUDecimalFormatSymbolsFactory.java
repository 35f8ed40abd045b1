// Stand-in for the graphics framework's ICU decimal-symbols factory
// (ilog.views.util.text.internal): hands on to ICU4J.
package ilog.views.util.text.internal;

import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.util.ULocale;

public class IlvICUDecimalFormatSymbolsFactory
{
  public static DecimalFormatSymbols getDecimalFormatSymbolsInstance(ULocale locale)
  {
    return new DecimalFormatSymbols(locale);
  }
}
