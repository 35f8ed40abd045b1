package ilog.views.maps.grids;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.projection.IlvBadProjectionParameter;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvStereographicProjection;
import ilog.views.maps.projection.IlvTransverseMercatorProjection;
import ilog.views.maps.projection.IlvUniversalPolarStereographicProjection;
import ilog.views.maps.projection.IlvUniversalTransverseMercatorProjection;

import java.io.IOException;

// --------------------------------------------------------------------------
/**
 * This class defines a zone of the IlvMGRSGrid.
 */
public class IlvMGRSGridZone extends IlvLatLonRectangleGridZone {

    /**
     * is thrown when a {@link IlvMGRSGridZone} cannot
     * be created , you can catch it to suppress the zone if creation
     * fails.
     */
    public static class InvalidGridZone extends Exception {
	/**
	 * @param msg message to print
	 */
	public InvalidGridZone(String msg) {
	    super(msg);
	}
        
    }

    private static class MGRSBand {
	double latMax;
	double latMin;
	char   letter;

	MGRSBand(int latMax, int latMin, char letter) {
	    this.latMax = Math.toRadians(latMax);
	    this.latMin = Math.toRadians(latMin);
	    this.letter = letter;	    
	}
    }

    private static MGRSBand[] bands = {
	new MGRSBand(90, 84, 'Z'),
	new MGRSBand(90, 84, 'Y'),	
	new MGRSBand(84, 72, 'X'),	
	new MGRSBand(72, 64, 'W'),
	new MGRSBand(64, 56, 'V'),
	new MGRSBand(56, 48, 'U'),
	new MGRSBand(48, 40, 'T'),
	new MGRSBand(40, 32, 'S'),
	new MGRSBand(32, 24, 'R'),
	new MGRSBand(24, 16, 'Q'),
	new MGRSBand(16, 8,  'P'),
	new MGRSBand(8 , 0,  'N'),
	new MGRSBand(0, -8,  'M'),
	new MGRSBand(-8 , -16, 'L'),
	new MGRSBand(-16 , -24, 'K'),
	new MGRSBand(-24 , -32, 'J'),
	new MGRSBand(-32 , -40, 'H'),
	new MGRSBand(-40 , -48, 'G'),
	new MGRSBand(-48 , -56, 'F'),
	new MGRSBand(-56 , -64, 'E'),
	new MGRSBand(-64 , -72, 'D'),
	new MGRSBand(-72 , -80, 'C'),
	new MGRSBand(-90 , -80, 'B'),
	new MGRSBand(-90 , -80, 'A')	
    };

    private final static String doesNotExistMessage =
    IlvMapUtil.getString(IlvMGRSGridZone.class, "IlvMGRSGridZone.DoesNotExits");
    private final static String invalidBandMessage =
    IlvMapUtil.getString(IlvMGRSGridZone.class, "IlvMGRSGridZone.InvalidBand");
    private final char band;
    private IlvProjection projection;

    private final int zone;

    /**
     * adds all grid zones found using zones(1-60) and bands(A-Z) to the grid.
     * @param grid the grid to insert to
     */
    public static void addAllZones(IlvMGRSGrid grid) {
	addZones(grid, 'A', 'Z', 1, 60);
    }

    /**
     * adds all grid zones found using a range of zones and bands 
     * (including first and last zone and character).
     * @param grid the grid to insert to
     * @param firstBand band start character
     * @param lastBand band last character
     * @param firstZone zone range start value
     * @param lastZone zone range last value
     */
    public static void addZones(IlvMGRSGrid grid,
 				char firstBand, char lastBand,
 				int firstZone, int lastZone) {
 	// Both ranges are inclusive. Any zone and band pair the constructor rejects is skipped
 	// silently, so the grid only receives pairs that pass initialize.
 	IlvMGRSGridZone currentZone;
 	for (int zone = firstZone; zone <= lastZone; zone++) {
 	    for (char band = firstBand; band <= lastBand; band++) {
		try {
		    currentZone = new IlvMGRSGridZone(zone, band);
		    grid.addGridZone(currentZone);
		} catch (InvalidGridZone exc) {
		    // this zone is not valid (does not exists)
		}
 	    }
 	}
    }

    /**
     * This constructor creates a grid zone that represents the given
     * band and zone.
     * Valid zones are 1-60 and valid bands are A-Z (I , O are 
     * not valid)
     * @param zone  The UPS/UTM zone , zone 1 is the one between
     *              -180 and -174 , there are 60 zones (1-60).
     * @param band  the band
     */
    public IlvMGRSGridZone(int zone, char band) throws InvalidGridZone {
	this.band = band;
	    this.zone = zone;
	initialize();	
    }

    private void initialize() throws InvalidGridZone {
	MGRSBand miliBand = findBand(this.band);
	// An unknown band letter and a zone outside 1..60 give the same message.
	if ((miliBand == null) || (this.zone < 1) || (this.zone > 60)) {
	    throw new InvalidGridZone(invalidBandMessage);
	} 
 	// The stored bounds always satisfy min < max. The swap covers table entries written with the
 	// larger value second.
 	if (miliBand.latMin < miliBand.latMax) {
 	    setLatMin(miliBand.latMin);
 	    setLatMax(miliBand.latMax);
 	} else {
 	    setLatMin(miliBand.latMax);
 	    setLatMax(miliBand.latMin);
	} 
	// Plain 6-degree strip: zone 1 gives -180..-174, zone 31 gives 0..6, zone 60 gives 174..180.
	double lonMin = -180 + (6 * (this.zone - 1));
	double lonMax = lonMin + 6;
	// Band V: zone 31 is narrowed to 0..3 and zone 32 is widened to 3..12.
	if (this.band == 'V') {
	    if (this.zone == 31) {
		lonMax = 3;
	    }
	    if (this.zone == 32) {
		lonMin =   3;
		lonMax =  12;
	    }
	}
	// Band X: zones 32, 34 and 36 are rejected. Zones 31, 33, 35 and 37 are resized to 0..9,
	// 9..21, 21..33 and 33..42.
	if (this.band == 'X') {
	    if (this.zone == 31) {
		lonMax =    9;
	    }
	    if (this.zone == 32) {
		throw new InvalidGridZone(doesNotExistMessage);
	    }
	    if (this.zone == 33) {
		lonMin =    9;
		lonMax =    21;
	    }
	    if (this.zone == 34) {
		throw new InvalidGridZone(doesNotExistMessage);
	    }
	    if (this.zone == 35) {
		lonMin =    21;
		lonMax =    33;
	    }
	    if (this.zone == 36) {
		throw new InvalidGridZone(doesNotExistMessage);
	    }
	    if (this.zone == 37) {
		lonMin =    33;
		lonMax =    42;
	    }
	}
	// Polar bands exist only as zone 1, and each covers half the globe regardless of zone. Y and A
	// span -180..0; Z and B span 0..180.
	if (this.band == 'Y') {
	    if (this.zone != 1) {
		throw new InvalidGridZone(doesNotExistMessage);
	    }
	    lonMin = -180;
	    lonMax =  0;
	}
	if (this.band == 'Z') {
	    if (this.zone != 1) {
		throw new InvalidGridZone(doesNotExistMessage);
	    }
	    lonMin =  0;
	    lonMax =  180;
	}
	if (this.band == 'A') {
	    if (this.zone != 1) {
		throw new InvalidGridZone(doesNotExistMessage);
	    }
	    lonMin = -180;
	    lonMax = 0;
	}
	if (this.band == 'B') {
	    if (this.zone != 1) {
		throw new InvalidGridZone(doesNotExistMessage);
	    }
	    lonMin =  0;
	    lonMax =  180;
	}

	// Longitudes are stored in radians, matching the latitudes taken from MGRSBand.
	setLonMin(Math.toRadians(lonMin));
	setLonMax(Math.toRadians(lonMax));
    }

    /**
     * Gets the band identifier.
     */
    public char getBand() {
	return band;
    }

    /**
     * Returns the projection used for this zone (UPS for the polar
     * bands, UTM otherwise).
     */
    @Override
    public IlvProjection getProjection() {
	// Polar means letters up to B or from Y on. The projection is built once and cached for this
	// zone.
	if ((band <= 'B') || (band >= 'Y')) {
	    if (projection == null) {
		IlvUniversalPolarStereographicProjection stereo =  new IlvUniversalPolarStereographicProjection();
		stereo.setEllipsoid(IlvEllipsoid.WGS84);
		stereo.setCentralMeridian(0);
		// A and B lie south of -80 degrees in the table, so they use the south pole.
		if (band <= 'B') {
		    stereo.setSouth(true);
		} else {
		    stereo.setSouth(false);
		}
		stereo.setUnit(IlvLinearUnit.METER);
		stereo.setFalseEasting(2000000);
		stereo.setFalseNorthing(2000000);
		stereo.setScaleFactor(0.994);		
		projection = stereo;
	    }
	} else {
	    if (projection == null) {
		IlvUniversalTransverseMercatorProjection 
		    utm = new IlvUniversalTransverseMercatorProjection();
		try {
		    utm.setZone(zone);
		    utm.setEllipsoid(IlvEllipsoid.WGS84);
		    utm.setCentralParallel(0);
		    utm.setUnit(IlvLinearUnit.METER);
		    utm.setFalseEasting(500000);
		    // Bands up to M lie south of the equator in the table and get a false northing of
		    // 10,000,000 m.
		    if (band <= 'M') { // M is included
			utm.setFalseNorthing(10000000);
		    } else {
			utm.setFalseNorthing(0);
		    }
		    utm.setScaleFactor(0.9996);
		} catch (IlvBadProjectionParameter exc) {
		    exc.printStackTrace();
		}
		projection = utm;
	    }
	}
	return projection;
    }

    /**
     * Returns the zone of this object.
     */
    public int getZone() {
	return (zone);
    }

    /**
     * Returns the MGRS grid zone identification of this object.
     */
    @Override
    public String toString() {
	// Polar zones are identified by the letter alone, e.g. "Z". Others use zone then band, e.g.
	// "31U".
	if ((band <= 'B') || (band >= 'Y')) {
	    return ("" + band);
	}
	return ("" + zone + band);
    }

    private MGRSBand findBand(char band) {
	for (int i = 0; i < bands.length; i++) {
	    if (bands[i].letter == band) {
		return bands[i];
	    }
	}
	return null;
    }
    
    /**
     * Writes this object to the specified output stream.
     * <p>Field names are {@code "zone"} and {@code "band"} respectively.
     */
    public void write(IlvOutputStream ostr) throws IOException {
        ostr.write("zone", zone);
        ostr.write("band", band);
    }

    /**
     * Constructs a new IlvMGRSGridZone from the input stream
     * @param istr The input stream.
     */
    public IlvMGRSGridZone(IlvInputStream istr) throws IlvReadFileException {
        // An invalid zone or band does not fail the read. The exception is printed and the object
        // keeps whatever bounds were set before the check failed.
        zone = istr.readInt("zone");
        band = (char)istr.readInt("band");
        try {
	    initialize();
        } catch (InvalidGridZone exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns the identification of the subgrid at the given offsets.
     */
    public String getSubgridIdentification(double OffsetEasting,
 					      double OffsetNorthing) {
	return (getIdentification(getZone(), getBand(), 
				  OffsetEasting, OffsetNorthing));
    }

    protected static final String alphabet =
	"ABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUV"; // I , O are not used

    protected static final String alphabetpolex =
	"KLPQRSTUXYZABCFGHJKLPQRSTUXYZ";

    protected static final String alphabetx =
	"ABCDEFGHJKLMNPQRSTUVWXYZABCDEFGHJKLMNPQRSTUVWXYZABCDEFGHJKLMNPQRSTUVWXYZ";

    /**
     * Gets the MGRS grid zone identifier using the zone, band
     * and offsets.
     * @param zone the UPS/UTM zone , zone 1 is the one between
     *              -180 and -174 , there are 60 zones (1-60).
     * @param band receives the band
     */
    public static String getIdentification(int zone, char band,
					   double OffsetEasting,
					   double OffsetNorthing) {

	boolean isPolar = false;
	if ((band <= 'B') || (band >= 'Y')) {
	    isPolar = true;
	}
	if (isPolar) {

	    // Offsets are rounded to 100 km units. Easting 2,000,000 m gives 20, which is index 10
	    // into alphabetpolex. Northing 2,000,000 m gives 20, which is index 6 into alphabet.
	    int col1 = (int)Math.round(OffsetEasting / 100000.0);
	    int row1 = (int)Math.round(OffsetNorthing / 100000.0);

	    char col = '?';
	    char row = '?';

	    // An index below zero or past the end leaves that letter, and any letter not yet read, as
	    // '?'.
	    try {
		col = alphabetpolex.charAt(col1 - 10);
		// South rows run A-Z without I and O from 800 km, north rows A-P from 1,300 km.
		row = (band <= 'B') ? alphabetx.charAt(row1 - 9) : alphabet.charAt(row1 - 14);
	    } catch (Exception e) {
		// Just return ? ?
	    } 
	    return ("" + col + row);
	}

	// Northing is folded into 0..2,000,000, and exactly 2,000,000 is kept as is. For example,
	// 5,300,000 becomes 1,300,000.
	while (OffsetNorthing > 2000000) {
	    OffsetNorthing = OffsetNorthing - 2000000;
	}

	while (OffsetNorthing < 0) {
	    OffsetNorthing = OffsetNorthing + 2000000;
	}

	// Example: easting 500,000 rounds to 5, so col is 4. Northing 1,300,000 rounds to 13, so row
	// is 12.
	int col2, col = (int)Math.round(OffsetEasting / 100000.0) - 1;
	int row2, row = (int)Math.round(OffsetNorthing / 100000.0) - 1;


	char sqColumn;
	char sqRow;

	// The offset pair repeats every six zones. Zones 6, 12, ..., 60 take the default branch.
	switch (zone % 6) {
	   
	   case 1:
	       col2 = 0;
	       row2 = 0;	
	       break;
	   case 2:
	       col2 = 5;
	       row2 = 8;	
	       break;	
	   case 3:
	       col2 = 0;
	       row2 = 16;	
	       break;
	   case 4:
	       col2 = 5;
	       row2 = 0;	
	       break;
	   case 5:
	       col2 = 0;
	       row2 = 8;	
	       break;
	   default:
	       col2 = 5;
	       row2 = 16;	
	       break;
	}
	// col ends up as round(easting / 100,000) - 2, clamped at 0. For example, 500,000 gives 3.
	col--; 
	if (col < 0) {
	    col = 0;
	}
	// Any index out of range yields "??" for both letters.
	try {
	    sqColumn = alphabetx.charAt(col + row2);	
	    sqRow    = alphabet.charAt(row + col2);
	} catch (StringIndexOutOfBoundsException e) {
	    return ("??");
	}

	return ("" + sqColumn + sqRow);
    }

}
