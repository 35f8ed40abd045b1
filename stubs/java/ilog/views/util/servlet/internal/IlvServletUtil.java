// Stand-in for the framework's servlet helpers (ilog.views.util.servlet.internal.IlvServletUtil).
package ilog.views.util.servlet.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class IlvServletUtil
{
  /** The integer value of a request parameter; a missing or bad value throws ServletException. */
  public static int getIntParameter(HttpServletRequest request, String name) throws ServletException
  {
    String s = request.getParameter(name);
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      throw new ServletException("bad or missing integer parameter " + name + ": " + s);
    }
  }

  /** The string %-encoded in UTF-8 (safe inside script strings); unescape reverses it. */
  public static String escape(String s)
  {
    try {
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String unescape(String s)
  {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
