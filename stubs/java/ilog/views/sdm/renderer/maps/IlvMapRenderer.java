// Stand-in for the diagrammer's map renderer (ilog.views.sdm.renderer.maps.IlvMapRenderer): node
// positions are the longitude and latitude properties, in decimal degrees; such a node is shown
// by a red filled square marker at its place in the grapher's coordinate system (WGS84 when it has
// none), in the layer named as the node's tag, else the top layer, unless its "visible" property
// is false; the engine moves it when the node changes. An engine has a map renderer while its
// style sheets declare "Map:true"; its parameter is the URL of the map file (.ivl) that the
// engine's loadData reads into the grapher.
package ilog.views.sdm.renderer.maps;

import ilog.views.IlvGrapher;
import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvMarker;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.IlvSDMModel;
import ilog.views.sdm.renderer.IlvSDMRenderer;
import java.awt.Color;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public class IlvMapRenderer extends IlvSDMRenderer
{
  private static final Map<IlvSDMEngine, IlvMapRenderer> renderers =
    new WeakHashMap<IlvSDMEngine, IlvMapRenderer>();

  /** The engine's map renderer, null when its style sheets do not declare Map:true. */
  public static synchronized IlvSDMRenderer getInstance(IlvSDMEngine engine)
  {
    String[] sheets = engine.getStyleSheets();
    if (sheets == null || !Arrays.toString(sheets).replace(" ", "").contains("Map:true")) {
      renderers.remove(engine);
      return null;
    }
    return renderers.computeIfAbsent(engine, e -> new IlvMapRenderer());
  }

  public static final String LONGITUDE_PROPERTY = "longitude";
  public static final String LATITUDE_PROPERTY = "latitude";

  /** The angle in radians of a value in decimal degrees. */
  public static double convertLatLong(Object value, boolean isLatitude)
  {
    return Math.toRadians(Double.parseDouble(String.valueOf(value)));
  }

  /** Adds the marker of a placed node to the engine's grapher; null for other nodes. */
  public static IlvGraphic createNodeGraphic(IlvSDMEngine engine, Object node)
  {
    IlvSDMModel model = engine.getModel();
    if (model.getObjectProperty(node, LONGITUDE_PROPERTY) == null
        || model.getObjectProperty(node, LATITUDE_PROPERTY) == null)
      return null;
    IlvMarker marker = new IlvMarker(new IlvPoint(), IlvMarker.IlvMarkerFilledSquare, 4);
    marker.setForeground(Color.red);
    updateNodeGraphic(engine, node, marker);
    return marker;
  }

  /**
   * Moves the marker of a node to the node's place and layer; it is out of the grapher while the
   * node's "visible" property is false or the node has no place.
   */
  public static void updateNodeGraphic(IlvSDMEngine engine, Object node, IlvGraphic marker)
  {
    IlvSDMModel model = engine.getModel();
    IlvGrapher grapher = engine.getGrapher();
    if (marker.getGraphicBag() == grapher)
      grapher.removeObject(marker, true);
    Object lon = model.getObjectProperty(node, LONGITUDE_PROPERTY);
    Object lat = model.getObjectProperty(node, LATITUDE_PROPERTY);
    if (lon == null || lat == null
        || Boolean.FALSE.equals(model.getObjectProperty(node, "visible")))
      return;
    // (lon, lat) in WGS84 degrees, reprojected, then y turned over for the manager.
    IlvPoint p = new IlvPoint();
    try {
      IlvProjectionUtil.ToViews(IlvCoordinateTransformation.CreateTransformation(
        IlvGeographicCoordinateSystem.WGS84,
        IlvCoordinateSystemProperty.GetCoordinateSystem(grapher)),
        new IlvCoordinate(Math.toDegrees(convertLatLong(lon, false)),
                          Math.toDegrees(convertLatLong(lat, true))), p);
    } catch (Exception e) {
      throw new IllegalArgumentException("cannot place " + node, e);
    }
    ((IlvMarker)marker).setPoint(p);
    int layer = grapher.getLayer(model.getTag(node));
    grapher.addObject(marker, layer >= 0 ? layer : Math.max(0, grapher.getLayersCount() - 1),
                      true);
  }
}
