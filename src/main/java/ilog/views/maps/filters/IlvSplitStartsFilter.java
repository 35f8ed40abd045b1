package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

/**
 * Return a value contained in the specified attribute if the attribute starts
 * with the reference value.
 */
public final class IlvSplitStartsFilter extends IlvSplitFeatureFilter {

    /**
     * Constructor required for input from file.
     */
    public IlvSplitStartsFilter(IlvInputStream istr)
            throws IlvReadFileException {
        super(istr);
    }

    /**
     * Creates a starting string filter.
     * @param attribute        The attribute's name.
     * @param reference        The string that the attribute must start with.
     * @param resultType       What to return if the test is ok, not ok or
     *            both.
     */
    public IlvSplitStartsFilter(String attribute, String reference,
            int resultType) {
        // The reference is lowercased here and again in the superclass. compare() lowercases the
        // attribute value to match.
        super(attribute,
                IlvMapUtil.getString(IlvSplitStartsFilter.class,
                        "IlvSplitStartsFilter.StartsWith"), reference.toLowerCase( //$NON-NLS-1$
                        getLocale()), resultType);
    }

    @Override
    public boolean compare(double referenceValue, double value) {
        // The number is compared by its text with the reference text: 2148 starts with 2.
        return compare(reference, toText(value));
    }

    @Override
    public boolean compare(String referenceValue, String value) {
        // An empty reference matches every value, because startsWith("") is true.
        return value.toLowerCase(getLocale()).startsWith(referenceValue);
    }

    @Override
    public String getFailedDescription() {
        return IlvMapUtil.getString(IlvSplitStartsFilter.class,
                "IlvSplitStartsFilter.DoesNotStartWith"); //$NON-NLS-1$
    }
}
