// Stand-in for the Faces diagrammer's selection handler (ilog.views.diagrammer.faces.dhtml.servlet
// .IlvFacesDiagrammerSelectionSupport): at x, y (view pixels, with bbox, width and height) it
// selects the model object of the topmost selectable graphic (deselecting the others) and answers
// its ID, or an empty body when there is none.
package ilog.views.diagrammer.faces.dhtml.servlet;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.IlvSDMView;
import ilog.views.sdm.servlet.IlvSDMServletSupport;
import ilog.views.servlet.IlvManagerServletSupport;
import ilog.views.servlet.internal.IlvManagerServletUtil;
import ilog.views.util.servlet.IlvSelectionSupport;
import ilog.views.util.servlet.internal.IlvServletUtil;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IlvFacesDiagrammerSelectionSupport extends IlvSelectionSupport
{
  private final IlvSDMServletSupport support;

  public IlvFacesDiagrammerSelectionSupport(IlvSDMServletSupport support)
  {
    this.support = support;
  }

  public boolean handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    IlvSDMView view = support.getSDMView(request);
    IlvTransformer t = IlvManagerServletUtil.getTransformer(
      IlvManagerServletUtil.getBBoxParameter(request),
      IlvServletUtil.getIntParameter(request, "width"),
      IlvServletUtil.getIntParameter(request, "height"));
    IlvPoint p = new IlvPoint(IlvServletUtil.getIntParameter(request, "x"),
                              IlvServletUtil.getIntParameter(request, "y"));
    IlvManager manager = view.getManager();
    IlvSDMEngine engine = view.getSDMEngine();
    Object hit = null;
    for (int i = 0; i < manager.getLayersCount(); i++)
      for (IlvGraphicEnumeration e = manager.getManagerLayer(i).getElements();
           e.hasMoreElements(); ) {
        IlvGraphic g = e.nextElement();
        Object obj = engine.getObject(g);
        if (obj != null && g.boundingBox(t).contains(p.x, p.y)
            && isSelectable(request, support, view, g))
          hit = obj;
      }
    engine.deselectAllObjects();
    if (hit != null)
      engine.setSelected(hit, true);
    response.setContentType("text/plain;charset=UTF-8");
    response.getWriter().print(hit == null ? "" : view.getModel().getID(hit));
    return true;
  }

  protected boolean isSelectable(HttpServletRequest request, IlvManagerServletSupport support,
                                 IlvSDMView view, IlvGraphic g)
  {
    return true;
  }
}
