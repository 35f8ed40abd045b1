// Stand-in for the graphics framework's decimal-symbols factory
// (ilog.views.util.text.internal): JDK symbols for the locale of an ICU ULocale.
package ilog.views.util.text.internal;

import com.ibm.icu.util.ULocale;
import java.text.DecimalFormatSymbols;

public class IlvDecimalFormatSymbolsFactory
{
  public static DecimalFormatSymbols createDecimalFormatSymbolsInstance(ULocale locale)
  {
    return DecimalFormatSymbols.getInstance(locale.toLocale());
  }

  public static DecimalFormatSymbols getDecimalFormatSymbolsInstance(ULocale locale)
  {
    return createDecimalFormatSymbolsInstance(locale);
  }
}
