package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * Return a value contained in the specified attribute if the attribute is
 * greater than the reference value.
 */
public class IlvSplitGreaterThanFilter extends IlvSplitFeatureFilter {

    /**
     * Constructor required for input from file.
     */
    public IlvSplitGreaterThanFilter(IlvInputStream istr)
            throws IlvReadFileException {
        super(istr);
    }

    /**
     * Creates a greater than filter.
     * @param attribute        The attribute's name.
     * @param reference        The reference value to compare the attribute to.
     * @param resultType       What to return if the test is ok, not ok or
     *            both.
     */
    public IlvSplitGreaterThanFilter(String attribute, String reference,
            int resultType) {
        super(attribute, ">", reference, resultType); //$NON-NLS-1$
    }

    @Override
    public boolean compare(double referenceValue, double value) {
        // A NaN value or reference makes this false.
        return value > referenceValue;
    }

    @Override
    public boolean compare(String referenceValue, String value) {
        // This is lexicographic and case-insensitive. "9" > "10" holds because only the characters
        // are compared.
        return value.compareToIgnoreCase(referenceValue) > 0;
    }

    @Override
    public String getFailedDescription() {
        // The complement of ">" is shown for values that fail the test.
        return "<="; //$NON-NLS-1$
    }
}
