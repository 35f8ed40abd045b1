package ilog.views.maps;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.text.internal.IlvDecimalFormatSymbolsFactory;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * The <code>IlvDisplayPreferences</code> class holds the display 
 * preferences for distances, altitudes and coordinates.
 */
public class IlvDisplayPreferences implements IlvPersistentObject {
    private static final String ALTITUDE_FORMAT_KEY = "altitudeFormat";
    private static final String ALTITUDE_UNIT_KEY = "altitudeUnit";
    private static final String COORDINATE_FORMATTER_KEY =
        "coordinateFormatter";
    private static final String GEODETIC_KEY = "geodetic";
    private static final String ALTITUDE_PATTERN = "###,###";
    private static final String DISTANCE_PATTERN = "###,###";
    private static final String DISTANCE_FORMAT_KEY = "distanceFormat";

    private static final String DISTANCE_UNIT_KEY = "distanceUnit";
    private static final String SPACE = " ";
    /**
     * Sample value whose formatted width sets the blank used for missing altitudes.
     */
    private static final int SAMPLE_NUMBER = 9000;
    private static final String EMPTY = "";
    private static final String NON_BREAKING_SPACE =
        String.valueOf((char) 160);
    private String altitudeBlank;
    private String altitudeFormat;
    private transient DecimalFormat altitudeFormatter;
    // The unit used for the altitudes.
    private IlvLinearUnit altitudeUnit;
    private transient IlvCoordinateFormatter coordinateFormatter;
    private String distanceFormat;
    private transient DecimalFormat distanceFormatter;
    // The unit used for the distances.
    private IlvLinearUnit distanceUnit;
    private boolean usingGeodeticComputation;

    /**
     * Field initializers run before constructor bodies, so localizePattern and quotePattern can
     * use these symbols in every constructor.
     */
    private DecimalFormatSymbols symbols =  IlvDecimalFormatSymbolsFactory.createDecimalFormatSymbolsInstance(IlvLocaleUtil.getCurrentULocale());

    private static final char CURRENCY_SIGN = '\u00A4';
    private static final char QUOTE = '\'';


    public IlvDisplayPreferences() {
        this(IlvLinearUnit.METER, IlvLinearUnit.METER);
    }

    /**
     *  A copy constructor
     *  @param src The object to copy.
     */
    public IlvDisplayPreferences(IlvDisplayPreferences src) {
        // The coordinate formatter is shared by reference with src, not copied. Formatting through
        // either object moves its current point.
        this(src.distanceUnit, src.altitudeUnit);
        setAltitudeFormat(src.altitudeFormat);
        setDistanceFormat(src.distanceFormat);
        setCoordinateFormatter(src.getCoordinateFormatter());
        setUsingGeodeticComputation(src.isUsingGeodeticComputation());
    }

    public IlvDisplayPreferences(IlvInputStream istream)
        throws IlvReadFileException {

        // Each field is optional in the stream, and missing units default to METER. Units are read
        // first because the format fallbacks below build on them.
        try {
            distanceUnit =
                (IlvLinearUnit) istream.readPersistentObject(DISTANCE_UNIT_KEY);
        } catch (IlvFieldNotFoundException e) {
            distanceUnit = IlvLinearUnit.METER;
        }
        try {
            altitudeUnit =
                (IlvLinearUnit) istream.readPersistentObject(ALTITUDE_UNIT_KEY);
        } catch (IlvFieldNotFoundException e) {
            altitudeUnit = IlvLinearUnit.METER;
        }
        try {
            // A missing format is rebuilt from the unit's localized abbreviation.
            setAltitudeFormat(istream.readString(ALTITUDE_FORMAT_KEY));
        } catch (IlvFieldNotFoundException e) {
            // Update the format with the localized abbreviation;
            setAltitudeUnit(altitudeUnit, true);
        }
        try {
            setDistanceFormat(istream.readString(DISTANCE_FORMAT_KEY));
        } catch (IlvFieldNotFoundException e) {
            // Update the format with the localized abbreviation;
            setDistanceUnit(distanceUnit, true);
        }
        try {
            coordinateFormatter =
                (IlvCoordinateFormatter) istream.readPersistentObject(
                    COORDINATE_FORMATTER_KEY);
        } catch (IlvFieldNotFoundException e) {
            coordinateFormatter = new IlvDMSCoordinateFormatter();
        }
        try {
            usingGeodeticComputation = istream.readBoolean(GEODETIC_KEY);
        } catch (IlvFieldNotFoundException e) {
            usingGeodeticComputation = false;
        }
    }

    /**
     * Creates a new default distance and altitude preferences.
     * @param distanceUnit The unit to use for the distance.
     * @param altitudeUnit The unit to use for the altitude.
     */
    public IlvDisplayPreferences(
        IlvLinearUnit distanceUnit,
        IlvLinearUnit altitudeUnit) {
        // Units are set before the formats, which embed their abbreviations.
        this.altitudeUnit = altitudeUnit;
        this.distanceUnit = distanceUnit;
        setAltitudeFormat(
            localizePattern(ALTITUDE_PATTERN)
                + SPACE
                + quotePattern(
                    altitudeUnit.getLocalizedAbbreviation(
                        IlvLocaleUtil.getCurrentLocale())));
        setDistanceFormat(
            localizePattern(DISTANCE_PATTERN)
                + SPACE
                + quotePattern(
                    distanceUnit.getLocalizedAbbreviation(
                        IlvLocaleUtil.getCurrentLocale())));
        coordinateFormatter = new IlvDMSCoordinateFormatter();
    }

    /**
     * Swaps the pattern's ',' and '#' for the locale's grouping and digit characters.
     */
    private String localizePattern(String pattern) {
        return pattern.
            replaceAll(",", "" + symbols.getGroupingSeparator()).
            replaceAll("#", "" + symbols.getDigit());
    }

    private String quotePattern(String pattern) {
        StringBuffer buf = new StringBuffer(pattern);
        // Puts a quote before each character that DecimalFormat could read as a pattern symbol, so
        // the unit abbreviation stays literal. After an insertion the index is bumped past the
        // quote. Without that, the loop would meet the same character again and keep inserting.
        for (int i = 0; i < buf.length(); i++) {
            final char c = buf.charAt(i);
            boolean needQuote =
                (c == symbols.getZeroDigit() || c == symbols.getGroupingSeparator() ||
                 c == symbols.getGroupingSeparator() || c == symbols.getDecimalSeparator() ||
                 c == symbols.getPercent() || c == symbols.getPerMill() ||
                 c == symbols.getDigit() || c == symbols.getPatternSeparator() || c == symbols.getMinusSign() ||
                 c == CURRENCY_SIGN || c == QUOTE);
            if (needQuote) {
                buf.insert(i, QUOTE);
                i++;
            }
        }
        return buf.toString();
    }
    /**
     * Creates and returns a copy of this object.
     * @return A copy of this instance.
     */
    public IlvDisplayPreferences copy() {
        return new IlvDisplayPreferences(this);
    }

    /***
     * Returns the altitude with the proper format.
     * @param altitude The altitude to format, expressed in meters.
     * @return The altitude with the proper format.
     */
    public String formatAltitude(double altitude) {
        String alt;
        // NaN yields the blank string, which keeps the field's width.
        if (Double.isNaN(altitude)) {
            alt = altitudeBlank;
        } else {
            alt =
                getAltitudeFormater().format(getAltitudeUnit().fromMeters(altitude));
        }
        // Pads on the left with non-breaking spaces to the width of the formatted sample,
        // right-aligning values. Example: if 9000 formats as "9,000 m" (7 characters), "12 m" gets
        // 3 pads. setAltitudeFormat, which every constructor reaches, sets altitudeBlank.
        for (; alt.length() < altitudeBlank.length(); alt = NON_BREAKING_SPACE + alt) {
            ;
        }
        return alt;
    }

    /**
     * Returns the coordinates with the proper format.
     * @param x The longitude to format (in radian)
     * @param y The latitude to format (in radian)
     * @return The coordinates with the proper format.
     */
    public String formatCoordinates(double x, double y) {
        // Moves the formatter's current point, which any copy of these preferences shares.
        getCoordinateFormatter().setLonLat(x, y);
        return getCoordinateFormatter().toString();
    }

    /**
     * Returns the distance with the proper format.
     * @param distance The distance to format expressed in meters.
     * @return The distance with the proper format.
     */
    public String formatDistance(double distance) {
        String dist;
        if (Double.isNaN(distance)) {
            // Unlike altitudes, a NaN distance gives an empty string with no padding.
            dist = EMPTY;
        } else {
            dist =
                getDistanceFormater().format(getDistanceUnit().fromMeters(distance));
        }
        return dist;
    }

    /**
     * Returns the formatter used for the altitude.
     * @return The altitude formatter.
     */
    public DecimalFormat getAltitudeFormater() {
        // Built lazily from the stored pattern and the locale symbols.
        if (altitudeFormatter == null) {
            altitudeFormatter = new DecimalFormat(ALTITUDE_PATTERN, symbols);
            altitudeFormatter.applyLocalizedPattern(altitudeFormat);
        }
        return altitudeFormatter;
    }

    /**
     * Returns the linear unit for altitude.
     * @return The altitude unit.
     */
    public IlvLinearUnit getAltitudeUnit() {
        return altitudeUnit;
    }

    /**
     * Returns the coordinate formatter for representing
     * the coordinate to the user.
     * @return The coordinate formatter.
     */
    public IlvCoordinateFormatter getCoordinateFormatter() {
        return coordinateFormatter;
    }

    /**
     * Returns the formatter for distance.
     * @return The distance formatter.
     */
    public DecimalFormat getDistanceFormater() {
        if (distanceFormatter == null) {
            distanceFormatter = new DecimalFormat(DISTANCE_PATTERN, symbols);
            distanceFormatter.applyLocalizedPattern(distanceFormat);
        }
        return distanceFormatter;
    }

    /**
     * Returns the linear unit used for distance.
     * @return The distance unit.
     */
    public IlvLinearUnit getDistanceUnit() {
        return distanceUnit;
    }

    /**
     * Changes the formatting of the altitude by specifying a formatting pattern.
     * @param pattern The localized pattern that will be used by the formatter.
     * @see java.text.DecimalFormat
     */
    public void setAltitudeFormat(String pattern) {
        altitudeFormat = pattern;
        // altitudeFormat is assigned first, so a first-time creation already uses the new pattern.
        // The next line reads the field directly because this call ensures it exists.
        getAltitudeFormater().applyLocalizedPattern(pattern);
        // Blank string as wide as a formatted sample altitude
        altitudeBlank = altitudeFormatter.format(SAMPLE_NUMBER);
        // As a regex, "." matches any character, so every character becomes a non-breaking space
        // and only the width remains.
        altitudeBlank = altitudeBlank.replaceAll(".", NON_BREAKING_SPACE);
    }

    /**
     * Sets the linear unit to use for the altitude field.
     * @param unit The altitude unit.
     * @param updateFormat If true the altitude format is update with the
     * abbreviation of the new unit.
     */
    public void setAltitudeUnit(
        IlvLinearUnit unit,
        boolean updateFormat) {
        altitudeUnit = unit;
        if (updateFormat) {
            setAltitudeFormat(
                localizePattern(ALTITUDE_PATTERN)
                    + SPACE
                    + unit.getLocalizedAbbreviation(IlvLocaleUtil.getCurrentLocale()));
        }
    }

    /**
     * Sets the coordinate formatter.
     * @param coordinateFormatter The coordinate formatter.
     */
    public void setCoordinateFormatter(IlvCoordinateFormatter coordinateFormatter) {
        this.coordinateFormatter = coordinateFormatter;
    }


    /**
     * Changes the formatting of the distance by specifying a formatting pattern.
     * @param pattern The localized pattern that will be used by the formatter.
     * @see java.text.DecimalFormat
     */
    public void setDistanceFormat(String pattern) {
        distanceFormat = pattern;
        // If the formatter is not created yet, getDistanceFormater picks up the new pattern when
        // it first builds it.
        if (distanceFormatter != null) {
            distanceFormatter.applyLocalizedPattern(pattern);
        }
    }

    /**
     * Sets the linear unit to use for the distance field.
     * @param unit The unit to use.
     * @param updateFormat If true the distance format is update with the
     * abbreviation of the new unit.
     */
    public void setDistanceUnit(IlvLinearUnit unit, boolean updateFormat) {
        distanceUnit = unit;
        if (updateFormat) {
            setDistanceFormat(
                localizePattern(DISTANCE_PATTERN) +
                    SPACE +
                    unit.getLocalizedAbbreviation(IlvLocaleUtil.getCurrentLocale()));
        }
    }

    /**
     * Saves the display preferences to the stream.
     * @param out The stream to which parameters will be saved.
     * @throws IOException Thrown if a problem occurred while writting
     * to the stream.
     */
    public void write(IlvOutputStream out) throws IOException {
        out.write(DISTANCE_UNIT_KEY, distanceUnit);
        out.write(ALTITUDE_UNIT_KEY, altitudeUnit);
        out.write(ALTITUDE_FORMAT_KEY, altitudeFormat);
        out.write(DISTANCE_FORMAT_KEY, distanceFormat);
        out.write(COORDINATE_FORMATTER_KEY, coordinateFormatter);
        out.write(GEODETIC_KEY, usingGeodeticComputation);
    }

    /**
     * Returns the String representing an angle in the current format.
     * @see IlvCoordinateFormatter#getAngleString(double)
     */
    public String formatAngle(double angle) {
        try {
            // Formatters without angle support fall back to a fresh DMS formatter, which leaves
            // this one's point untouched.
            return getCoordinateFormatter().getAngleString(angle);
        } catch (UnsupportedOperationException e) {
            return new IlvDMSCoordinateFormatter().getAngleString(angle);
        }
    }
    /**
     * Check whether use geodetic computation
     */
    public boolean isUsingGeodeticComputation() {
        return usingGeodeticComputation;
    }

    /**
     * Set whether use geodetic computation
     */
    public void setUsingGeodeticComputation(boolean enabled) {
        usingGeodeticComputation = enabled;
    }

     /**
     * Compares this display preferences with the specified object.
     *
     * @return <code>true</code> if this object is the same display preferences
     *         as the <code>obj</code> argument.
     *
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof IlvDisplayPreferences) {
            IlvDisplayPreferences dp = (IlvDisplayPreferences) obj;
            // The getters create missing formatters, so this compares the DecimalFormat settings
            // built from the patterns. The coordinate formatter is compared with its own equals.
            return (((getAltitudeFormater() == null) ? (0==1) : (1==1)) == ((dp.getAltitudeFormater() == null)? (0==1) : (1==1))) && 
                    ((getAltitudeFormater() == null) || (getAltitudeFormater().equals(dp.getAltitudeFormater()))) && 
                    (((getCoordinateFormatter() == null) ? (0==1) : (1==1)) == ((dp.getCoordinateFormatter() == null)? (0==1) : (1==1))) && 
                    ((getCoordinateFormatter() == null) || (getCoordinateFormatter().equals(dp.getCoordinateFormatter()))) && 
                    (((getDistanceFormater() == null) ? (0==1) : (1==1)) == ((dp.getDistanceFormater() == null)? (0==1) : (1==1))) && 
                    ((getDistanceFormater() == null) || (getDistanceFormater().equals(dp.getDistanceFormater()))) && 
                    (isUsingGeodeticComputation() == dp.isUsingGeodeticComputation());
        }
        return false;
    }
}
