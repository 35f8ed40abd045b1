// Stand-in for the framework's message box component (ilog.views.faces.component.IlvMessageBox):
// only its text direction.
package ilog.views.faces.component;

public class IlvMessageBox extends IlvFacesComponentBase
{
  private String baseTextDirection;

  public String getFamily()
  {
    return IlvMessageBox.class.getName();
  }

  public String getBaseTextDirection()
  {
    return baseTextDirection;
  }

  public void setBaseTextDirection(String baseTextDirection)
  {
    this.baseTextDirection = baseTextDirection;
  }
}
