// Stand-in for the framework's Faces controller servlet (ilog.views.faces.IlvFacesController),
// mapped at IlvDHTMLUtil.CONTROLLER_PATH + "/*": the path /res/NAME answers the client script
// NAME (the "$res$/NAME" of the script bundles, read from the class path under RES_ROOT); any
// other request goes to the servlet named by its servletClass parameter (one instance each).
package ilog.views.faces;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IlvFacesController extends HttpServlet
{
  /** Class path folder of the client scripts. */
  public static final String RES_ROOT = "META-INF/ilog/res/";
  private final Map<String, Servlet> servlets = new ConcurrentHashMap<String, Servlet>();

  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    String path = request.getPathInfo();
    if (path != null && path.startsWith("/res/")) {
      InputStream in = Thread.currentThread().getContextClassLoader()
        .getResourceAsStream(RES_ROOT + path.substring(5));
      if (in == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
        return;
      }
      response.setContentType("text/javascript;charset=UTF-8");
      try (InputStream i = in) {
        i.transferTo(response.getOutputStream());
      }
      return;
    }
    String name = request.getParameter("servletClass");
    if (name == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no servletClass");
      return;
    }
    Servlet servlet;
    synchronized (servlets) {
      servlet = servlets.get(name);
      if (servlet == null) {
        try {
          servlet = (Servlet)Class.forName(name, true, Thread.currentThread().getContextClassLoader())
            .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
          throw new ServletException("cannot create " + name, e);
        }
        servlet.init(getServletConfig());
        servlets.put(name, servlet);
      }
    }
    servlet.service(request, response);
  }
}
