package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;
import ilog.views.util.IlvLocaleUtil;

import java.io.IOException;
import java.util.Locale;

/**
 * An attribute value filter.
 */
public abstract class IlvSplitFeatureFilter extends
        IlvHierarchicalDataSource.SingleAttributeFilter {

    /**
     * Only return a value if the test succeeded.
     */
    public static final int RESULT_OK = 1;

    /**
     * Only return a value if the test failed.
     */
    public static final int RESULT_NOK = 2;

    /**
     * Return a value in both cases.
     */
    public static final int RESULT_BOTH = 3;

    /**
     * Constructor required for input from file.
     */
    public IlvSplitFeatureFilter(IlvInputStream istr)
            throws IlvReadFileException {
        super(istr);
        // These keys must match the ones written by write(), or a saved filter cannot be read
        // back.
        reference = istr.readString("reference"); //$NON-NLS-1$
        resultType = istr.readInt("result"); //$NON-NLS-1$
    }

    /**
     * This constructor creates a <code>getValue()</code> that will return a
     * meaningful value if the <code>compare(String, String)</code> and
     * <code>compare(double, double)</code> methods return true. In this case
     * the <code>getValue()</code> will return the attribute name, the attribute
     * description and the reference value.
     * @param attribute        The attribute's name.
     * @param description      The attribute's description.
     * @param reference        The value to compare the attribute to.
     * @param resultType       What to return if the test is ok, not ok or
     *            both.
     */
    public IlvSplitFeatureFilter(String attribute, String description,
            String reference, int resultType) {
        super(attribute, description);
        // The reference is always stored lowercase. A subclass comparing case-sensitively must
        // lowercase the attribute value itself.
        this.reference = reference.toLowerCase(getLocale());
        this.resultType = resultType;
    }

    @Override
    public Object getValue(IlvMapFeature feature) {
        Object value = super.getValue(feature);
        if (value == null) {
            return null;
        }
        boolean result;
        // A numeric value is compared as a number only when the reference parses as a double.
        // Otherwise the catch falls back to strings: reference "abc" against 5 compares "abc" with
        // "5".
        if (value instanceof Number) {
            try {
                result = compare(Double.parseDouble(reference),
                        ((Number) value).doubleValue());
            } catch (Exception e) {
                result = compare(reference, value.toString());
            }
        } else {
            result = compare(reference, value.toString());
        }
        // resultType is a bit mask, and RESULT_BOTH (3) = RESULT_OK | RESULT_NOK. For example,
        // with GreaterThan on "POP", reference "1000", value 500 and RESULT_BOTH, the result is
        // "POP <= 1000".
        if (result && (resultType & RESULT_OK) != 0) {
            return getAttributeName() + " " + getAttributeDescription() + " "
                    + reference;
        } else if (!result && (resultType & RESULT_NOK) != 0) {
            return getAttributeName() + " " + getFailedDescription() + " "
                    + reference;
        } else {
            // The result is null when resultType does not select the outcome, for example a
            // passing test under RESULT_NOK.
            return null;
        }
    }

    /**
     * Writes the filter using an output stream.
     * @exception IOException IO exception.
     */
    @Override
    public void write(IlvOutputStream ostr) throws IOException {
        super.write(ostr);
        ostr.write("reference", reference); //$NON-NLS-1$
        ostr.write("result", resultType); //$NON-NLS-1$
    }

    /**
     * These abstract methods are package-private, so implementations must live in this package.
     */
    abstract boolean compare(double referenceValue, double value);

    abstract boolean compare(String referenceValue, String value);

    abstract String getFailedDescription();

    /**
     * The text of a number as the text filters compare it: a whole number without ".0", so
     * 123.0 gives "123".
     */
    static String toText(double value) {
        return value == (long) value ? Long.toString((long) value) : Double.toString(value);
    }

    protected final String reference;

    protected final int resultType;

    /**
     * Get the current locale.
     * @return the locale
     */
    public static Locale getLocale() {
        // The locale is taken lazily from the current locale. After setLocale(null), the next call
        // reads the current locale again.
        if (locale == null) {
            locale = IlvLocaleUtil.getCurrentLocale();
        }
        return locale;
    }

    /**
     * Set the locale to use. It is used to properly compare strings according
     * to local rules.
     * @param locale the locale to use for the comparisons
     */
    public static void setLocale(Locale locale) {
        // This is static, so it affects every split filter. References already lowercased at
        // construction keep the previous locale's lowercasing.
        IlvSplitFeatureFilter.locale = locale;
    }

    /** Locale to use for string comparisons */
    private static transient Locale locale = null;
}
