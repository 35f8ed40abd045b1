// Stand-in for the graphics framework's number-format factory (ilog.views.util.text): a JDK format.
package ilog.views.util.text;

import com.ibm.icu.util.ULocale;
import java.text.NumberFormat;

public class IlvNumberFormatFactory
{
  public static NumberFormat getInstance(ULocale locale)
  {
    return NumberFormat.getInstance(locale.toLocale());
  }
}
