package ilog.views.maps;

import com.ibm.icu.text.NumberFormat;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.text.internal.IlvICUNumberFormatFactory;

import java.text.ParseException;
import java.util.StringTokenizer;

// --------------------------------------------------------------------------
/**
 * A coordinate formatter formatting in DD.dddddd format.
 */
public class IlvDecimalCoordinateFormatter
    extends IlvAbstractCoordinateFormatter {
    // Latitude in radians
    private double latitude;
    // Longitude in radians
    private double longitude;
    
    /**
     * Created lazily for the current ICU locale. Parsing and formatting share it, so both use the
     * same symbols and fraction digits.
     */
    private NumberFormat numberFormat; 
    
    private NumberFormat getNumberFormat() {
    	if (numberFormat == null) {
    		numberFormat = IlvICUNumberFormatFactory.createInstance(IlvLocaleUtil.getCurrentULocale());
    	}
    	return numberFormat;
    }
    
    /**
     * Default constructor.
     */
    public IlvDecimalCoordinateFormatter() {
        // Default of 5 fraction digits for the decimal degrees.
        setCoordinatePrecision(5);
    }

    /**
     * Creates a formatter, and initialize it, reading the parameters from
     * the stream.
     * @param in The stream containing the data.
     * @throws IlvReadFileException Thrown if the parameters cannot be
     * read from the stream.
     */
    public IlvDecimalCoordinateFormatter(IlvInputStream in)
        throws IlvReadFileException {
        super(in);
        // Nothing to read
    }
    /**
     * Returns the latitude in radians.
     * @see #getLatitudeString()
     */
    public double getLatitude() throws IllegalStateException {
        // No point-set check here; before any setLonLat or parse, both angles are 0.
        return latitude;
    }
    /**
     * Returns the string representing the current latitude value.
     * @see #getLatitude()
     */
    public String getLatitudeString() {
        // Stored in radians, shown in degrees.
        return getNumberFormat().format(Math.toDegrees(latitude));
    }
    /**
     * Returns the longitude in radians.
     * @see #getLatitudeString()
     */
    public double getLongitude() throws IllegalStateException {
        return longitude;
    }
    /**
     * Returns the string representing the longitude value.
     * @see #getLatitudeString()
     */
    public String getLongitudeString() {
        return getNumberFormat().format(Math.toDegrees(longitude));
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
        try {
            StringTokenizer tk =
                new StringTokenizer(coordinateString, getInputSeparator());
            // Two or more tokens are accepted; anything after the second is ignored. Latitude
            // comes first.
            if (tk.countTokens() < 2)
                throw new IllegalArgumentException(
                    " Illegal String " + coordinateString);

            // Latitude is stored before longitude is parsed. A failure on the second token leaves
            // the new latitude paired with the old longitude.
            latitude =
                Math.toRadians(
                    getNumberFormat().parse(tk.nextToken()).doubleValue());
            longitude =
                Math.toRadians(
                    getNumberFormat().parse(tk.nextToken()).doubleValue());
        } catch (ParseException pe) {
            // ParseException is rethrown as IllegalArgumentException to match the declared
            // contract.
            throw new IllegalArgumentException(pe.getMessage());
        }
    }
    /**
      * Sets the current lon/lat values.
      * @param lon The longitude in radians.
      * @param lat The latitude in radians.
      */
    public void setLonLat(double lon, double lat) {
        latitude = lat;
        longitude = lon;
    }
    /**
      *  Returns the string representation of the values.
      *
      */
    @Override
    public String toString() {
        return getLatitudeString()
            + getOutputSeparator()
            + getLongitudeString();
    }
    /**
      *  Updates the number of fraction digits of the format according to
      *  the precision.
      */
    @Override
    protected void setupFormatters() {
        // Need to update the format
        getNumberFormat().setMaximumFractionDigits(getPrecision());
        // With precision 5, 45 degrees prints with exactly five fraction digits, such as 45.00000
        // in an English locale.
        getNumberFormat().setMinimumFractionDigits(getPrecision());
    }

     // Iherit the javadoc from IlvCoordinateFormatter

    public String getAngleString(double angle)
        throws UnsupportedOperationException {
        // Unlike the DMS formatter, this leaves the current point unchanged and keeps the sign.
        return getNumberFormat().format(Math.toDegrees(angle));
    }

    /**
     * Returns  a code value for this object, used by hash-methods : Hashtable for example 
     * @return the hashcode 
     */
    @Override
    public int hashCode() {
    	// getNumberFormat creates the format if needed, so the hash covers the format's settings.
    	int code = super.hashCode();
    	NumberFormat nf = getNumberFormat();
    	if (nf != null) {
    		code += nf.hashCode();
    	}
    	return code;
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
        if (obj instanceof IlvDecimalCoordinateFormatter) {
            if (!super.equals(obj))
                return false;
            IlvDecimalCoordinateFormatter dc = 
                (IlvDecimalCoordinateFormatter) obj;
            return (((getNumberFormat() == null) ? (0==1) : (1==1)) == ((dc.getNumberFormat() == null) ? (0==1) : (1==1))) && 
            ((getNumberFormat() == null) || (getNumberFormat().equals(dc.getNumberFormat()))) ;
        }
        return false;
    }
}
