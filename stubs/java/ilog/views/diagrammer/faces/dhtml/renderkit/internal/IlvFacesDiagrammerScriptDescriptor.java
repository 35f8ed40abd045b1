// Stand-in for the diagrammer's Faces script bundle (ilog.views.diagrammer.faces.dhtml.renderkit
// .internal.IlvFacesDiagrammerScriptDescriptor): the client script of the diagrammer view,
// $res$/diagrammer.js, which defines IlvDiagrammerView.
package ilog.views.diagrammer.faces.dhtml.renderkit.internal;

import ilog.views.faces.dhtml.renderkit.IlvScriptDescriptor;
import ilog.views.faces.dhtml.renderkit.IlvScriptManager;
import ilog.views.faces.dhtml.renderkit.internal.IlvScriptBundle;
import ilog.views.faces.dhtml.renderkit.internal.IlvScriptBundleRepository;
import java.io.Writer;

public class IlvFacesDiagrammerScriptDescriptor extends IlvScriptDescriptor implements IlvScriptBundle
{
  public static final IlvScriptDescriptor instance = new IlvFacesDiagrammerScriptDescriptor();

  private IlvFacesDiagrammerScriptDescriptor()
  {
    super("DIAGRAMMER_BUNDLE", null);
    IlvScriptBundleRepository.registerBundle(this);
  }

  public void addScriptsToLoad(IlvScriptManager scriptManager, Writer out)
  {
    scriptManager.addScript("$res$/diagrammer.js");
  }

  public String getBundleId()
  {
    return "$res$/diagrammer.js";
  }
}
