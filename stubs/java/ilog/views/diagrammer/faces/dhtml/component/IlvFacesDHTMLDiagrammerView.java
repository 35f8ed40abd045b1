// Stand-in for the diagrammer's Faces view component (ilog.views.diagrammer.faces.dhtml.component
// .IlvFacesDHTMLDiagrammerView): a view of a diagrammer, the bound or set one, else the one of the
// view kept in the session for this component, else a new one.
package ilog.views.diagrammer.faces.dhtml.component;

import ilog.views.IlvRect;
import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.faces.IlvFacesDiagrammerUtil;
import ilog.views.faces.IlvFacesPageIdUtil;
import ilog.views.faces.IlvFacesUtil;
import ilog.views.faces.component.IlvBasicView;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import ilog.views.sdm.IlvSDMView;

public class IlvFacesDHTMLDiagrammerView extends IlvBasicView
{
  private IlvDiagrammer diagrammer;
  private IlvRect boundingBox;

  public String getFamily()
  {
    return IlvFacesDHTMLDiagrammerView.class.getName();
  }

  public IlvDiagrammer getDiagrammer()
  {
    IlvDiagrammer d = (IlvDiagrammer)IlvFacesUtil.getPropertyValue(this, "diagrammer", diagrammer);
    if (d == null) {
      IlvSDMView v = (IlvSDMView)IlvFacesPageIdUtil.getSessionAttributeWithPageId(
        "ILOGFramework_" + IlvDHTMLUtil.getJSRef(this));
      d = v == null ? null : IlvFacesDiagrammerUtil.getDiagrammer(v);
      diagrammer = d = d == null ? new IlvDiagrammer() : d;
    }
    return d;
  }

  public void setDiagrammer(IlvDiagrammer diagrammer)
  {
    this.diagrammer = diagrammer;
  }

  /** The area shown first, null for the whole diagram; this stand-in always shows it whole. */
  public void setBoundingBox(IlvRect boundingBox)
  {
    this.boundingBox = boundingBox;
  }
}
