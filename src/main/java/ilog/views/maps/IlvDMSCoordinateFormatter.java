package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.projection.IlvBadProjectionParameter;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.IlvResourceUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
 * A coordinate formatter formatting in DMS (Degrees Minutes Seconds) format.
 */
public class IlvDMSCoordinateFormatter extends IlvAbstractCoordinateFormatter {

    // accessed by getLatitudeSeconds()/getLongitudeSeconds()
    private double latitudeSeconds;
    /**
     * Seconds are kept as double, but setLonLat rounds them through float first; see the carry
     * there.
     */
    private double longitudeSeconds;

    // accessed by isNorth()/isEast()
    private String latitudeHemisphere = northAbbreviation;
    /**
     * These only ever hold one of the static abbreviation references, never a copy. isEast and
     * isNorth rely on that by comparing with ==. The statics are set at class initialization,
     * before any instance exists.
     */
    private String longitudeHemisphere = eastAbbreviation;

    // accessed by getLongitudeString()
    private String longitudeString;

    // accessed by getLatitudeString()
    private String latitudeString;

    // Current point, in radians
    private double longitude;
    private double latitude;

    // Lazily created format for the seconds
    private DecimalFormat formatter;

    /**
     * Shared by all instances. Degrees and minutes are padded to two digits, so 7 gives "07".
     * parse also reads seconds with it.
     */
    private static final DecimalFormat twoDigitFormat =
        new DecimalFormat("00", getDecimalFormatSymbols());

    /**
     * Longitude degrees take three digits, so 7 gives "007".
     */
    private static final DecimalFormat threeDigitFormat =
        new DecimalFormat("000", getDecimalFormatSymbols());
        
    // Retrieve the abbreviations for seconds, minutes and hemispheres in 
    // the current locale.
    private static String secondAbbreviation =
                IlvResourceUtil.getString(
                        "IlvAngularUnit.SecondAbbreviation",
                        "units",
                        IlvAngularUnit.class,
                        IlvLocaleUtil.getCurrentLocale());
    private static String minuteAbbreviation = 
                    IlvResourceUtil.getString(
                            "IlvAngularUnit.MinuteAbbreviation",
                            "units",
                            IlvAngularUnit.class,
                            IlvLocaleUtil.getCurrentLocale());
    private static String northAbbreviation = 
                IlvResourceUtil.getString(
                        "IlvAngularUnit.NorthAbbreviation",
                        "units",
                        IlvAngularUnit.class,
                        IlvLocaleUtil.getCurrentLocale());
    private static String southAbbreviation = 
                IlvResourceUtil.getString(
                        "IlvAngularUnit.SouthAbbreviation",
                        "units",
                        IlvAngularUnit.class,
                        IlvLocaleUtil.getCurrentLocale());
    private static String eastAbbreviation =
                IlvResourceUtil.getString(
                        "IlvAngularUnit.EastAbbreviation",
                        "units",
                        IlvAngularUnit.class,
                        IlvLocaleUtil.getCurrentLocale());
    private static String westAbbreviation =
                IlvResourceUtil.getString(
                        "IlvAngularUnit.WestAbbreviation",
                        "units",
                        IlvAngularUnit.class,
                        IlvLocaleUtil.getCurrentLocale());

    // Accessed by getLongitudeDegrees()/getLongitudeMinutes()
    private int longitudeDegrees = 0;
    private int longitudeMinutes = 0;

    // Accessed by getLatitudeDegrees()/getLatitudeMinutes()
    private int latitudeDegrees = 0;
    private int latitudeMinutes = 0;

    /**
     * One shared instance, thrown by every getter when no point has been set.
     */
    private static IllegalStateException pointNotSetError =
        new IllegalStateException(
            "A point must be specified first using either setLonLat or setPointString methods");

    /**
     * Default constructor.
     */
    public IlvDMSCoordinateFormatter() {
        // Precision 2 is this formatter's default; setupFormatters reads it back through
        // getPrecision for the fraction digits of the seconds.
        setCoordinatePrecision(2);
    }

    /**
     * Creates a formatter, and initialize it, reading the parameters from
     * the stream.
     * @param in The stream containing the data.
     * @throws IlvReadFileException Thrown if the parameters cannot be
     * read from the stream.
     */
    public IlvDMSCoordinateFormatter(IlvInputStream in)
        throws IlvReadFileException {
        super(in);
        // Nothing to read
    }

    /**
      * Returns the latitude in radians.
      * @throws IllegalStateException If no point has been specified yet.
      */
    public double getLatitude() throws IllegalStateException {
        // latitudeString doubles as the has-a-point flag; only updateStrings sets it.
        if (latitudeString == null)
            throw pointNotSetError;
        return latitude;
    }

    /**
     * Convenience method returning an int representing the latitude degrees.
     * @throws IllegalStateException If no point has been specified yet.
     */
    public int getLatitudeDegrees() {

        if (latitudeString == null)
            throw pointNotSetError;
        return latitudeDegrees;
    }

    /**
      * Convenience method returning an int representing the latitude minutes.
      * @throws IllegalStateException If no point has been specified yet.
      * @see #getLatitude()
      */
    public int getLatitudeMinutes() {

        if (latitudeString == null)
            throw pointNotSetError;
        return latitudeMinutes;
    }

    /**
      * Convenience method returning the latitude seconds.
      * @throws IllegalStateException If no point has been specified yet.
      * @see #getLatitude()
      */
    public double getLatitudeSeconds() {

        if (latitudeString == null)
            throw pointNotSetError;
        return latitudeSeconds;
    }
    /**
     * Returns the string representing the latitude in the DMS format.
     * @throws IllegalStateException If no point has been specified yet.
     */
    public String getLatitudeString() {

        if (latitudeString == null)
            throw pointNotSetError;
        return latitudeString;
    }

    /**
      * Returns the longitude in radians.
      * @throws IllegalStateException If no point has been specified yet.
      * @see #getLatitudeString()
      */
    public double getLongitude() throws IllegalStateException {

        if (longitudeString == null)
            throw pointNotSetError;
        return longitude;
    }

    /**
     * Convenience method returning an int representing the longitude degrees.
     * @throws IllegalStateException If no point has been specified yet.
     * @see #getLatitudeDegrees()
     */
    public int getLongitudeDegrees() {

        if (longitudeString == null)
            throw pointNotSetError;
        return longitudeDegrees;
    }

    /**
      * Convenience method returning an int representing the longitude minutes.
      * @throws IllegalStateException If no point has been specified yet.
      * @see #getLatitudeMinutes()
      */
    public int getLongitudeMinutes() {

        if (longitudeString == null)
            throw pointNotSetError;
        return longitudeMinutes;
    }
    /**
      * Convenience method returning the longitude seconds.
      * @throws IllegalStateException If no point has been specified yet.
      * @see #getLatitudeSeconds()
      */
    public double getLongitudeSeconds() {

        if (longitudeString == null)
            throw pointNotSetError;
        return longitudeSeconds;
    }
    /**
     * Returns a string representing the longitude in the DMS format.
     * @throws IllegalStateException If no point has been specified yet.
     * @see #getLatitudeString()
     */
    public String getLongitudeString() {

        if (longitudeString == null)
            throw pointNotSetError;
        return longitudeString;
    }
    /**
     * Returns true if the longitude is east.
     * @throws IllegalStateException If no point has been specified yet.
     * @see #isNorth()
     */
    public boolean isEast() {

        if (longitudeString == null)
            throw pointNotSetError;

        // Identity comparison works because longitudeHemisphere is only ever assigned
        // eastAbbreviation or westAbbreviation.
        return longitudeHemisphere == eastAbbreviation;
    }

    /**
     * Returns true if the latitude is north.
     * @throws IllegalStateException If no point has been specified yet.
     * @see #isEast()
     */
    public boolean isNorth() {

        if (latitudeString == null)
            throw pointNotSetError;

        return latitudeHemisphere == northAbbreviation;
    }

    /**
     * Updates the current internal coordinate representation from the
     * specified string.
     * @param coordinateString A lon-lat coordinate string formatted
     * according to this coordinate format type.
     * @exception IllegalArgumentException If the internal format of the
     * string is invalid.
     */
    public void parse(String coordinateString) throws IllegalArgumentException {
        // Built once up front and rethrown for every failure, including a failure of the fallback
        // syntax.
        final IllegalArgumentException exception =
            new IllegalArgumentException(
                "String representation is not valid");
        if (coordinateString == null) {
            throw new IllegalArgumentException(
                "String representation is null");
        }
        StringTokenizer tk =
            new StringTokenizer(coordinateString, getInputSeparator());

        // Exactly two tokens, latitude first and then longitude. Any other count fails at once,
        // without trying the fallback below.
        if (tk.countTokens() != 2) {
            throw exception;
        }
        String latSt = tk.nextToken();
        String lngSt = tk.nextToken();
        try {
            int latPosOffset = 0, lngPosOffset = 0;
            int latDeg = 0, latMn = 0, lngDeg = 0, lngMn = 0;
            double latSec = 0, lngSec = 0;

            // Found offset to get first NS token.
            String ns = latSt;
            // Prefixes are checked in this order: a sign, then the localized abbreviation, then
            // the literal letter. A sign or letter skips one character; an abbreviation skips its
            // full length.
            if (latSt.startsWith("+")) {
                ns = northAbbreviation;
                latPosOffset = 1;
            } else if (latSt.startsWith(northAbbreviation)) {
                ns = northAbbreviation;
                latPosOffset = northAbbreviation.length();
            } else if (latSt.startsWith("-")) {
                ns = southAbbreviation;
                latPosOffset = 1;
            } else if (latSt.startsWith(southAbbreviation)) {
                ns = southAbbreviation;
                latPosOffset = southAbbreviation.length();
            } else if (latSt.startsWith("N")) {
                ns = northAbbreviation;
                latPosOffset = 1;
            } else if (latSt.startsWith("S")) {
                ns = southAbbreviation;
                latPosOffset = 1;
            }

            // With no recognized prefix, ns keeps the whole token and fails here. That
            // IllegalArgumentException is caught below, and the fallback syntax is tried instead.
            if (!ns.equals(northAbbreviation) && !ns.equals(southAbbreviation))
                throw exception;

            // Found offset to get first WE token.
            String we = lngSt;
            // Same rules for longitude: '+' or 'E' means east, '-' or 'W' means west.
            if (lngSt.startsWith("+")) {
                we = eastAbbreviation;
                lngPosOffset = 1;
            } else if (lngSt.startsWith(eastAbbreviation)) {
                we = eastAbbreviation;
                lngPosOffset = eastAbbreviation.length();
            } else if (lngSt.startsWith("-")) {
                we = westAbbreviation;
                lngPosOffset = 1;
            } else if (lngSt.startsWith(westAbbreviation)) {
                we = westAbbreviation;
                lngPosOffset = westAbbreviation.length();
            } else if (lngSt.startsWith("E")) {
                we = eastAbbreviation;
                lngPosOffset = 1;
            } else if (lngSt.startsWith("W")) {
                we = westAbbreviation;
                lngPosOffset = 1;
            }

            if (!(we.equals(eastAbbreviation) || we.equals(westAbbreviation)))
                throw exception;

            // Parse degmin
            StringTokenizer ftk =
                new StringTokenizer(
                        latSt.substring(latPosOffset),
                        "°" + secondAbbreviation + minuteAbbreviation);
            // Every character of the degree sign and of the two abbreviations acts as a delimiter.
            // One to three tokens are allowed: degrees, then optional minutes and seconds. For
            // "+45°30" this gives "45" and "30", and seconds default to 0.
            if (ftk.countTokens() > 3 || ftk.countTokens() < 1)
                throw exception;
            StringTokenizer stk =
                new StringTokenizer(
                    lngSt.substring(lngPosOffset),
                    "°" + secondAbbreviation + minuteAbbreviation);
            if (stk.countTokens() > 3 || stk.countTokens() < 1)
                throw exception;
            // Seconds go through the DecimalFormat and its locale symbols, so they may carry a
            // fraction such as 15.5. Degrees and minutes must be plain integers.
            NumberFormat format = twoDigitFormat;
            try {
                // Degrees are required on both sides; a failure here sends the input to the
                // fallback below.
                latDeg = Integer.parseInt(ftk.nextToken());
                lngDeg = Integer.parseInt(stk.nextToken());
            } catch (Exception e) {
                throw exception;
            }
            // A minute token that is missing or not an integer becomes 0 on its own side only.
            try {
                latMn = Integer.parseInt(ftk.nextToken());
            } catch (Exception e) {
                latMn = 0;
            }
            try {
                lngMn = Integer.parseInt(stk.nextToken());
            } catch (Exception e) {
                lngMn = 0;
            }
            // Likewise, a failure on a seconds token sets that side's seconds to 0.
            try {
                latSec = format.parse(ftk.nextToken()).doubleValue();
            } catch (Exception e) {
                latSec = 0;
            }
            try {
                lngSec = format.parse(stk.nextToken()).doubleValue();
            } catch (Exception e) {
                lngSec = 0;
            }
            // No range check happens here; out-of-range degrees show up as hash marks in the
            // strings.
            setLonLatDMS(
                lngDeg,
                lngMn,
                lngSec,
                we.equals(eastAbbreviation),
                latDeg,
                latMn,
                latSec,
                ns.equals(northAbbreviation));
        } catch (IllegalArgumentException iae) {
            // Fall back on the projection utility DMS syntax
            try {
                // The degree sign is swapped for 'D' in each token before
                // IlvProjectionUtil.DMSToRadian reads it. If either token is rejected, the shared
                // exception is thrown.
                char degDelim = (char) 176;
                double latRad = 0;
                double lngRad = 0;
                String tmp = latSt.replace(degDelim, 'D');
                latRad = IlvProjectionUtil.DMSToRadian(tmp);
                tmp = lngSt.replace(degDelim, 'D');
                lngRad = IlvProjectionUtil.DMSToRadian(tmp);
                setLonLat(lngRad, latRad);
            } catch (IlvBadProjectionParameter bppe) {
                throw exception;
            }
        }
    }
    /**
      *  Sets the current coordinates
      *  @param lon the longitude (in radians)
      *  @param lat the latitude (in radians)
      */
    public void setLonLat(double lon, double lat) {
        longitude = lon;
        latitude = lat;
        // The sign goes into the hemisphere and everything below works on absolute values; zero
        // counts as east and north.
        if (longitude < 0)
            longitudeHemisphere = westAbbreviation;
        else
            longitudeHemisphere = eastAbbreviation;
        if (latitude < 0)
            latitudeHemisphere = southAbbreviation;
        else
            latitudeHemisphere = northAbbreviation;
        // Example: 45.5125 degrees gives 45 degrees. Then 0.5125 * 60 = 30.75, so 30 minutes, and
        // 0.75 * 60 = 45.0 seconds.
        double lonDeg = Math.abs(Math.toDegrees(lon));
        double latDeg = Math.abs(Math.toDegrees(lat));

        longitudeDegrees = (int) lonDeg;
        latitudeDegrees = (int) latDeg;

        double lonMin = lonDeg * 60.0 - longitudeDegrees * 60;
        double latMin = latDeg * 60.0 - latitudeDegrees * 60;

        longitudeMinutes = (int) lonMin;
        latitudeMinutes = (int) latMin;

        double lonSec = lonMin * 60.0 - longitudeMinutes * 60;
        double latSec = latMin * 60.0 - latitudeMinutes * 60;

        // Narrowing to float absorbs tiny binary error: 59.9999999999 seconds becomes 60.0, and
        // the carry below turns it into one more minute.
        longitudeSeconds = (float) lonSec;
        latitudeSeconds = (float) latSec;
        // Seconds are shown with getPrecision() fraction digits: rounded here, 59.996 carries
        // below into one more minute instead of showing as 60.00.
        if (getPrecision() >= 0) {
            double scale = Math.pow(10, getPrecision());
            longitudeSeconds = Math.round(longitudeSeconds * scale) / scale;
            latitudeSeconds = Math.round(latitudeSeconds * scale) / scale;
        }

        // Avoid some rounding errors
        if (longitudeSeconds >= 60.0) {
            longitudeSeconds -= 60.0;
            ++longitudeMinutes;
        }

        // Carrying a second can push minutes to 60, so this check must follow the seconds check.
        if (longitudeMinutes >= 60) {
            longitudeMinutes -= 60;
            ++longitudeDegrees;
        }

        if (latitudeSeconds >= 60) {
            latitudeSeconds -= 60;
            ++latitudeMinutes;
        }

        if (latitudeMinutes >= 60) {
            latitudeMinutes -= 60;
            ++latitudeDegrees;
        }
        // we  have set a new point, the strings need updating
        updateStrings();
    }

    /**
      * Sets the current coordinates using their DMS representation
      *  @param lonDeg  the longitude degrees
      *  @param lonMin  the longitude minutes
      *  @param lonSec  the longitude seconds
      *  @param lonEast  true if the longitude is to the east
      *  @param latDeg  the latitude degrees
      *  @param latMin  the latitude minutes
      *  @param latSec the latitude seconds
      *  @param latNorth true if the latitude is to the north
      */
    public void setLonLatDMS(
        int lonDeg,
        int lonMin,
        double lonSec,
        boolean lonEast,
        int latDeg,
        int latMin,
        double latSec,
        boolean latNorth) {
        // Values are stored as given, with no range check or normalization. Minutes of 75, for
        // instance, add 1.25 degrees to the angle.
        latitudeDegrees = latDeg;
        latitudeMinutes = latMin;
        latitudeSeconds = latSec;
        longitudeDegrees = lonDeg;
        longitudeMinutes = lonMin;
        longitudeSeconds = lonSec;
        longitudeHemisphere = lonEast ? eastAbbreviation : westAbbreviation;
        latitudeHemisphere = latNorth ? northAbbreviation : southAbbreviation;
        // Example: 10, 30, 0.0 with latNorth false gives -10.5 degrees, about -0.1833 radians.
        latitude =
            Math.toRadians(
                latitudeDegrees
                    + latitudeMinutes / 60.0
                    + latitudeSeconds / 3600.0);

        longitude =
            Math.toRadians(
                longitudeDegrees
                    + longitudeMinutes / 60.0
                    + longitudeSeconds / 3600.0);
        // The sign comes only from the hemisphere flags, applied after conversion.
        if (!latNorth)
            latitude = -latitude;
        if (!lonEast)
            longitude = -longitude;

        // we  have set a new point, the strings need updating
        updateStrings();
    }
    /**
      * Returns a string representation of the current coordinate values.
      */
    @Override
    public String toString() {
        // Latitude comes first, the order parse expects. Unlike the getters, this does not throw
        // without a point; it yields "null" on both sides.
        return latitudeString
            + getOutputSeparator()
            + longitudeString;
    }

    /**
     * Rebuilds both cached strings from the stored fields. It must run after every change to them,
     * since the getters return the cache.
     */
    private void updateStrings() {
        String ldeg = twoDigitFormat.format(latitudeDegrees);
        String lodeg = threeDigitFormat.format(longitudeDegrees);

        // Degrees outside the range print as hash marks. The stored minutes and seconds are zeroed
        // as well, and the getters then return 0 for them.
        if (latitudeDegrees < -90 || latitudeDegrees > 90) {
            ldeg = "##";
            latitudeMinutes = 0;
            latitudeSeconds = 0;
        }

        if (longitudeDegrees < -180 || longitudeDegrees > 180) {
            lodeg = "###";
            longitudeMinutes = 0;
            longitudeSeconds = 0;
        }

        // Example with two fraction digits: 5 degrees 3 minutes 7.5 seconds north gives the north
        // abbreviation, "05", the degree sign, "03", the minute abbreviation, "07.50" and the
        // second abbreviation.
        latitudeString =
            latitudeHemisphere
                + ldeg
                + "°"
                + twoDigitFormat.format(latitudeMinutes)
                + minuteAbbreviation
                + getFormatter().format(latitudeSeconds)
                + secondAbbreviation;

        longitudeString =
            longitudeHemisphere
                + lodeg
                + "°"
                + twoDigitFormat.format(longitudeMinutes)
                + minuteAbbreviation
                + getFormatter().format(longitudeSeconds)
                + secondAbbreviation;

    }

    /**
      *  Updates the number of fraction digits used for the seconds
      *  according to the precision.
      */
    @Override
    protected void setupFormatters() {
        // Minimum and maximum are both set, so seconds always show exactly getPrecision() fraction
        // digits.
        getFormatter().setMaximumFractionDigits(getPrecision());
        getFormatter().setMinimumFractionDigits(getPrecision());
    }

    /**
     * Created on first use so setupFormatters can configure it. The "00" pattern keeps at least
     * two integer digits for the seconds.
     */
    private DecimalFormat getFormatter() {
        if (formatter == null) {
            formatter =
                new DecimalFormat("00", getDecimalFormatSymbols());
        }
        return formatter;
    }


    // Iherit the javadoc from IlvCoordinateFormatter
    public String getAngleString(double angle) throws UnsupportedOperationException {
        // This replaces the current point with (angle, 0). setLonLat takes absolute values, so the
        // sign is lost: 0.5 and -0.5 give the same string.
        setLonLat(angle, 0.0);
        return longitudeString.substring(1);    //remove the hemisphere prefix
    }
    
     /**
     * Compares this formatter with the specified object.
     *
     * @return <code>true</code> if this object is the same formatter
     *         as the <code>obj</code> argument.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Only what the superclass compares counts; the current point is not part of equality.
        if (obj instanceof IlvDMSCoordinateFormatter) {
            if (!super.equals(obj))
                return false;
            return true;
        }
        return false;
    }
}
