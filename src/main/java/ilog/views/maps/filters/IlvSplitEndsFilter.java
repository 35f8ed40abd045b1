package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

/**
 * Return a value contained in the specified attribute if the attribute ends
 * with the reference value.
 */
public class IlvSplitEndsFilter extends IlvSplitFeatureFilter {

    /**
     * Constructor required for input from file.
     */
    public IlvSplitEndsFilter(IlvInputStream istr) throws IlvReadFileException {
        super(istr);
    }

    /**
     * Creates a ending string filter.
     * @param attribute        The attribute's name.
     * @param reference        The string that the attribute must end with.
     * @param resultType       What to return if the test is ok, not ok or
     *            both.
     */
    public IlvSplitEndsFilter(String attribute, String reference, int resultType) {
        // The reference is lowercased here and in the superclass. compare() lowercases only the
        // attribute value with the same locale.
        super(attribute,
                IlvMapUtil.getString(IlvSplitEndsFilter.class,
                        "IlvSplitEndsFilter.EndsWith"), reference.toLowerCase( //$NON-NLS-1$
                        getLocale()), resultType);
    }

    @Override
    public boolean compare(double referenceValue, double value) {
        // The number is compared by its text with the reference text: 513 ends with 3.
        return compare(reference, toText(value));
    }

    @Override
    public boolean compare(String referenceValue, String value) {
        // An empty reference matches every value, because endsWith("") is true.
        return value.toLowerCase(getLocale()).endsWith(referenceValue);
    }

    @Override
    public String getFailedDescription() {
        return IlvMapUtil.getString(IlvSplitEndsFilter.class,
                "IlvSplitEndsFilter.DoesNotEndWith"); //$NON-NLS-1$
    }
}
