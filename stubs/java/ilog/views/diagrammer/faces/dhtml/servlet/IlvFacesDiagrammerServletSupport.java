// Stand-in for the Faces diagrammer servlet support (ilog.views.diagrammer.faces.dhtml.servlet
// .IlvFacesDiagrammerServletSupport): the view of a request with a facesComponentId parameter is
// the one the Faces view renderers keep in the session under "ILOGFramework_" + that id; other
// requests find the session's diagrammer as its base does.
package ilog.views.diagrammer.faces.dhtml.servlet;

import ilog.views.diagrammer.servlet.IlvDiagrammerServletSupport;
import ilog.views.sdm.IlvSDMView;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class IlvFacesDiagrammerServletSupport extends IlvDiagrammerServletSupport
{
  public IlvFacesDiagrammerServletSupport(ServletContext context)
  {
    super(context);
  }

  public IlvSDMView getSDMView(HttpServletRequest request)
  {
    String id = request.getParameter("facesComponentId");
    Object view = id == null ? null : getValue(request, "ILOGFramework_" + id);
    return view instanceof IlvSDMView ? (IlvSDMView)view : super.getSDMView(request);
  }
}
