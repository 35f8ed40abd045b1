package ilog.views.maps;

/**
 * The value of one attribute of a map feature.
 * Readers may reuse attribute objects from one feature to the next, which is why
 * attributes that are kept are copied.
 *
 * @see IlvFeatureAttributeProperty
 */
public interface IlvFeatureAttribute {

    /**
     * Returns a copy of this attribute.
     */
    IlvFeatureAttribute copy();
}
