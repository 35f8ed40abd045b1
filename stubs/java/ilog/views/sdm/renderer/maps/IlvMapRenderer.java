// Stand-in for the diagrammer's map renderer (ilog.views.sdm.renderer.maps.IlvMapRenderer): node
// positions are the longitude and latitude properties, in decimal degrees.
package ilog.views.sdm.renderer.maps;

public class IlvMapRenderer
{
  public static final String LONGITUDE_PROPERTY = "longitude";
  public static final String LATITUDE_PROPERTY = "latitude";

  /** The angle in radians of a value in decimal degrees. */
  public static double convertLatLong(Object value, boolean isLatitude)
  {
    return Math.toRadians(Double.parseDouble(String.valueOf(value)));
  }
}
