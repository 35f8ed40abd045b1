// Stand-in for a diagrammer project (ilog.views.diagrammer.project.IlvDiagrammerProject): here the
// project URL is the map file itself.
package ilog.views.diagrammer.project;

import java.net.URL;

public class IlvDiagrammerProject
{
  private final URL url;

  public IlvDiagrammerProject(URL url)
  {
    this.url = url;
  }

  public URL getProjectURL()
  {
    return url;
  }
}
