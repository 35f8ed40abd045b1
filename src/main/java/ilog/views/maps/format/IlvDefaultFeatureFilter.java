/*
 * Turns a feature's attribute value into a layer name by way of the attached tilable source: if
 * the source accepts the value as a code, the source's feature name for it is combined with the
 * feature's geometry class information into a layer name; otherwise the result is null. The source
 * is the only state. The stream constructor does not set it, so setSource must be called before
 * getValue.
 */
package ilog.views.maps.format;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;

import java.io.IOException;

/**
 * A filter for effective layers.
 */
public class IlvDefaultFeatureFilter extends
        IlvHierarchicalDataSource.SingleAttributeFilter {

    private IlvDefaultTilableDataSource source;

    /**
     * Constructor required for input from file.
     */
    public IlvDefaultFeatureFilter(IlvInputStream istr)
            throws IlvReadFileException {
        super(istr);
    }

    /**
     * Writes the filter using an output stream.
     * @param ostr The output stream.
     * @exception java.io.IOException IO exception.
     */
    @Override
    public void write(IlvOutputStream ostr) throws IOException {
        super.write(ostr);
    }

    public IlvDefaultFeatureFilter(String attr, IlvDefaultTilableDataSource src) {
        // The description is the attribute name followed by " = ".
        super(attr, attr + " = ");
        source = src;
    }

    @Override
    public Object getValue(IlvMapFeature feature) {
        Object object = super.getValue(feature);
        if (source.acceptsCode(object)) {
            Object code = source.getFeatureName(object);
            // A code with no feature name gives null rather than a layer name.
            return code != null ? source.makeLayerName(
                    code.toString(),
                    source.getGeometryClassInformation(feature)) : null;
        } else {
            return null;
        }
    }

    public void setSource(IlvDefaultTilableDataSource source) {
        this.source = source;
    }

    public IlvDefaultTilableDataSource getSource() {
        return source;
    }
}
