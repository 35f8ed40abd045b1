package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * Return a value contained in the specified attribute if the attribute is
 * greater or equal to the reference value.
 */
public class IlvSplitGreaterOrEqualFilter extends IlvSplitFeatureFilter {

    /**
     * Constructor required for input from file.
     */
    public IlvSplitGreaterOrEqualFilter(IlvInputStream istr)
            throws IlvReadFileException {
        super(istr);
    }

    /**
     * Creates a filter which tests whether an attribute's value is greater or
     * equal to a reference value.
     * @param attribute        The attribute's name.
     * @param reference        The value to compare the attribute to.
     * @param resultType       What to return if the test is ok, not ok or
     *            both.
     */
    public IlvSplitGreaterOrEqualFilter(String attribute, String reference,
            int resultType) {
        super(attribute, ">=", reference, resultType); //$NON-NLS-1$
    }

    @Override
    public boolean compare(double referenceValue, double value) {
        // Any comparison with NaN is false, so a NaN value or reference always fails.
        return value >= referenceValue;
    }

    @Override
    public boolean compare(String referenceValue, String value) {
        // This is a case-insensitive lexicographic order, so "b" >= "A" holds and "10" >= "9" does
        // not.
        return value.compareToIgnoreCase(referenceValue) >= 0;
    }

    @Override
    public String getFailedDescription() {
        // The complement of ">=" is shown for values that fail the test.
        return "<";
    }
}
