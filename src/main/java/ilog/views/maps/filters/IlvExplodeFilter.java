package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;

import java.io.IOException;

/**
 * This filter creates a value object based on the value of an attribute of a
 * feature.
 */
public final class IlvExplodeFilter extends IlvHierarchicalDataSource.SingleAttributeFilter {

    /**
     * Creates a filter based on the specified attribute.
     * @param attribute        The attribute's name.
     * @param description      The attribute's description.
     */
    public IlvExplodeFilter(String attribute, String description) {
        super(attribute, description);
    }

    /**
     * Constructor required for input from file.
     */
    public IlvExplodeFilter(IlvInputStream istr) throws IlvReadFileException {
        super(istr);
    }

    /**
     * Returns the attribute name followed by " = " and the attribute value.
     */
    @Override
    public Object getValue(IlvMapFeature feature) {
        Object object = super.getValue(feature);
        // A null attribute value still yields a string, for example "TYPE = null", so this filter
        // never returns null. A value "road" for attribute "TYPE" gives "TYPE = road".
        return getAttributeName() + " = " + object;
    }

    /**
     * Writes the filter using an output stream.
     * @param ostr The output stream.
     * @exception java.io.IOException IO exception.
     */
    @Override
    public void write(IlvOutputStream ostr) throws IOException {
        // The filter holds no state beyond the superclass fields, so delegating writes everything
        // needed by the stream constructor.
        super.write(ostr);
    }
}
