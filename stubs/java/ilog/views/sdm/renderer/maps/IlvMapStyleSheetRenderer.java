// Stand-in for the diagrammer's map style sheet renderer (ilog.views.sdm.renderer.maps
// .IlvMapStyleSheetRenderer): its class name only (renderer aliases).
package ilog.views.sdm.renderer.maps;

import ilog.views.sdm.renderer.IlvStyleSheetRenderer;

public class IlvMapStyleSheetRenderer extends IlvStyleSheetRenderer
{
}
