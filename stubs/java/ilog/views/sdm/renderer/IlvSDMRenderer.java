// Stand-in for the diagrammer's renderer base (ilog.views.sdm.renderer.IlvSDMRenderer): a renderer
// with a text parameter.
package ilog.views.sdm.renderer;

public abstract class IlvSDMRenderer
{
  private String parameter;

  public String getParameter()
  {
    return parameter;
  }

  public void setParameter(String parameter)
  {
    this.parameter = parameter;
  }
}
