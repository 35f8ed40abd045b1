// Stand-in for the Faces diagrammer servlet (ilog.views.diagrammer.faces.dhtml.servlet
// .IlvFacesDiagrammerServlet): GET and POST go to the support that createServletSupport makes
// (checked, then answered).
package ilog.views.diagrammer.faces.dhtml.servlet;

import ilog.views.sdm.servlet.IlvSDMServletSupport;
import java.io.IOException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IlvFacesDiagrammerServlet extends HttpServlet
{
  private IlvSDMServletSupport support;

  public void init() throws ServletException
  {
    support = createServletSupport(getServletContext());
  }

  protected IlvSDMServletSupport createServletSupport(ServletContext context)
  {
    return new IlvFacesDiagrammerServletSupport(context);
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    support.processRequest(request, response);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    support.processRequest(request, response);
  }
}
