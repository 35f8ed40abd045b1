package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.IlvResourceUtil;
import ilog.views.util.text.internal.IlvICUDecimalFormatSymbolsFactory;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class represents an angular unit. 
 * <p>It provides convenience methods
 * to format and parse angles in the DMS (Degree/Minute/Second) format.
 */
public class IlvAngularUnit extends IlvUnit
{

    /**
     * Conversions multiply or divide by this factor; for DEGREE it is PI/180, so 90 degrees gives
     * PI/2 radians.
     */
    private double radiansPerUnit;

    /**
     * A radian unit that has a fixed value of 1.
     * @see IlvUnit
     */
    public static final IlvAngularUnit RADIAN = new IlvAngularUnit(1,
                                                                   "rad",
                                                                   "Radian");

    /**
     * An angular unit that represents a degree. One degree is equal to
     * <code>PI/180</code> radians.
     * @see IlvUnit
     */
    public static final IlvAngularUnit DEGREE = new IlvAngularUnit(Math.PI/180.0,
                                                                   "deg",
                                                                   "Decimal degree");
    /**
     * An angular unit that represents a gradian or gon.
     * One grad is equal to <code>PI/200</code> radians.
     * @see IlvUnit
     */
    public static final IlvAngularUnit GRAD = new IlvAngularUnit(Math.PI/200.0,
                                                                 "grad",
                                                                 "Grad");

    /**
     * US symbols keep '.' as the decimal separator; the static block below swaps in the current
     * locale's zero digit.
     */
    private static DecimalFormatSymbols decimalSymbols =
	new DecimalFormatSymbols(Locale.US);

  private static String degreeAbbreviation;
  private static String secondAbbreviation;
  private static String minuteAbbreviation;
  private static String northAbbreviation;
  private static String southAbbreviation;
  private static String eastAbbreviation;
  private static String westAbbreviation;
  
  static {
  
  	// Runs once at class load, so all abbreviations and formats follow the locale current at that
  	// moment.
  	char zeroDigit = IlvICUDecimalFormatSymbolsFactory.getDecimalFormatSymbolsInstance
  		(IlvLocaleUtil.getCurrentULocale()).getZeroDigit();
  	decimalSymbols.setZeroDigit(zeroDigit);
  	
  	degreeAbbreviation = IlvResourceUtil.getString("IlvAngularUnit.DegreeAbbreviation", 
  	   "units", IlvAngularUnit.class, IlvLocaleUtil.getCurrentLocale());
  	  	
  	secondAbbreviation = IlvResourceUtil.getString("IlvAngularUnit.SecondAbbreviation",
  	     "units", IlvAngularUnit.class, IlvLocaleUtil.getCurrentLocale());
  	  	
  	minuteAbbreviation = IlvResourceUtil.getString("IlvAngularUnit.MinuteAbbreviation", 
  	  	  "units", IlvAngularUnit.class, IlvLocaleUtil.getCurrentLocale());
  	 
  	northAbbreviation = IlvResourceUtil.getString("IlvAngularUnit.NorthAbbreviation",
  	   "units", IlvAngularUnit.class, IlvLocaleUtil.getCurrentLocale());
    	
    	southAbbreviation = IlvResourceUtil.getString("IlvAngularUnit.SouthAbbreviation", 
    	   "units", IlvAngularUnit.class, IlvLocaleUtil.getCurrentLocale());
    	
    	eastAbbreviation = IlvResourceUtil.getString("IlvAngularUnit.EastAbbreviation",
    	   "units", IlvAngularUnit.class, IlvLocaleUtil.getCurrentLocale());
    
    	westAbbreviation = IlvResourceUtil.getString("IlvAngularUnit.WestAbbreviation", 
    	  "units", IlvAngularUnit.class, IlvLocaleUtil.getCurrentLocale());
    

        // These two fields are declared further down without initializers; an initializer added
        // there would run after this block and overwrite these values.
        integerFormat = new DecimalFormat("0", decimalSymbols);
        twoDigitFormat =
            new DecimalFormat("00", decimalSymbols);
        // Pads to two digits, e.g. 5 is written as "05".
        IlvAngularUnit.twoDigitFormat.setMinimumIntegerDigits(2);
  }


    /**
     * Creates a new <code>IlvAngularUnit</code> instance with the specified
     * number of radians per unit and the name and the abbreviation of the
     * unit.
     * @param radiansPerUnit The number of radians that correspond to one
     * unit
     * @param abbreviation The unit abbreviation
     * @param name The unit name
     */
    public IlvAngularUnit(double radiansPerUnit, String abbreviation,
			  String name) {
        super(name, abbreviation);
        this.radiansPerUnit = radiansPerUnit;
    }

    public IlvAngularUnit(IlvAngularUnit source) {
        super(source);
        radiansPerUnit = source.getRadiansPerUnit();
    }

    public IlvAngularUnit(IlvInputStream in) throws IlvReadFileException {
        super(in);
        radiansPerUnit = in.readDouble("radiansPerUnit");
    }

    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        out.write("radiansPerUnit", getRadiansPerUnit());
    }

    /**
     * Returns the number of radians per unit.
     * @return The number of radians per unit
     */
    public double getRadiansPerUnit() {
        return radiansPerUnit;
    }

    /**
     * Returns a value converted to this unit from radians.
     * @param radians The value that represents an angle in radians
     * @return The value that represents an angle in this angular unit
     */
    public double fromRadians(double radians) {
        // For DEGREE, PI radians gives 180.
        return radians / radiansPerUnit;
    }

    /**
     * Returns a value converted to radians from this unit.
     * @param value The value that represents an angle in this unit
     * @return The value that represents an angle in radians
     */
    public double toRadians(double value) {
        return radiansPerUnit * value;
    }


    /**
     * Returns a value converted to the kernel unit (radians)
     * from this angular unit.
     * @param value The value that represents an angle in this unit
     * @return The value converted to radians
     */
    public double toKernel(double value) {
        return toRadians(value);
    }

    /**
     * Converts a value from the kernel unit (radians)
     * to this angular unit.
     * @param value The value that represents an angle in radians
     * @return The value converted to this unit
     */
    public double fromKernel(double value) {
        return fromRadians(value);
    }

    public IlvUnit copy() {
        return new IlvAngularUnit(this);
    }

    /**
     * Only the radian factors are compared, and exactly; names and abbreviations are ignored.
     */
    public boolean equivalent(IlvUnit other) {
	if (other instanceof IlvAngularUnit) {
	    return ((IlvAngularUnit)other).getRadiansPerUnit() ==
		   getRadiansPerUnit();
	} else {
	    return false;
	}
    }

    /**
     * Converts an angle expressed in this unit to a string that represents
     * the corresponding DMS (Degree/Minute/Second) value.
     * <p>
     * The method returns values in the format: ddº mm' ss"N,
     * where dd is the number of degree, mm is the number of minutes
     * (defined on a two digits), and ss is the number of seconds
     * (defined on a two digits as well).
     * @param value The angle expressed in this unit
     * @param showHemisphere Flag to indicate how to specify the hemisphere.
     * <code>true</code> means that the hemisphere is specified by an N or S
     * letter. <code>false</code> means that the hemisphere is specified by an
     * E or W letter
     * @return A string that represents the value of the angle in degrees,
     * minutes, and seconds
     */
    public String toDMS(double value, boolean showHemisphere) {
        StringBuffer sb = new StringBuffer();
        // Goes through radians to decimal degrees, whatever this unit is.
        double gx = DEGREE.fromKernel(toKernel(value));
        double tx = Math.abs(gx);
        // Works on the absolute value; the sign shows only in the hemisphere letter. Example:
        // 12.5125 gives 12 degrees, 0.5125*60 = 30.75 so 30 minutes, 0.75*60 = 45 seconds.
        int deg = (int)Math.floor( tx );
        tx -= Math.floor( tx );
        tx *= 60;
        int min = (int)Math.floor(tx);
        tx -= Math.floor(tx);
        tx *= 60;
        // Seconds are rounded, so 59.6 becomes 60 and must carry into minutes, and 60 minutes into
        // degrees.
        int sec = (int)Math.round(tx);
        if (sec == 60) {
            sec = 0;
            min++;
            if (min == 60) {
                min = 0;
                deg++;
            }
        }

        sb.append(integerFormat.format(deg) + degreeAbbreviation);
        // Minutes and seconds are left out when both are zero; seconds are left out when zero;
        // minutes print as "00" if only seconds are non-zero.
        if (min != 0 || sec != 0) {
            sb.append(twoDigitFormat.format(min) + minuteAbbreviation);
            if (sec != 0) {
                sb.append(twoDigitFormat.format(sec) + secondAbbreviation);
            }
        }
        if (showHemisphere) {
            // Zero counts as north or east.
            if (gx >= 0) {
                sb.append(northAbbreviation);
            } else {
                sb.append(southAbbreviation);
            }
        } else {
            if (gx >= 0) {
                sb.append(eastAbbreviation);
            } else {
                sb.append(westAbbreviation);
            }
        }
        return sb.toString();
    }

    private class DMSToRadData {

        public double number;

        public int endPoint;
    }
    
    private static DecimalFormat integerFormat ;
    private static DecimalFormat twoDigitFormat;
    	
    /**
     * Converts a DMS (Degree/Minute/Second) value into en angle expressed
     * in this unit.
     * @param value a string that represents the value of an angle in degrees,
     * minutes, and seconds
     * @return the angle expressed in this unit
     */
    public double fromDMS(String value) {

	// Null gives 0 instead of an exception.
	if (value == null) {
	    return 0d;
	}

        // Radians per radian, degree, minute and second.
        double    locCoeff[] = new double[] {
            1,
	    0.017453292519943295,
	    0.0002908882086657216,
	    4.84813681109536e-06
	    };
	double ret = 0;
	int locUnitIndex = 0;
	double locCoord = 0;
	int locCount = 0;
	boolean locPositive = true;
	char sAngle[] = new char[value.length()];
	value.getChars(0, value.length(), sAngle, 0);
	while (locCount < sAngle.length &&
	       Character.isWhitespace(sAngle[locCount])) {
	    locCount++;
	}
        if (locCount < sAngle.length) {
	    if (sAngle[locCount] == '+') {
		locPositive = true;
		locCount++;
	    } else if (sAngle[locCount] == '-') {
		locPositive = false;
		locCount++;
	    }
	}
	// After optional whitespace and sign, the next character must be a digit or a unit letter; an
	// empty or blank string passes and gives 0.
	if (locCount < sAngle.length &&
	    !Character.isDigit(sAngle[locCount]) &&
	    getDmsUnitIndex(sAngle, locCount) == -1) {
	    throw new IllegalArgumentException("Wrong DMS string");
	}
	while (locCount < sAngle.length &&
	       (Character.isDigit(sAngle[locCount]) ||
		getDmsUnitIndex(sAngle,locCount)!= -1)) {
	    DMSToRadData locData = new DMSToRadData();
	    // A unit character with no number before it counts as zero of that unit.
	    if (getDmsUnitIndex(sAngle,locCount)!= -1) {
		locData.number = 0;
		locData.endPoint = locCount;
	    } else {
		parseDmsNumber(locCount, sAngle, locData);
	    }
	    int locNewUnitIndex = getDmsUnitIndex(sAngle, locData.endPoint);
	    // A number without a unit takes the next unit down, so "45" is degrees and in "10d30" the
	    // 30 is minutes.
	    if (locNewUnitIndex == -1) {
		locNewUnitIndex = locUnitIndex + 1;
	    } else {
		locData.endPoint++;
	    }
	    // Each unit must be smaller than the one before, so "10'5d" is rejected, and anything
	    // beyond seconds is rejected; radians are accepted only while no degree, minute or second
	    // has been read.
	    if ((locNewUnitIndex == 0 && locUnitIndex != 0) ||
		(locNewUnitIndex <= locUnitIndex && locUnitIndex != 0) ||
		(locNewUnitIndex > 3)) {
		throw new IllegalArgumentException("number format error");
	    }
	    locUnitIndex = locNewUnitIndex;
	    locCount = locData.endPoint;
	    // Accumulates radians; "10d30'" gives 10*0.01745... + 30*0.000290..., i.e. 10.5 degrees.
	    locCoord += (locCoeff[locUnitIndex]*locData.number);
	}
	if (locCount < sAngle.length) {
	    // A trailing N or E makes the result positive and S or W negative, overriding a leading
	    // sign; any other character keeps it.
	    locPositive = getHemisphereSign(sAngle[locCount], locPositive);
	}
	if (!locPositive) {
	    locCoord = -locCoord;
	}
	// The total is in radians and is converted to this unit.
	ret = fromKernel(locCoord);

	return ret;
    }
	
    private static void parseDmsNumber(int startPoint,
				      char[] sAngle,
				      DMSToRadData data) {
	// Digits and dots are taken, so "1.2.3" passes here and fails in the Double conversion with
	// NumberFormatException.
	int    locCount = startPoint;
	while (locCount < sAngle.length &&
	       (Character.isDigit(sAngle[locCount]) ||
		sAngle[locCount] == '.')) {
	    locCount++;
	}
	// At least one digit or dot is required.
	if (locCount <= startPoint) {
	    throw new IllegalArgumentException("number format error");
	}
        data.number =
	    new Double(new String(sAngle, startPoint, locCount - startPoint)).
		doubleValue();
	data.endPoint = locCount;
    }

    /**
     * Returns the index into the coefficient table of fromDMS: 0 radian, 1 degree, 2 minute, 3
     * second; -1 past the end or for any other character.
     */
    private static int getDmsUnitIndex(char[] sAngle, int from) {
	if (from < sAngle.length) {
	    switch (sAngle[from]) {
	      case 'd':
	      case 'D':
		return 1;
	      case '\'':
		return 2;
	      case '"':
		return 3;
	      case 'r':
	      case 'R':
		return 0;
	    }
	}
	return -1;
    }

    /**
     * Only N, E, S and W in either case change the sign.
     */
    private static boolean getHemisphereSign(char c, boolean oldSign) {
	if (c == 'N' || c == 'n' || c == 'E' || c == 'e') {
	    return true;
	} else if (c == 'S' || c == 's' || c == 'W' || c == 'w') {
	    return false;
	} else {
	    return oldSign;
	}
    }
}
