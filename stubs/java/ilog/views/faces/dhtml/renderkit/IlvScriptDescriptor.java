// Stand-in for the framework's script descriptor (ilog.views.faces.dhtml.renderkit
// .IlvScriptDescriptor): a group of client scripts, loaded after the group it depends on.
package ilog.views.faces.dhtml.renderkit;

public class IlvScriptDescriptor
{
  final IlvScriptDescriptor dependsOn;

  public IlvScriptDescriptor(String name, IlvScriptDescriptor dependsOn)
  {
    this.dependsOn = dependsOn;
  }
}
