// Stand-in for the framework's script descriptor (ilog.views.faces.dhtml.renderkit
// .IlvScriptDescriptor): a named group of client scripts, loaded after the group it depends on.
package ilog.views.faces.dhtml.renderkit;

public class IlvScriptDescriptor
{
  final String name;
  final IlvScriptDescriptor dependsOn;

  public IlvScriptDescriptor(String name, IlvScriptDescriptor dependsOn)
  {
    this.name = name;
    this.dependsOn = dependsOn;
  }
}
