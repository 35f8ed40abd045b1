// Stand-in for the diagrammer's Faces view component (ilog.views.diagrammer.faces.dhtml.component
// .IlvFacesDHTMLDiagrammerView): a view of a diagrammer, the one of the view kept in the session
// for this component, else a new one.
package ilog.views.diagrammer.faces.dhtml.component;

import ilog.views.IlvRect;
import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.faces.IlvFacesDiagrammerUtil;
import ilog.views.faces.IlvFacesPageIdUtil;
import ilog.views.faces.component.IlvBasicView;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import ilog.views.sdm.IlvSDMView;

public class IlvFacesDHTMLDiagrammerView extends IlvBasicView
{
  private IlvDiagrammer diagrammer;

  public IlvDiagrammer getDiagrammer()
  {
    if (diagrammer == null) {
      IlvSDMView v = (IlvSDMView)IlvFacesPageIdUtil.getSessionAttributeWithPageId(
        "ILOGFramework_" + IlvDHTMLUtil.getJSRef(this));
      diagrammer = v == null ? null : IlvFacesDiagrammerUtil.getDiagrammer(v);
      if (diagrammer == null)
        diagrammer = new IlvDiagrammer();
    }
    return diagrammer;
  }

  /** The area shown first, null for the whole diagram; this stand-in always shows it whole. */
  public void setBoundingBox(IlvRect boundingBox)
  {
  }
}
