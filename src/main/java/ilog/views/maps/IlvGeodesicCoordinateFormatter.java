/*
 * Formats and parses geodetic points as a hemisphere letter followed by degrees, with the degree
 * sign in place of the decimal separator, such as "N45°50" for 45.5° north. setLonLat (radians)
 * and parse both end by filling the degree, fraction and hemisphere fields and then calling
 * updateStrings, which rebuilds latitudeString and longitudeString. Those two strings also serve
 * as the "point set" flag checked by the getters. toString joins them with the output separator,
 * parse splits on the input separator, and setupFormatters fixes the number of fraction digits on
 * two lazily created formats.
 */
package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;


public class IlvGeodesicCoordinateFormatter
    extends IlvAbstractCoordinateFormatter {
	
    /**
     * One static instance, shared by every formatter of this class, thrown by the getters until a
     * point has been set.
     */
    private static IllegalStateException pointNotSetException =
    	new IllegalStateException("A point must be specified first using either setLonLat or setPointString methods");
    private String latitudeString = null;
    private int longitudeDegrees = 0;
    private int latitudeDegrees = 0;
    private double longitude = 0d;
    private double latitude = 0d;
    /**
     * These hold the fractional part of the degree value in [0, 1), for example 0.25 for 33.25°;
     * they are added to the whole degrees, never divided by 60.
     */
    private double longitudeMinutes = 0d;
    private double latitudeMinutes = 0d;
    private String longitudeString = null;
    private char latitudeHemisphere = 'N';
    private char longitudeHemisphere = 'E';
    
    private DecimalFormat latitudeFormat;
    private DecimalFormat longitudeFormat;

    /**
     * Built once with two integer digits; swapping the decimal separator for the degree sign makes
     * 45.5 print as "45°50" at precision 2.
     */
    private DecimalFormat getLatitudeFormat() {
		if (latitudeFormat == null)
		{
			latitudeFormat = new DecimalFormat("00.00",getDecimalFormatSymbols());
            DecimalFormatSymbols symbols = latitudeFormat.getDecimalFormatSymbols();
            symbols.setDecimalSeparator('\u00B0');
            latitudeFormat.setDecimalFormatSymbols(symbols);
		}
		return latitudeFormat;
	}

    /**
     * Same as the latitude format but with three integer digits, so 7.5 prints as "007°50".
     */
    private DecimalFormat getLongitudeFormat() {
		if (longitudeFormat == null)
		{
			longitudeFormat = new DecimalFormat("000.00",getDecimalFormatSymbols());
            DecimalFormatSymbols symbols = longitudeFormat.getDecimalFormatSymbols();
            symbols.setDecimalSeparator('\u00B0');
            longitudeFormat.setDecimalFormatSymbols(symbols);
		}
		return longitudeFormat;
	}

    public IlvGeodesicCoordinateFormatter() {
        super();
        setCoordinatePrecision(2);
    }

    public IlvGeodesicCoordinateFormatter(IlvInputStream is)
        throws IlvReadFileException {
        super(is);
    }

    /**
     * Throws until setLonLat or parse has run; the value is radians, negative in the south.
     */
    public double getLatitude() throws IllegalStateException {
        if (latitudeString == null) {
            throw pointNotSetException;
        }
        else {
            return latitude;
        }
    }

    public String getLatitudeString()
    {
        if (latitudeString == null)
        {
            throw pointNotSetException;
        }
        else
        {
            return latitudeString;
        }
    }

    public double getLongitude() throws IllegalStateException {
        if (longitudeString == null) {
            throw pointNotSetException;
        }
        else {
            return longitude;
        }
    }

    public String getLongitudeString() {
        if (longitudeString == null) {
            throw pointNotSetException;
        }
        else {
            return longitudeString;
        }
    }

    /**
     * Requires a point; setLonLat picks 'E' for a longitude of exactly 0, and isNorth likewise
     * answers true for latitude 0.
     */
    public boolean isEast() {
        if (longitudeString == null) {
            throw pointNotSetException;
        }
        else if (longitudeHemisphere == 'E') {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isNorth() {
        if (latitudeString == null) {
            throw pointNotSetException;
        }
        else if (latitudeHemisphere == 'N') {
            return true;
        }
        else {
            return false;
        }
    }

    public void parse(String point) throws IllegalArgumentException {
        IllegalArgumentException badFormatException =
            new IllegalArgumentException("String representation is not valid");
        if (point == null) {
            throw new IllegalArgumentException("String representation is null");
        }
        // Exactly two tokens are needed, latitude first and longitude second; each character of
        // the input separator splits them.
        StringTokenizer st = new StringTokenizer(point, getInputSeparator());
        if (st.countTokens() != 2) {
            throw badFormatException;
        }
        String latitude = st.nextToken();
        String longitude = st.nextToken();
        int longitudeDegrees = 0;
        int latitudeDegrees = 0;
        double longitudeMinutes = 0;
        double latitudeMinutes = 0;
        // StringTokenizer never returns empty tokens, so charAt(0) always exists here.
        char latitudeHemisphere = latitude.charAt(0);
        if (latitudeHemisphere != 'N' && latitudeHemisphere != 'S') {
            throw badFormatException;
        }
        char longitudeHemisphere = longitude.charAt(0);
        if (longitudeHemisphere != 'E' && longitudeHemisphere != 'W') {
            throw badFormatException;
        }
        // The rest of each token must split on the degree sign into exactly two parts, so "N45°50"
        // gives "45" and "50", while "N45°" is rejected.
        st = new StringTokenizer(latitude.substring(1), "°");
        if (st.countTokens() != 2) {
            throw badFormatException;
        }
        StringTokenizer st1 = new StringTokenizer(longitude.substring(1), "°");
        if (st1.countTokens() != 2) {
            throw badFormatException;
        }
        // US symbols make '.' the decimal point, matching the "0." prefix added below regardless
        // of the current locale.
        NumberFormat msf = NumberFormat.getNumberInstance(Locale.US);
        boolean east;
        boolean north;
        try {
            String latitudeDegreesString = st.nextToken();
            latitudeDegrees = Integer.parseInt(latitudeDegreesString);
            String latitudeMinutesString = st.nextToken();
            // Digits after the degree sign are read as a decimal fraction of a degree: "50"
            // becomes 0.50 and "5" becomes 0.5.
            Number npartOfLatitudeString = msf.parse("0." + latitudeMinutesString);
            latitudeMinutes = npartOfLatitudeString.doubleValue();
            String longitudeDegreesString = st1.nextToken();
            longitudeDegrees = Integer.parseInt(longitudeDegreesString);
            String MinutesPartString = st1.nextToken();
            Number npartOfLongitudeString = msf.parse("0." + MinutesPartString);
            longitudeMinutes = npartOfLongitudeString.doubleValue();
            east = longitudeHemisphere == 'E';
            north = latitudeHemisphere == 'N';
        }
        catch (Exception ise) {
            throw badFormatException;
        }
        // Runs only after both coordinates have parsed, so a failed parse leaves the previous
        // point unchanged.
        setDegreesMinutes(longitudeDegrees, longitudeMinutes, east, 
                          latitudeDegrees, latitudeMinutes, north);
    }

    /**
     * Inputs are radians; the sign picks the hemisphere and the absolute degree value splits into
     * whole degrees and a fraction. Latitude -toRadians(33.25) gives 'S', 33 and 0.25, formatted
     * as "S33°25".
     */
    public void setLonLat(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        if (longitude < 0) {
            this.longitudeHemisphere = 'W';
        }
        else {
            this.longitudeHemisphere = 'E';
        }
        if (latitude < 0) {
            this.latitudeHemisphere = 'S';
        }
        else {
            this.latitudeHemisphere = 'N';
        }
        double asbDegreesLongitude = Math.abs(Math.toDegrees(longitude));
        double absDegreesLatitude = Math.abs(Math.toDegrees(latitude));
        longitudeDegrees = (int)asbDegreesLongitude;
        latitudeDegrees = (int)absDegreesLatitude;
        longitudeMinutes = asbDegreesLongitude - (double)longitudeDegrees;
        latitudeMinutes = absDegreesLatitude - (double)latitudeDegrees;
        updateStrings();
    }

    /**
     * Before any point is set this returns "null" on both sides of the separator instead of
     * throwing.
     */
    public String toString() {
        return latitudeString + getOutputSeparator() + longitudeString;
    }

    /**
     * Rebuilds signed radians from unsigned parts: latitude 45 and 0.5 with north false gives
     * -toRadians(45.5).
     */
    private void setDegreesMinutes(int longitudeDegrees, double longitudeMinutes, 
                                   boolean east, int latitudeDegrees, 
                                   double latitudeMinutes, boolean north)
    {
        this.latitudeDegrees = latitudeDegrees;
        this.latitudeMinutes = latitudeMinutes;
        this.longitudeDegrees = longitudeDegrees;
        this.longitudeMinutes = longitudeMinutes;
        if (east) {
            this.longitudeHemisphere = 'E';
        }
        else {
            this.longitudeHemisphere = 'W';
        }
        if (north) {
            this.latitudeHemisphere = 'N';
        }
        else {
            this.latitudeHemisphere = 'S';
        }
        double dlatitude = (double)this.latitudeDegrees +this. latitudeMinutes;
        latitude = Math.toRadians(dlatitude);
        double dlongitude = (double)this.longitudeDegrees + this.longitudeMinutes;
        longitude = Math.toRadians(dlongitude);
        if (latitudeHemisphere == 'S') {
            latitude =  - latitude;
        }
        if (longitudeHemisphere == 'W') {
            longitude =  - longitude;
        }
        updateStrings();
    }

    private void updateStrings() {
    	String latitudeInformation = getLatitudeFormat().format(latitudeDegrees + latitudeMinutes);
        String longitudeInformation = getLongitudeFormat().format(longitudeDegrees + longitudeMinutes);
        // Out-of-range whole degrees print as a placeholder, so 200 longitude degrees give
        // "###°##". setLonLat stores absolute values, so the negative checks can only be reached
        // with negative degrees from parse, such as "N-5°00".
        if (latitudeDegrees < -90) {
            latitudeInformation = "##°##";
        }
        else if (latitudeDegrees > 90) {
            latitudeInformation = "##°##";
        }
        if (longitudeDegrees < -180) {
            longitudeInformation = "###°##";
        }
        else if (longitudeDegrees > 180) {
            longitudeInformation = "###°##";
        }
        // The hemisphere letter goes first, giving for example "N45°50" and "E007°50".
        this.latitudeString = "" + latitudeHemisphere +latitudeInformation;
        this.longitudeString = "" + longitudeHemisphere +longitudeInformation;
    }

    /**
     * Equal minimum and maximum fix the fraction width, so at precision 2 the value 45.5 prints as
     * "45°50" rather than "45°5".
     */
    protected void setupFormatters() {
        getLatitudeFormat().setMaximumFractionDigits(getPrecision());
        getLongitudeFormat().setMaximumFractionDigits(getPrecision());
        getLatitudeFormat().setMinimumFractionDigits(getPrecision());
        getLongitudeFormat().setMinimumFractionDigits(getPrecision());
    }

    /**
     * Reuses the longitude path, so it overwrites the stored point with this angle and latitude 0,
     * then drops the hemisphere letter; toRadians(-7.5) returns "007°50" with the sign lost.
     */
    public String getAngleString(double angle) throws UnsupportedOperationException{
        setLonLat(angle, 0d);
        return longitudeString.substring(1);
    }

    /**
     * Adds no fields of its own: two formatters of this type are equal exactly when the superclass
     * comparison says so.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof IlvGeodesicCoordinateFormatter) {
            if (!super.equals(o)) {
                return false;
            }
            return true;
        }
        return false;
    }
}
