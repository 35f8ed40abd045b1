// Stand-in for the Faces diagrammer servlet support (ilog.views.diagrammer.faces.dhtml.servlet
// .IlvFacesDiagrammerServletSupport): finds the session's diagrammer as its base does (no Faces
// component lookup).
package ilog.views.diagrammer.faces.dhtml.servlet;

import ilog.views.diagrammer.servlet.IlvDiagrammerServletSupport;
import javax.servlet.ServletContext;

public class IlvFacesDiagrammerServletSupport extends IlvDiagrammerServletSupport
{
  public IlvFacesDiagrammerServletSupport(ServletContext context)
  {
    super(context);
  }
}
