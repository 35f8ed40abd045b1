// Stand-in for the diagrammer's servlet support (ilog.views.diagrammer.servlet
// .IlvDiagrammerServletSupport): each session holds a diagrammer, loaded on creation from the
// context init parameter "project" (a map file URL); request=setProject&project=URL switches it.
package ilog.views.diagrammer.servlet;

import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.IlvDiagrammerException;
import ilog.views.diagrammer.project.IlvDiagrammerProject;
import ilog.views.sdm.IlvSDMView;
import ilog.views.sdm.servlet.IlvSDMServletSupport;
import java.io.IOException;
import java.net.URL;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IlvDiagrammerServletSupport extends IlvSDMServletSupport
{
  private static final String KEY = "IlvDiagrammerServletSupport.diagrammer";

  public IlvDiagrammerServletSupport(ServletContext context)
  {
    super(context);
  }

  public IlvSDMView getSDMView(HttpServletRequest request)
  {
    IlvDiagrammer d = (IlvDiagrammer)getValue(request, KEY);
    if (d == null) {
      setValue(request, KEY, d = new IlvDiagrammer());
      String project = getContext().getInitParameter("project");
      if (project != null)
        setProject(request, project);
    }
    return d.getView();
  }

  public IlvDiagrammer getDiagrammer(IlvSDMView view)
  {
    return (IlvDiagrammer)view.getParent();
  }

  /** Loads the project (a map file URL) into the session's diagrammer. */
  public void setProject(HttpServletRequest request, String project)
  {
    try {
      getDiagrammer(getSDMView(request)).setProject(new IlvDiagrammerProject(new URL(project)));
    } catch (IOException | IlvDiagrammerException e) {
      throw new IllegalArgumentException("cannot load project " + project, e);
    }
  }

  public boolean handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    if (!"setProject".equals(request.getParameter("request")))
      return super.handleRequest(request, response);
    setProject(request, request.getParameter("project"));
    response.setContentType("text/plain");
    response.getWriter().print("true");
    return true;
  }
}
