// Stand-in for the framework's selection request handler (ilog.views.util.servlet
// .IlvSelectionSupport).
package ilog.views.util.servlet;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class IlvSelectionSupport
{
  public abstract boolean handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException;
}
