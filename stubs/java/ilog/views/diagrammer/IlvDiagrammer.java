// Stand-in for the diagrammer component (ilog.views.diagrammer.IlvDiagrammer): a panel holding an
// SDM view whose grapher is loaded from a map file (.ivl, read with IlvMapInputStream), given as
// data file or as project; a style sheet URL is only given to the engine (null removes them).
package ilog.views.diagrammer;

import ilog.views.diagrammer.project.IlvDiagrammerProject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.IlvSDMView;
import java.io.IOException;
import java.net.URL;
import javax.swing.JPanel;

public class IlvDiagrammer extends JPanel
{
  private final IlvSDMView view = new IlvSDMView();
  private URL dataFile;
  private IlvDiagrammerProject project;

  public IlvDiagrammer()
  {
    super(null);
    add(view);
  }

  public IlvSDMView getView()
  {
    return view;
  }

  public IlvSDMEngine getEngine()
  {
    return view.getSDMEngine();
  }

  public URL getDataFile()
  {
    return dataFile;
  }

  /** Reads the map file into the grapher; null only forgets the file. */
  public void setDataFile(URL url) throws IOException, IlvDiagrammerException
  {
    dataFile = url;
    if (url != null)
      try {
        new IlvMapInputStream(url).read(getEngine().getGrapher());
      } catch (IlvReadFileException e) {
        throw new IlvDiagrammerException(e);
      }
  }

  public void setStyleSheet(URL url) throws IOException, IlvDiagrammerException
  {
    getEngine().setStyleSheets(url == null ? null : new String[] { url.toExternalForm() }, false,
                               true);
  }

  public IlvDiagrammerProject getProject()
  {
    return project;
  }

  public void setProject(IlvDiagrammerProject project) throws IOException, IlvDiagrammerException
  {
    this.project = project;
    setDataFile(project.getProjectURL());
  }
}
