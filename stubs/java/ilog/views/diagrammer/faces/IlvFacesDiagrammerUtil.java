// Stand-in for the diagrammer's Faces helpers (ilog.views.diagrammer.faces.IlvFacesDiagrammerUtil).
package ilog.views.diagrammer.faces;

import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.sdm.IlvSDMView;

public class IlvFacesDiagrammerUtil
{
  /** The diagrammer holding the view, null when none. */
  public static IlvDiagrammer getDiagrammer(IlvSDMView view)
  {
    return view.getParent() instanceof IlvDiagrammer ? (IlvDiagrammer)view.getParent() : null;
  }
}
