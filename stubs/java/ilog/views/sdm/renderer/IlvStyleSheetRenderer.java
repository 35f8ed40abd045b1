// Stand-in for the diagrammer's style sheet renderer (ilog.views.sdm.renderer.IlvStyleSheetRenderer):
// its class name only (renderer aliases).
package ilog.views.sdm.renderer;

public class IlvStyleSheetRenderer extends IlvSDMRenderer
{
}
