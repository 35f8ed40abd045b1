package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * Return a value contained in the specified attribute if the attribute equals
 * the reference value.
 */
public class IlvSplitEqualsFilter extends IlvSplitFeatureFilter {

    /**
     * Constructor required for input from file.
     */
    public IlvSplitEqualsFilter(IlvInputStream istr) throws IlvReadFileException {
        super(istr);
    }

    /**
     * Creates an equality filter.
     * @param attribute        The attribute's name.
     * @param reference        The reference value to compare the attribute with.
     * @param resultType       What to return if the test is ok, not ok or
     *            both.
     */
    public IlvSplitEqualsFilter(String attribute, String reference,
            int resultType) {
        // The superclass stores this reference lowercased. equalsIgnoreCase makes that case change
        // irrelevant.
        super(attribute, "=", reference, resultType);
    }

    @Override
    public boolean compare(double referenceValue, double value) {
        // This is exact double equality, so a reference "10" matches the values 10 and 10.0.
        return value == referenceValue;
    }

    @Override
    public boolean compare(String referenceValue, String value) {
        return value.equalsIgnoreCase(referenceValue);
    }

    @Override
    public String getFailedDescription() {
        // This is the operator shown on failure, as in "POP <> 100".
        return "<>";
    }
}
