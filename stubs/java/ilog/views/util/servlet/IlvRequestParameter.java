// Stand-in for a declared request parameter (ilog.views.util.servlet.IlvRequestParameter): its
// name, whether it is required, and the values allowed ("a;b", compared as a list), if any.
package ilog.views.util.servlet;

import java.util.Arrays;

public class IlvRequestParameter
{
  /** How a value is compared with the allowed values. */
  public enum Comparator { LIST }

  private final String name;
  private final boolean required;
  private final String allowed;
  private final boolean caseSensitive;

  public IlvRequestParameter(String name, boolean required, String allowed, boolean caseSensitive)
  {
    this.name = name;
    this.required = required;
    this.allowed = allowed;
    this.caseSensitive = caseSensitive;
  }

  /** The error for value (null when missing), or null when it is accepted. */
  public String check(String value)
  {
    if (value == null)
      return required ? "missing parameter: " + name : null;
    if (allowed == null)
      return null;
    for (String a : allowed.split(";"))
      if (caseSensitive ? a.equals(value) : a.equalsIgnoreCase(value))
        return null;
    return "bad value of parameter " + name + ": " + value + " (allowed: " + allowed + ")";
  }
}
