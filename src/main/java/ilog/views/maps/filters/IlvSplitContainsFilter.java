package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

/**
 * Return a value contained in the specified attribute if the attribute contains
 * the reference string.
 */
public class IlvSplitContainsFilter extends IlvSplitFeatureFilter {

    /**
     * Constructor required for input from file.
     */
    public IlvSplitContainsFilter(IlvInputStream istr)
            throws IlvReadFileException {
        super(istr);
    }

    /**
     * Creates a contains filter.
     * @param attribute        The attribute's name.
     * @param reference        The string to search.
     * @param resultType       What to return if the test is ok, not ok or
     *            both.
     */
    public IlvSplitContainsFilter(String attribute, String reference,
            int resultType) {
        // The reference is lowercased here and again in the superclass constructor. compare()
        // lowercases only the attribute value, so both sides reach indexOf in lower case.
        super(attribute, IlvMapUtil.getString(IlvSplitContainsFilter.class,
                "IlvSplitContainsFilter.Contains"), reference.toLowerCase(getLocale()), //$NON-NLS-1$
                resultType);
    }

    @Override
    public boolean compare(double referenceValue, double value) {
        // The number is compared by its text with the reference text: 2148 contains 14.
        return compare(reference, toText(value));
    }

    @Override
    public boolean compare(String referenceValue, String value) {
        // An empty reference matches every value, because indexOf("") returns 0.
        return value.toLowerCase(getLocale()).indexOf(referenceValue) != -1;
    }

    @Override
    public String getFailedDescription() {
        return IlvMapUtil.getString(IlvSplitContainsFilter.class,
                "IlvSplitContainsFilter.DoesNotContain"); //$NON-NLS-1$
    }
}
