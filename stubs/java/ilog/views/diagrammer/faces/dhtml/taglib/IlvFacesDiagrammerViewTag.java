// Stand-in for the diagrammer's Faces view tag (ilog.views.diagrammer.faces.dhtml.taglib
// .IlvFacesDiagrammerViewTag): sets the data of the view; the view keeps the renderer type its
// creator gave it (a view given through the binding attribute).
package ilog.views.diagrammer.faces.dhtml.taglib;

import ilog.views.diagrammer.faces.dhtml.component.IlvFacesDHTMLDiagrammerView;
import ilog.views.faces.taglib.IlvBaseTag;
import javax.faces.component.UIComponent;

public class IlvFacesDiagrammerViewTag extends IlvBaseTag
{
  private String data;

  public String getComponentType()
  {
    return IlvFacesDHTMLDiagrammerView.class.getName();
  }

  public String getRendererType()
  {
    return null;
  }

  protected void setProperties(UIComponent component)
  {
    super.setProperties(component);
    setProperty(component, "data", data);
  }

  public void setData(String data)
  {
    this.data = data;
  }
}
