// Stand-in for the framework's base view component (ilog.views.faces.component.IlvBasicView): a
// UIGraphic with a style, a style class and the data it shows (each may be value-bound).
package ilog.views.faces.component;

import ilog.views.faces.IlvFacesUtil;
import javax.faces.component.UIGraphic;
import javax.faces.context.FacesContext;

public class IlvBasicView extends UIGraphic
{
  private String style;
  private String styleClass;
  private Object data;

  public String getStyle()
  {
    return (String)IlvFacesUtil.getPropertyValue(this, "style", style);
  }

  public void setStyle(String style)
  {
    this.style = style;
  }

  public String getStyleClass()
  {
    return (String)IlvFacesUtil.getPropertyValue(this, "styleClass", styleClass);
  }

  public void setStyleClass(String styleClass)
  {
    this.styleClass = styleClass;
  }

  public Object getData()
  {
    return IlvFacesUtil.getPropertyValue(this, "data", data);
  }

  public void setData(Object data)
  {
    this.data = data;
  }

  public Object saveState(FacesContext context)
  {
    return new Object[] { super.saveState(context), style, styleClass, data };
  }

  public void restoreState(FacesContext context, Object state)
  {
    Object[] values = (Object[])state;
    super.restoreState(context, values[0]);
    style = (String)values[1];
    styleClass = (String)values[2];
    data = values[3];
  }
}
