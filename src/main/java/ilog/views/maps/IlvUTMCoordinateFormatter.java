package ilog.views.maps;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.grids.IlvMGRSGridZone;
import ilog.views.maps.projection.IlvEllipsoid;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * A coordinate formatter which manages Universal Transverse Mercator (UTM)
 * coordinates.
 * <p>
 * An instance of this class can be used to parse or create UTM (or MGRS)
 * identifications. It creates UTM or MGRS representations for a geodetic
 * coordinate, and UTM or MGRS representations can be converted back to the
 * corresponding geodetic coordinate.
 * <p>
 * The ellipsoid used is always WGS84.
 *
 * <BR><B>Example</B>
 *
 * <pre>
 * IlvUTMCoordinateFormatter f = new IlvUTMCoordinateFormatter();
 * // Put lon and lat in radians.
 * f.setLonLat(0.0421557, 0.6743743);
 * // Put the formatter in the MGRS format.
 * f.setMGRSOutput(true);
 * System.out.println(f);
 * </pre>
 */
public class IlvUTMCoordinateFormatter extends IlvAbstractCoordinateFormatter {

    /**
     * Stream key for the MGRS flag. A stream without it reads back as MGRS output; a new instance
     * starts with UTM output.
     */
    private static final String MGRS_OUTPUT_KEY = "mgrsOutput";
    private String formatted = null;
    private double longitude = 0.;
    private double latitude = 0.;
    private double northing = 0.;
    private double easting = 0.;
    private char zoneLetter = 'a';
    private int zoneNumber = 0;

    /**
     * Created on first use by getMetersFormat. The pattern pads the integer part to five digits,
     * so 251 prints as "00251". setupFormatters replaces the "##" fraction limits with the
     * precision.
     */
    private DecimalFormat metersFormat;

    private DecimalFormat getMetersFormat() {
        if (metersFormat == null) {
            metersFormat =
                new DecimalFormat("00000.##",
                                  IlvAbstractCoordinateFormatter.getDecimalFormatSymbols());
        }
        return metersFormat;
    }

    private DecimalFormat integerFormat =
        new DecimalFormat("0", IlvAbstractCoordinateFormatter.getDecimalFormatSymbols());

    private boolean mgrsOutput = false;

    public IlvUTMCoordinateFormatter() {
        // Calls the superclass directly because this class's setEllipsoid ignores its argument.
        // This is the only way WGS84 gets set.
        super.setEllipsoid(IlvEllipsoid.WGS84);
        setCoordinatePrecision(0);
    }

    /**
     * Ignores every call, so callers cannot move the formatter off WGS84.
     */
    @Override
    public void setEllipsoid(IlvEllipsoid ellipsoid) {}

    public IlvUTMCoordinateFormatter(IlvInputStream is)
        throws IlvReadFileException {
        super(is);
        try {
            mgrsOutput = is.readBoolean(MGRS_OUTPUT_KEY);
        } catch (IlvFieldNotFoundException e) {
            // A missing key turns MGRS output on. A fresh instance defaults to UTM output.
            setMGRSOutput(true);
        }
        // The superclass constructor ran first, so WGS84 is set again here, bypassing the no-op
        // override.
        super.setEllipsoid(IlvEllipsoid.WGS84);
    }

    @Override
    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
        os.write(MGRS_OUTPUT_KEY, isMGRSOutput());
    }

    /**
     * Returns the Easting of the UTM point.
     * @see #getNorthing
     */
    public double getEasting() throws IllegalStateException {
        return easting;
    }

    /**
     * Returns the latitude of the coordinate.
     */
    public double getLatitude() throws IllegalStateException {
        return latitude;
    }

    /**
     * Returns the longitude of the coordinate.
     */
    public double getLongitude() throws IllegalStateException {
        return longitude;
    }

    /**
     * Returns the Northing of the UTM point.
     * @see #getEasting
     */
    public double getNorthing() throws IllegalStateException {
        return northing;
    }

    /**
     * Returns the zone letter.
     */
    public char getZoneLetter() throws IllegalStateException {
        return zoneLetter;
    }

    /**
     * Returns the zone number.
     */
    public int getZoneNumber() throws IllegalStateException {
        return zoneNumber;
    }

    /**
     * Parses the specified string and fills the UTM fields.
     * <p>
     * The UTM representation of a position on the earth is represented
     * by a Zone Number and a letter, followed by the easting and northing,
     * expressed in meters.
     * <p>
     * This string should be a set of 5 tokens separated by the separator
     * returned by the {@link #getInputSeparator() getInputSeparator} method.
     *
     * @exception IllegalArgumentException when the string format is invalid.
     */
    public void parse(String str) throws IllegalArgumentException {
        // Built once and thrown for every format error, including number errors caught at the end.
        IllegalArgumentException exception =
            new IllegalArgumentException("String representation is " +
                                         "not valid");
        if (str == null) {
            throw new IllegalArgumentException("String representation " +
                                               "is null");
        }
        StringTokenizer tok =
            new StringTokenizer(str, getInputSeparator());
        // Needs exactly five tokens. With a space separator, "UTM 31 S 448251 4277000" qualifies.
        if (tok.countTokens() != 5) {
            throw exception;
        }
        try {
            String token = tok.nextToken();

            // First token : UTM or MGRS
            if (!token.equals("UTM") && !token.equals("MGRS")) {
                throw exception;
            }

            // Second token is the zone number
            int zone;
            token = tok.nextToken();
            try {
                // DecimalFormat parses a leading number and stops at the first character it cannot
                // use, so "31x" yields 31. Integer.parseInt is tried only if that parse fails. Its
                // NumberFormatException becomes the generic exception below. The zone is not
                // range-checked here.
                zone = integerFormat.parse(token).intValue();
            } catch (Exception e) {
                zone = Integer.parseInt(token);
            }

            // Third token is the zone letter
            char letter = 'A';
            token = tok.nextToken();
            // Only a one-character token replaces the default 'A'. Any longer token keeps 'A',
            // which sorts before 'N' and is treated as southern hemisphere.
            if (token.length() == 1) {
                letter = token.charAt(0);
                if (!Character.isLetter(letter)) {
                    throw exception;
                }
            }

            double northing = 0, easting = 0;

            // Fourth token should be easting
            token = tok.nextToken();
            easting = Double.parseDouble(token);

            // Fifth token should be northing
            token = tok.nextToken();
            northing = Double.parseDouble(token);
            // Also recomputes longitude and latitude and clears the cached string.
            setUTMPoint(easting, northing, zone, letter);
        } catch (NumberFormatException numberException) {
            throw exception;
        }
    }

    /**
     * Fills this coordinate formatter with the geodetic coordinates.
     * @param lon The longitude of this coordinate (in radians).
     * @param lat The latitude of this coordinate (in radians).
     */
    public void setLonLat(double lon, double lat) {
        this.longitude = lon;
        this.latitude = lat;
        convertLonLatToUTM();
        // The cached string is rebuilt on the next toString.
        formatted = null;
    }

    /**
     * Fills this coordinate formatters with the UTM values.
     * @param easting The easting of this coordinate (in meters).
     * @param northing The northing of this coordinate (in meters).
     * @param zoneNumber The UTM zone number for this location. The
     *  number is between 1-60.
     * @param zoneLetter The UTM zone letter for this location. The
     *  letter is between C-X (omitting O and I).
     */
    public void setUTMPoint(double easting,
                            double northing,
                            int zoneNumber,
                            char zoneLetter) {
        this.northing = northing;
        this.easting = easting;
        this.zoneNumber = zoneNumber;
        this.zoneLetter = zoneLetter;
        // Leaves longitude and latitude unchanged when the zone is outside 0–60.
        convertUTMToLonLat();
        formatted = null;
    }

    /**
     * Returns whether the formatter returns the UTM string or the
     * UTM's corresponding MGRS string.
     */
    public final boolean isMGRSOutput() {
        return mgrsOutput;
    }

    /**
     * Sets whether the formatter returns the UTM string or the
     * UTM's corresponding MGRS string.
     */
    public final void setMGRSOutput(boolean mgrsOutput) {
        // The cache is cleared only when the flag actually changes.
        if (this.mgrsOutput != mgrsOutput) {
            this.mgrsOutput = mgrsOutput;
            formatted = null;
        }
    }

    /**
     * Returns the UTM or MGRS string.
     */
    @Override
    public String toString() {
        // The cache is cleared only by setLonLat, setUTMPoint and setMGRSOutput.
        if (formatted == null) {
            final String outputSeparator = getOutputSeparator();
            DecimalFormat df = getMetersFormat();
            if (isMGRSOutput()) {
                String id;
                // Truncates to the 100 km square, then passes the square's upper edge. Easting
                // 448251 gives 4, then 5, then 500000.
                id = IlvMGRSGridZone.getIdentification(zoneNumber,
                                                       zoneLetter,
                                                       (((int)(easting) /
                                                         100000)+1) * 100000,
                                                       (((int)(northing) /
                                                         100000)+1) * 100000);
                // Each coordinate keeps only its offset inside the 100 km square: 448251 % 100000
                // = 48251.
                formatted = "MGRS" +
                    outputSeparator +
                    integerFormat.format(zoneNumber) +
                    outputSeparator +
                    zoneLetter +
                    outputSeparator +
                    id +
                    outputSeparator +
                    df.format(easting%100000) +
                    outputSeparator +
                    df.format(northing%100000);
            } else {
                formatted = "UTM" +
                    outputSeparator +
                    integerFormat.format(zoneNumber) +
                    outputSeparator +
                    zoneLetter +
                    outputSeparator +
                    df.format(easting) +
                    outputSeparator +
                    df.format(northing);
            }
        }
        return formatted;
    }

    // Convert (Latitude, Longitude) to TM
    // The TM zone has to be computed from the position.
    private void convertLonLatToUTM() {
        double a = getEllipsoid().getA();
        double es = getEllipsoid().getES();
        double k0 = 0.9996;

        // Wraps longitudes east of 180°. For example, 190° becomes 370, then 10, then -170.
        double longDegree =
            Math.toDegrees(longitude) + 180 -
            (int) ((Math.toDegrees(longitude) + 180) / 360) * 360 -
            180;

        double lat = latitude;
        double lon = Math.toRadians(longDegree);
        // Zones are 6° wide and start at -180°. 2.415° gives (182.415 / 6) = 30, plus 1, so zone
        // 31.
        int z = (int)((longDegree + 180) / 6) + 1;

        // Special zones for Norway
        if (Math.toDegrees(latitude) >= 56.0 &&
            Math.toDegrees(latitude) < 64.0 &&
            longDegree >= 3.0 && longDegree < 12.0) {
            // Zone 32 is widened to cover 3°–12° east between 56° and 64° north.
            z = 32;
        }

        //Special zones for Svalbard
        if (Math.toDegrees(latitude) >= 72.0 &&
            Math.toDegrees(latitude) < 84.0) {
            // Zones 32, 34 and 36 are not used in this latitude band. The neighbouring odd zones
            // absorb them.
            if (longDegree >= 0.0 && longDegree < 9.0) {
                z = 31;
            } else if (longDegree >= 9.0 &&
                       longDegree < 21.0) {
                z = 33;
            } else if (longDegree >= 21.0 &&
                       longDegree < 33.0) {
                z = 35;
            } else if (longDegree >= 33.0 &&
                       longDegree < 42.0) {
                z = 37;
            }
        }

        // Central meridian of the zone in degrees. Zone 31 gives 30 * 6 - 180 + 3 = 3°.
        double longOrigin = (z - 1) * 6 - 180 + 3;
        double longOriginRad = Math.toRadians(longOrigin);
        // Second eccentricity squared, derived from the first (es).
        double eps_p2 = es / (1.0 - es);
        double n =
            a / Math.sqrt(1.0 - es * Math.sin(lat) * Math.sin(lat));
        double t = Math.tan(lat) * Math.tan(lat);
        double c = eps_p2 * Math.cos(lat) * Math.cos(lat);
        double A = Math.cos(lat) * (lon - longOriginRad);
        // Meridian arc length from the equator to lat, as a series in es.
        double M =
            a *
            ((1.0
              - es / 4.0
              - 3.0 * es * es / 64.0
              - 5.0 * es * es * es / 256.0) * lat
             - (3.0 * es / 8.0
                + 3.0 * es * es / 32.0
                + 45.0 * es * es * es / 1024.0) * Math.sin(2.0 * lat)
             + (15.0 * es * es / 256.0
                + 45.0 * es * es * es / 1024.0) * Math.sin(4 * lat)
             - (35.0 * es * es * es / 3072.0) * Math.sin(6 * lat));

        // k0 = 0.9996 is the scale on the central meridian. The 500000 m false easting keeps
        // eastings positive across the zone.
        double UTMEasting  =
            (k0 * n * (A
                       + (1.0 - t + c) * A * A * A /6.0
                       + (5.0 - 18.0 * t + t * t + 72.0 * c - 58.0 * eps_p2)
                       * A * A * A * A * A / 120.0)
             + 500000.0);
        double UTMNorthing =
            (k0 * (M
                   + n * Math.tan(lat)
                   * (A * A / 2.0
                      + (5.0 - t + 9.0 * c + 4.0 * c * c) * A * A * A * A / 24
                      + (61.0 - 58.0 * t + t * t + 600.0 * c - 330.0 * eps_p2)
                      * A * A * A * A * A * A / 720)));
        // The southern hemisphere adds a 10,000,000 m false northing so northings stay positive.
        // convertUTMToLonLat removes it for letters before 'N'.
        if (Math.toDegrees(latitude) < 0) {
            UTMNorthing += 10000000.0;
        }

        this.northing = UTMNorthing;
        this.easting = UTMEasting;
        this.zoneNumber = z;
        // The letter comes from latitude alone, even when a Norway or Svalbard rule changed the
        // zone.
        this.zoneLetter = getLatitudeBandLetter(Math.toDegrees(latitude));
    }

    private char getLatitudeBandLetter(double degree) {
        final char letter;
        // Bands are 8° tall with an inclusive lower edge, except X, which spans 72°–84° inclusive.
        // Latitudes outside -80°–84° get 'Z'.
        if (84 >= degree && degree >= 72) {
            letter = 'X';
        } else if (72 > degree && degree >= 64) {
            letter = 'W';
        } else if (64 > degree && degree >= 56) {
            letter = 'V';
        } else if (56 > degree && degree >= 48) {
            letter = 'U';
        } else if (48 > degree && degree >= 40) {
            letter = 'T';
        } else if (40 > degree && degree >= 32) {
            letter = 'S';
        } else if (32 > degree && degree >= 24) {
            letter = 'R';
        } else if (24 > degree && degree >= 16) {
            letter = 'Q';
        } else if (16 > degree && degree >= 8) {
            letter = 'P';
        } else if (8 > degree && degree >= 0) {
            letter = 'N';
        } else if (0 > degree && degree >= -8) {
            letter = 'M';
        } else if (-8 > degree && degree >= -16) {
            letter = 'L';
        } else if (-16 > degree && degree >= -24) {
            letter = 'K';
        } else if (-24 > degree && degree >= -32) {
            letter = 'J';
        } else if (-32 > degree && degree >= -40) {
            letter = 'H';
        } else if (-40 > degree && degree >= -48) {
            letter = 'G';
        } else if (-48 > degree && degree >= -56) {
            letter = 'F';
        } else if (-56 > degree && degree >= -64) {
            letter = 'E';
        } else if (-64 > degree && degree >= -72) {
            letter = 'D';
        } else if (-72 > degree && degree >= -80) {
            letter = 'C';
        } else {
            letter = 'Z';
        }
        return letter;
    }

    // Convert from (E, N, M) to (L, l).
    private void convertUTMToLonLat() {
        // Zones outside 0–60 abort without touching latitude and longitude.
        if (zoneNumber < 0 || zoneNumber > 60) {
            return;
        }

        double k0 = 0.9996;
        double A = getEllipsoid().getA();
        double es = getEllipsoid().getES();
        // e1 feeds the series that inverts the meridian arc to the footpoint latitude.
        double e1 = (1.0-Math.sqrt(1.0-es))/(1.0+Math.sqrt(1.0-es));

        double x = easting-500000.0; //remove 500 000 meter offset for longitude
        double y = northing;

        // Remove 10 000 000 meter offset used for southern hemisphere.
        if (zoneLetter < 'N') {
            y -= 10000000.0;
        }

        double longOrigin = (zoneNumber - 1) * 6 - 180 + 3;
        double eps_p2 = es / (1.0 - es);

        // Divides out the central scale and the leading term of the arc series, so mu approximates
        // the rectifying latitude.
        double M = y / k0;
        double mu =
            M / (A * (1.0
                      - es / 4.0
                      - 3.0 * es * es / 64.0
                      - 5.0 * es * es * es / 256.0));

        double phi1Rad =
            mu
            + (3.0 * e1 / 2.0 - 27.0 * e1 * e1 * e1 / 32.0)
            * Math.sin(2.0 * mu)
            + (21.0 * e1 * e1 / 16.0
               - 55.0 * e1 * e1 * e1 * e1 / 32.0) * Math.sin(4.0 * mu)
            + (151.0 * e1 * e1 * e1 / 96.0) * Math.sin(6.0 * mu);
        double phi1 = phi1Rad;

        double N1 = A / Math.sqrt(1.0-es*Math.sin(phi1)*Math.sin(phi1));
        double T1 = Math.tan(phi1) * Math.tan(phi1);
        double C1 = eps_p2 * Math.cos(phi1) * Math.cos(phi1);
        double R1 =
            A * (1.0-es) / Math.pow(1.0 - es * Math.sin(phi1)*Math.sin(phi1),
                                    1.5);
        double D = x / (N1 * k0);

        double latRad =
            phi1Rad
            - (N1 * Math.tan(phi1) / R1)
            * ((D * D / 2.0)
               - (5.0 + 3.0 * T1 + 10.0 * C1 - 4.0 * C1 * C1 - 9.0 * eps_p2)
               * D * D * D * D / 24.0
               + (61.0 + 90.0 * T1 + 298.0 * C1 + 45.0 * T1 * T1
                  - 252.0 * eps_p2 - 3.0 * C1 * C1)
               * D * D * D * D * D * D / 720.0);
        double lat = latRad;

        double lonRad =
            (D
             - (1.0 + 2.0 * T1 + C1)
             * D * D * D / 6.0
             + (5.0 - 2.0 * C1 + 28.0 * T1 - 3.0 * C1 * C1 + 8.0 * eps_p2
                + 24.0 * T1 * T1) * D * D * D * D * D / 120.0)
            / Math.cos(phi1Rad);
        // longOrigin is in degrees and lonRad is an offset in radians, so the sum is made in
        // degrees. Latitude is already in radians.
        double lon = longOrigin + Math.toDegrees(lonRad);

        this.latitude = lat;
        this.longitude = Math.toRadians(lon);
    }

    @Override
    protected void setupFormatters() {
        // Setting both limits gives a fixed digit count. Precision 2 prints 48251.5 as "48251.50".
        getMetersFormat().setMaximumFractionDigits(getPrecision());
        getMetersFormat().setMinimumFractionDigits(getPrecision());
    }

    /**
     * Returns whether this coordinate formatter equals another
     * coordinate formatter.
     * @param o The other object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof IlvUTMCoordinateFormatter) {
            if (!super.equals(o)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Unsupported method in this class.
     */
    public String getAngleString(double rad)
        throws UnsupportedOperationException {
        // Always throws. This formatter produces whole coordinate strings, not single angles.
        throw new UnsupportedOperationException(getClass() +
        " does not support getAngleString ");
    }
}
