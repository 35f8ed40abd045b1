// Stand-in for the framework's SVG graphic factory (ilog.views.svg.SVGGraphicFactory): the SVG
// reader creates and places every graphic through it.
package ilog.views.svg;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvIcon;
import ilog.views.graphic.IlvText;
import ilog.views.graphic.IlvTextPath;
import ilog.views.graphic.IlvZoomableLabel;
import java.awt.Shape;
import java.net.URL;

public interface SVGGraphicFactory
{
  /** Adds a top-level graphic to the manager, in the layer of the given index. */
  void addObject(IlvGraphic obj, IlvManager manager, int layer);

  /** Adds a graphic to a group. */
  void addObject(IlvGraphic obj, IlvGraphicBag bag);

  /** The layer that receives the document. */
  IlvManagerLayer findFreeLayer(IlvManager manager);

  IlvGeneralPath createGeneralPath();

  IlvGraphicSet createGraphicSet();

  IlvIcon createIcon(URL url, IlvRect rect);

  IlvIcon createIcon(String name, IlvRect rect);

  IlvText createText(IlvPoint p, String str);

  IlvTextPath createTextPath(Shape shape, String str);

  IlvZoomableLabel createZoomableLabel(IlvPoint p, String str);
}
