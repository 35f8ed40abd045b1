// Stand-in for the configurator of the framework's DXF reader: holds the graphic factory.
package ilog.views.dxf;

public class IlvDXFReaderConfigurator
{
  IlvDXFGraphicFactory factory;

  public void setGraphicFactory(IlvDXFGraphicFactory factory)
  {
    this.factory = factory;
  }
}
