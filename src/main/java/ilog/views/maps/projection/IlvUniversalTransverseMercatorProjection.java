package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class implements the Universal Transverse Mercator projection.
 * <p>
 * This projection is a Transverse Mercator projection whose parameters are
 * specific to each of the 60 zones.
 */
public class IlvUniversalTransverseMercatorProjection extends
    IlvTransverseMercatorProjection {
  /**
   * False northing flag; setSouth keeps the XY offset in step with it, so assign it only through
   * setSouth.
   */
  private boolean south = false;
  private int zone;
  
  /**
   * Creates an IlvUniversalTransverseMercatorProjection on the default zone
   * (zone 30).
   */
  public IlvUniversalTransverseMercatorProjection() {
    // The ellipsoid is set before the zone, so the zone step starts from this ellipsoid.
    setEllipsoid(new IlvEllipsoid(6378137.0, IlvEllipsoid.ESFromFlattening(0.0033528106647474805)));
    setSouth(false);
    try {
      // Zone 30 is within 1..60, so this call does not throw and the empty catch does not run.
      this.setZone(30);
    } catch (IlvBadProjectionParameter e) {
    }
  }  

  /**
   * Creates an IlvUniversalTransverseMercatorProjection based on the given zone
   * number.
   */
  public IlvUniversalTransverseMercatorProjection(int zone) throws IlvBadProjectionParameter {
    setEllipsoid(new IlvEllipsoid(6378137.0, IlvEllipsoid.ESFromFlattening(0.0033528106647474805)));
    setSouth(false);
    this.setZone(zone);
  }

  /**
   * Creates an IlvUniversalTransverseMercatorProjection on the zone that
   * contains the given central meridian.
   */
  public IlvUniversalTransverseMercatorProjection(double centralMeridian) {
    setEllipsoid(new IlvEllipsoid(6378137.0, IlvEllipsoid.ESFromFlattening(0.0033528106647474805)));
    setSouth(false);
    // This class's setLLCenter ignores the latitude and snaps to the zone containing the meridian,
    // so the center becomes that zone's central meridian rather than the given one.
    setLLCenter(centralMeridian, 0.0);
  }
  
  /**
   * Creates a projection and initializes it with the description contained in
   * the specified input stream.
   * @param is The input stream to be read to initialize the projection.
   * @exception ilog.views.io.IlvReadFileException Exception thrown if the
   * initialization of the projection fails.
   */
  public IlvUniversalTransverseMercatorProjection(IlvInputStream is)
    throws IlvReadFileException {
    super(is);
    // super(is) has already read the base state; setSouth then resets the XY offset to the UTM
    // false easting and northing.
    setSouth(is.readBoolean("south"));
    try {
      setZone(is.readInt("zone"));
    } catch (IlvBadProjectionParameter e) {
      throw new IlvReadFileException(
          "Unexpected zone for the IlvUniversalTransverseMercatorProjection");
    }
  }

  /**
   * Internal constructor.
   */
  IlvUniversalTransverseMercatorProjection(Properties props)
     throws IlvBadProjectionParameter
   {
      super(props);
      // Only the presence of "+south" counts; any value given with it is ignored.
      this.setSouth(props.containsKey("+south")); 
      String zone = props.getProperty("+zone");
      if (zone != null) {
        this.setZone((int)IlvStringProjectionFactory.parseValue(zone));
      } else {
        // Without "+zone", the zone is taken from the central meridian that super(props) parsed.
        this.setLLCenter(getCentralMeridian(), 0.0);
      }
   }
  
  /**
   * Makes a duplicate of an existing projection.
   * @param other The existing projection.
   */
  public IlvUniversalTransverseMercatorProjection(
      IlvUniversalTransverseMercatorProjection other) {
    super(other);
    setSouth(other.south);
    try {
      // other.zone is in 1..60 for any instance built by these constructors, so the catch is not
      // expected to run.
      setZone(other.zone);
    } catch (IlvBadProjectionParameter e) {
    }
  }

  public IlvProjection copy() {
    return new IlvUniversalTransverseMercatorProjection(this);
  }
  
  /**
   * Sets whether to apply a false Northing of 1e7 on this projection.
   * This parameter should be set to true for all zones of the southern hemisphere.
   * @param south true to apply a false Northing of 1e7.
   */
  public void setSouth(boolean south){
    this.south = south;
    // The false easting is always 500000; the false northing is 1e7 only in the southern
    // hemisphere, which keeps northings positive there.
    double FN = this.south ? 10000000. : 0.;
    setXYOffset(new IlvCoordinate(500000., FN));
  }
  
  public final boolean isSouth(){
    return this.south;
  }
  
  /**
   * Sets the zone of this projection.
   * This method calls setLLCenter and sets the scale factor to 0.9996.
   * @param zone the zone number
   * @exception IlvBadProjectionParameter If the zone number is not between 1 and 60
   */
  public void setZone(int zone) throws IlvBadProjectionParameter{
    if(zone < 1 || zone > 60)
      throw new IlvBadProjectionParameter("invalid UTM zone number");
    this.zone = zone;
    // Zones are stored 1-based but computed 0-based: central meridian = (index + 0.5) * 6 degrees
    // - 180 degrees, in radians. Zone 30 gives -3 degrees (-PI/60) and zone 31 gives +3 degrees.
    zone--;
    super.setLLCenter((zone + 0.5) * Math.PI / 30. - Math.PI, 0.);
    // This calls super because this class's own setScaleFactor does nothing.
    super.setScaleFactor(0.9996);
  }
  
  public void setLLCenter(double centralMeridian, double latitudeOfOrigin) {
    // This is the inverse of setZone: floor((lon + PI) * 30 / PI). lon = 0 gives 30, which is zone
    // 31. The clamp below maps lon = PI, which gives 60, to zone 60.
    int newZone = (int) Math.floor(((adjustLongitude(centralMeridian) + Math.PI) * 30. / Math.PI));
    if (newZone < 0 ) {
      newZone = 0;
    } else if (newZone >= 60) {
      newZone = 59;
    } 
    try {
      this.setZone(newZone + 1);
    } catch (IlvBadProjectionParameter e) {
    }
  }
  
  /**
   * Returns the zone number of this projection
   */
  public int getZone(){
    return this.zone;
  }
  
  
  /**
   * Do no allow to set the scale factor of the projection.
   * The scale factor is automatically set to 0.9996 
   * when the projection's zone is set.
   */
  public void setScaleFactor(double scale) { 
  }
  
  
  /**
   * These keys must match the ones read in the stream constructor.
   */
  public void write(IlvOutputStream os) throws IOException {
    super.write(os);
    os.write("south", south);
    os.write("zone", zone);
  }
  
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("+proj=utm");
    // "+south" is the flag that the Properties constructor checks for.
    if(this.south) sb.append(" +south");
    super.addDescription(sb);
    return sb.toString();
  }
  
  
}
