package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.text.internal.IlvICUDecimalFormatSymbolsFactory;

import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class is the base class of <code>IlvCoordinateFormatter</code>
 * implementations.
 * @see IlvAbstractCoordinateFormatter#setParseSeparator
 * @see IlvAbstractCoordinateFormatter#setOutputSeparator
 */
public abstract class IlvAbstractCoordinateFormatter
    implements IlvCoordinateFormatter
{
    /**
     * Keys used by write and read back by the stream constructor; both sides must use the same
     * names.
     */
    private static final String INPUT_SEPARATOR_KEY = "inputSeparator";
    private static final String OUTPUT_SEPARATOR_KEY = "outputSeparator";
    private static final String PRECISION_KEY = "precision";

    private IlvEllipsoid ellipsoid;
    private String inputSeparator;
    private String outputSeparator;
    /**
     * Stays -1 until a precision is set.
     */
    private int precision = -1;
    /**
     * Shared by all formatters.
     */
    private static DecimalFormatSymbols decimalFormatSymbols;

    /**
     * This method is used to get the <code>DecimalFormatSymbols</code> for
     * Locale.US. The <code>zeroDigit</code> must be the digit of the current
     * locale.
     * 
     * 
     * @return the <code>DecimalFormatSymbols</code>. 
     */
    // JDOC: HIDDEN: method
    public static DecimalFormatSymbols getDecimalFormatSymbols() {
    	// Built on the first call only, so a later change of the current locale is not reflected
    	// in the returned symbols.
    	if(decimalFormatSymbols == null){
    		decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
    		// The US symbols keep '.' as the decimal separator, while the digits take the zero
    		// digit of the current locale.
    		char zeroDigit = IlvICUDecimalFormatSymbolsFactory.getDecimalFormatSymbolsInstance
    				(IlvLocaleUtil.getCurrentULocale()).getZeroDigit();
    		decimalFormatSymbols.setZeroDigit(zeroDigit);
    	}
        return decimalFormatSymbols;
    }

    /**
     * Return the coordinate precision
     * @return The coordinate precision
     */
    protected int getPrecision() {
        return precision;
    }

    /**
     * Set the coordinate precision
     * @param precision The coordinate precision
     */
    protected void setPrecision(int precision) {
        // Unlike setCoordinatePrecision, this does not call setupFormatters, so existing
        // formatters keep the old precision until rebuilt.
        this.precision = precision;
    }

    /**
     * Construct an IlvAbstractCoordinateFormatter object by default
     */
    public IlvAbstractCoordinateFormatter() {
        // By default both the parsed and the written separator are a single space.
        setParseSeparator(' ');
        setOutputSeparator(" ");
    }

    /**
     * Constructs an <code>IlvAbstractCoordinateFormatter</code> object from an input
     * stream.
     * @param in The input stream.
     * @exception IlvReadFileException if an error occurs during the read.
     */
    public IlvAbstractCoordinateFormatter(IlvInputStream in)
        throws IlvReadFileException
    {
        // The fields are assigned directly, so setupFormatters runs only once, through
        // setCoordinatePrecision, after both separators are known.
        inputSeparator = in.readString(INPUT_SEPARATOR_KEY);
        outputSeparator = in.readString(OUTPUT_SEPARATOR_KEY);
        setCoordinatePrecision(in.readInt(PRECISION_KEY));
    }

    /**
     * Sets the precision of latitude/longitude coordinates, in number of
     * digits after the decimal point.
     * @param precision Number of digits after the decimal point.
     */
    public final void setCoordinatePrecision(int precision) {
        // When reached from the stream constructor, the subclass setupFormatters runs before the
        // subclass constructor body, so subclass fields are still at their default values.
        this.precision = precision;
        setupFormatters();
    }

    /**
     * Sets the ellipsoid used to define shape of planet Earth. A reference
     * ellipsoid must be provided to be able to take account of the Earth's
     * flattening when transforming geometric coordinates to/from geographic
     * coordinates.
     * <p>
     * By default, no ellipsoid is set.
     * @param ellipsoid Reference ellipsoid.
     */
    public void setEllipsoid(IlvEllipsoid ellipsoid) {
        // Null falls back to the sphere, so after any call getEllipsoid is non-null; before the
        // first call it returns null.
        if (ellipsoid == null) {
            this.ellipsoid = IlvEllipsoid.SPHERE;
        } else {
            this.ellipsoid = ellipsoid;
        }
    }

    /**
     * Sets the separator of string tokens that will be inserted
     * between latitude/longitude coordinates by the formatter.
     * <p>
     * For instance, given the <code>setOutputSeparator(",")</code> call,
     * the layout of the resulting format will be <i>latitude,longitude</i>,
     * or <i>longitude,latitude</i>, depending on the <code>IlvAddressFormat</code>.
     * @param outputSeparator Separator of tokens.
     */
    public final void setOutputSeparator(String outputSeparator) {
        this.outputSeparator = outputSeparator;
    }

    /**
     * Sets the separator of string tokens that will be expected between
     * latitude/longitude coordinates by the parser.
     * <p>
     * For instance, given <code>setParseSeparator(';')</code> call,
     * the <code>IlvCoordinateParser</code> will expect a single ';' character
     * to separate the longitude and latitude coordinates.
     * @param parseSeparator Separator of tokens.
     */
    public final void setParseSeparator(char parseSeparator) {
        // Stored as a one-character string, e.g. ';' becomes ";".
        this.inputSeparator = parseSeparator +"";
    }

    /**
     * Writes an <code>IlvAbstractCoordinateFormatter</code> to an output
     * stream.
     * @param out The output stream.
     */
    public void write(IlvOutputStream out)
        throws IOException
    {
        out.write(INPUT_SEPARATOR_KEY, inputSeparator);
        out.write(OUTPUT_SEPARATOR_KEY, outputSeparator);
        out.write(PRECISION_KEY, precision);
    }

    /**
     * Returns the ellipsoid, if set.
     * @return The ellipsoid.
     * @see #setEllipsoid(IlvEllipsoid)
     */
    protected IlvEllipsoid getEllipsoid() {
        return ellipsoid;
    }

    /**
     * Returns the separator of string tokens expected between
     * latitude/longitude coordinates by the parser.
     * <p>
     * @return The input separator.
     * @see #setParseSeparator
     */
    public String getInputSeparator() {
        return inputSeparator;
    }

    /**
     * Returns the separator of string tokens that will be inserted
     * between latitude/longitude coordinates by the formatter.
     * <p>
     * @return The output separator.
     * @see #setOutputSeparator
     */
    public String getOutputSeparator() {
        return this.outputSeparator;
    }

    // Be sure any setting of precision or separators or locale
    // is taken into account.
    protected abstract void setupFormatters();

    /**
     * Uses the same fields as equals: both separators and the precision, not the ellipsoid.
     */
    public int hashCode() {
        int hash = 0;
        if (getInputSeparator() != null) {
            hash = getInputSeparator().hashCode();
        }
        if (getOutputSeparator() != null) {
            hash += getOutputSeparator().hashCode();
        }
        return hash + precision;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof IlvAbstractCoordinateFormatter) {
            IlvAbstractCoordinateFormatter formatter = (IlvAbstractCoordinateFormatter) o;
            // Null-safe comparison: two null separators match, a null and a non-null one do not.
            return ((getInputSeparator() == null) == (formatter.getInputSeparator() == null)) &&
                (getInputSeparator() == null ||
                 getInputSeparator().equals(formatter.getInputSeparator())) &&
                ((getOutputSeparator() == null) == (formatter.getOutputSeparator() == null)) &&
                (getOutputSeparator() == null ||
                 getOutputSeparator().equals(formatter.getOutputSeparator())) &&
                precision == formatter.precision;
        } else {
            return false;
        }
    }

}
