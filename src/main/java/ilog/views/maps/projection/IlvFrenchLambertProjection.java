package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;

/**
 * The <code>IlvFrenchLambertProjection</code> class describes the  classical French Lambert projection systems. 
 * The projection system can be chosen by setting the <code>mode</code> parameter.
 */
public class IlvFrenchLambertProjection extends IlvLambertConformalConicProjection{
    /**
     * Mode values accepted by setMode. Any other int is rejected by setMode and gives 0.0 from the
     * limit methods.
     */
    public static final int Lambert_I = 1;
    public static final int Lambert_II = 2;
    public static final int Lambert_III = 3;
    public static final int Lambert_IV = 4;
    public static final int Lambert_II_extended = 5;
    public static final int Lambert_93 = 6;

    // longitude of the Paris meridian, in radians
    private static final double parisMeridian = 0.04079234433197665;
    
    private static final IlvEllipsoid ntfEllipsoid =
        new IlvEllipsoid(6378249.2, 
                IlvEllipsoid.ESFromFlattening(1/293.466),
                "clrk80", "Clarke 1880 IGN");

    /**
     * GRS80 ellipsoid, used only by Lambert_93.
     */
    private static final IlvEllipsoid rgf93Ellipsoid =
        new IlvEllipsoid(6378137.0,
                IlvEllipsoid.ESFromFlattening(1/298.257222101),
                "GRS80", "GRS 1980(IUGG, 1980)");

    // current mode
    private int mode;

    /**
     * Constructs a French Lambert projection with <code>mode</code> set to 
     * <code>Lambert_II_extended</code>.
     * @see #setMode(int)
     */
    public IlvFrenchLambertProjection() {
	// Lambert_II_extended is one of the handled cases, so setMode does not throw here.
	try {
	    setMode(Lambert_II_extended);
	} catch (IlvBadProjectionParameter e) {
	    // impossible
	}
    }

    /**
     * Constructs a new French Lambert projection.
     * @param mode The mode used to get the projection parameters
     * @throws IlvBadProjectionParameter When the mode is not valid.
     * @see #setMode(int)
     */
    public IlvFrenchLambertProjection(int mode) throws IlvBadProjectionParameter {
	setMode(mode);
    }

    /**
     * Constructor used to read a projection from a stream.
     * @param input The input stream.
     * @throws IlvReadFileException In case of reading problem.
     */
    public IlvFrenchLambertProjection(IlvInputStream input) throws IlvReadFileException {
	// Base fields are read first, in the order write stores them, and then mode. setMode then
	// replaces the center, secant latitudes, ellipsoid and offset just read.
	super(input);
	int mode = input.readInt("mode");
	try {
	    setMode(mode);
	} catch (IlvBadProjectionParameter e) {
	    throw new IlvReadFileException("unexpected mode for IlvFrenchLambertProjection");
	}
    }
    
    /**
     * Constructs a new French Lambert projection.
     * @param projection An existing IlvFrenchLambertProjection.
     */
    public IlvFrenchLambertProjection(IlvFrenchLambertProjection projection) {
	super(projection);
	try {
	    // Reapplying the mode resets every parameter it fixes. The source's mode was already
	    // accepted by setMode.
	    setMode(projection.mode);
	} catch (IlvBadProjectionParameter e) {
	    // impossible
	}
    }
    
    /* 
     * (non-Javadoc)
     * @see ilog.views.maps.projection.IlvProjection#copy()
     */
    public IlvProjection copy() {
	return new IlvFrenchLambertProjection(this);
    }
    
    /**
     * Returns the current mode of this projection.
     */
    public int getMode() {
	return this.mode;
    }

    /**
     * Every allowed parameters are set accordingly to the <code>mode</code> argument.
     * @param mode The new mode.
     */
    public void setMode(int mode) throws IlvBadProjectionParameter {
	double latitudeOfOrigin = 0.0;
	double longitudeOfCenter = 0.0;
	// Secant latitudes are strings of degrees D, minutes ' and seconds. For example, "46D30'" is
	// 46.5 degrees.
	String secantLatOne;
	String secantLatTwo;
	IlvCoordinate xyoffset = new IlvCoordinate();
	IlvEllipsoid ellipsoid;
	// An invalid mode throws before any field changes, leaving the projection as it was.
	switch (mode) {
	    case Lambert_I:
		latitudeOfOrigin = 0.8639379797371932;
		longitudeOfCenter = parisMeridian;
		xyoffset.x = 600000.0;
		xyoffset.y = 200000.0;
		secantLatOne = "48D35'54.682";
		secantLatTwo = "50D23'45.282";
		ellipsoid = ntfEllipsoid;
		break;
	    // Lambert II and II extended share every parameter except the y offset, 200000 versus
	    // 2200000.
	    case Lambert_II_extended:
	    case Lambert_II:
		latitudeOfOrigin = 0.8168140899333463;
		longitudeOfCenter = parisMeridian;
		xyoffset.x = 600000.0;
		if (mode == Lambert_II)
		    xyoffset.y = 200000.0;
		else xyoffset.y = 2200000.0;
		secantLatOne = "45D53'56.108";
		secantLatTwo = "47D41'45.652";
		ellipsoid = ntfEllipsoid;
		break;
	    case Lambert_III:
		latitudeOfOrigin = 0.7696902001294993;
		longitudeOfCenter = parisMeridian;
		xyoffset.x = 600000.0;
		xyoffset.y = 200000.0;
		secantLatOne = "43D11'57.449";
		secantLatTwo = "44D59'45.938";
		ellipsoid = ntfEllipsoid;
		break;
	    case Lambert_IV:
		latitudeOfOrigin = 0.7359180791034091;
		longitudeOfCenter = parisMeridian;
		xyoffset.x = 234.358;
		xyoffset.y = 185861.369;
		secantLatOne = "41D33'37.396";
		secantLatTwo = "42D46'03.588";
		ellipsoid = ntfEllipsoid;
		break;
	    case Lambert_93:
		try	{
		    latitudeOfOrigin = IlvProjectionUtil.DMSToRadian("46D30'");
		} catch (IllegalArgumentException illarg) {}
		
		// Lambert_93 is centered on longitude 3 degrees instead of the Paris meridian.
		longitudeOfCenter = IlvProjectionUtil.DegreeToRadian(3.0);
		xyoffset.x = 700000.0;
		xyoffset.y = 6600000.0;
		secantLatOne = "44D";
		secantLatTwo = "49D";
		ellipsoid = rgf93Ellipsoid;
		break;
	    default:
		throw new IlvBadProjectionParameter("invalid mode.");
	}
	this.mode = mode;
	// super is called because this class overrides setLLCenter and setSecantLatitudes as no-ops,
	// which would drop the mode's values.
	super.setLLCenter(longitudeOfCenter, latitudeOfOrigin);
	try {
	    IlvCoordinate latitudes = new IlvCoordinate();
	    latitudes.x = IlvProjectionUtil.DMSToRadian(secantLatOne);
	    latitudes.y = IlvProjectionUtil.DMSToRadian(secantLatTwo);
	    super.setSecantLatitudes(latitudes);
	} catch (IlvProjectionException e) {
	}
	
	super.setEllipsoid(ellipsoid);
	// setXYOffset is not overridden here, so the plain call applies the offset.
	setXYOffset(xyoffset);
    }
    
    /**
     * This method cannot be used : the projection's central meridian
     * is fixed by the <code>mode</code> parameter.
     * @see #setMode(int)
     */
    public void setLLCenter(double centerLongitude, double centerLatitude) {
    }

    /**
     * This method cannot be used : the projection's first secant latitude
     * is fixed by the <code>mode</code> parameter.
     * @see #setMode(int)
     */
     public void setSecantLatitudes(IlvCoordinate latitudes) {
     }
    
    /**
     * This method cannot be used : the projection's scaleFactor
     * is fixed by the <code>mode</code> parameter.
     * @see #setMode(int)
     */
    public void setScaleFactor(double k) {
    }
    
    /**
     * Writes the projection and its mode to an output stream.
     * @param output The output stream.
     * @throws IOException In case of writing problem.
     */
    public void write(IlvOutputStream output) throws IOException {
	super.write(output);
	// mode is written after the base fields, matching the read order of the stream constructor.
	output.write("mode", mode);
    }

  /**
   * Returns the longitude of the Paris Meridian in radians.
   * @see IlvFrenchLambertProjection#GetNTFEllipsoid()
   */
  public static final double GetParisMeridian() {
      return parisMeridian;
  }

  /**
   * Returns the <code>IlvEllipsoid</code> for the NTF datum.
   * @see IlvFrenchLambertProjection#GetParisMeridian()
   */
  public static final IlvEllipsoid GetNTFEllipsoid() {
  	return ntfEllipsoid;
  }

  /**
   * Returns the <code>IlvEllipsoid</code> for the RGF93 datum.
   * The RGF93 datum is based on the GRS80 ellipsoid.
   * @see IlvFrenchLambertProjection#GetParisMeridian()
   * @see IlvFrenchLambertProjection#GetNTFEllipsoid()
   */
  public static final IlvEllipsoid GetRGF93Ellipsoid() {
  	return rgf93Ellipsoid;
  }

  /**
   * Returns the maximum latitude the projection supports.
   * @see IlvFrenchLambertProjection#GetNorthLimit(int)
   * @see IlvFrenchLambertProjection#getSouthLimit()
   * @see #setMode(int)
   */
  public final double getNorthLimit() {
      return GetNorthLimit(mode);
  }

  /**
   * Returns the maximum latitude the projection supports.
   * @param mode The mode for which to get the north limit.
   * @see IlvFrenchLambertProjection#getNorthLimit()
   * @see IlvFrenchLambertProjection#GetSouthLimit(int)
   * @see #setMode(int)
   */
  public static final double GetNorthLimit(int mode) {
	  // Limits are latitudes in radians, and an unknown mode gives 0.0. Lambert_93 spans 41 to 51
	  // degrees.
	  switch (mode) {
	      case Lambert_I:
	          return 0.88749992463911637;
	      case Lambert_II:
	          return 0.84037603483526971;
	      case Lambert_III:
	          return 0.79325214503142305;
	      case Lambert_IV:
	          return 0.75084064420796041;
	      case Lambert_II_extended:
	          return 0.88749992463911637;
	      case Lambert_93:
	          return IlvProjectionUtil.DegreeToRadian(51.0);
	      default:
	          return 0.0;
	  }
  }

  /**
   * Returns the minimum latitude the projection supports.
   * @see IlvFrenchLambertProjection#GetSouthLimit(int)
   * @see IlvFrenchLambertProjection#getNorthLimit()
   * @see #setMode(int)
   */
  public final double getSouthLimit() {
      return GetSouthLimit(mode);
  }

  /**
   * Returns the minimum latitude the projection supports.
   * @param mode The mode for which to get the south limit.
   * @see IlvFrenchLambertProjection#getSouthLimit()
   * @see IlvFrenchLambertProjection#GetNorthLimit(int)
   * @see #setMode(int)
   */
  public static final double GetSouthLimit(int mode) {
	  switch (mode) {
	      case Lambert_I:
	          return 0.84037603483526971;
	      case Lambert_II:
	          return 0.79325214503142305;
	      case Lambert_III:
	          return 0.74612825522757639;
	      case Lambert_IV:
	          return 0.72099551399885745;
	      case Lambert_II_extended:
	          return 0.72099551399885745;
	      case Lambert_93:
	          return IlvProjectionUtil.DegreeToRadian(41.0);
	      default:
	          return 0.0;
	  }
  }
}
