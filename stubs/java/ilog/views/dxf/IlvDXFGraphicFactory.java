// Stand-in for the framework's DXF graphic factory (ilog.views.dxf.IlvDXFGraphicFactory): the
// reader asks it for a graphic for each entity and hands it each layer and graphic.
package ilog.views.dxf;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicVector;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvPoint;
import java.awt.Color;
import java.awt.Font;

/**
 * Points are in manager coordinates (the DXF y axis turned downwards); angles are in degrees,
 * counterclockwise as in the DXF file. A create method may return null to drop the entity.
 */
public interface IlvDXFGraphicFactory
{
  /** Called once for each layer name the file uses, before its first graphic. */
  IlvManagerLayer prepareLayer(IlvManager manager, String layerName);

  void addObject(IlvGraphic graphic, IlvManager manager, int layerIndex);

  IlvGraphic createPoint(IlvPoint point, float lineWidth, Color color);

  IlvGraphic createLine(IlvPoint startPoint, IlvPoint endPoint, float lineWidth, Color color);

  IlvGraphic createArc(IlvPoint center, float radius, float angleStart, float angleExtent,
                       float lineWidth, Color color);

  IlvGraphic createCircle(IlvPoint center, float radius, float lineWidth, Color color);

  IlvGraphic createPolyline(IlvPoint[] points, boolean closed, boolean filled, float lineWidth,
                            Color color);

  IlvGraphic createTrace(IlvPoint[] points, float lineWidth, Color color);

  IlvGraphic createSolid(IlvPoint[] points, float lineWidth, Color color);

  IlvGraphic create3DFace(IlvPoint[] points, Color color);

  IlvGraphic createSpline(IlvPoint[] points, boolean rational, float lineWidth, Color color);

  IlvGraphic createText(IlvPoint point, String text, boolean horizontalRight,
                        boolean verticalCenter, Font font, Color color);

  IlvGraphic createDimension(String text, short type, IlvPoint defPoint, IlvPoint p1,
                             IlvPoint p2, IlvPoint p3, IlvPoint p4, IlvPoint p5, IlvPoint tPoint);

  /** The graphics of one insertion of a block, already placed. */
  IlvGraphic createInsert(IlvGraphicVector graphicVector, String blockName, Color color);
}
