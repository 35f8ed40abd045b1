/*
 * Holds the attribute values of a map feature as feature-attribute objects, adding typed access
 * and deep copying to the base attribute property. The copy constructor and copy take a fresh copy
 * of every value, so a kept property stays fixed when a reader reuses the original attribute
 * objects.
 */
package ilog.views.maps;

import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * The attributes of a map feature: an attribute property whose values are
 * {@link IlvFeatureAttribute} instances.
 */
public class IlvFeatureAttributeProperty extends IlvAttributeProperty {

    /**
     * Creates an attribute property.
     * @param info The description of the attributes.
     * @param values The values, one per attribute of <code>info</code>.
     */
    public IlvFeatureAttributeProperty(IlvAttributeInfoProperty info,
                                       IlvFeatureAttribute[] values) {
        super(info, values);
    }

    /**
     * Copy constructor. The attribute values are copied too, so the copy does not
     * change when a reader reuses the source's attribute objects.
     * @param source The property to copy.
     */
    public IlvFeatureAttributeProperty(IlvFeatureAttributeProperty source) {
        super(source);
        int n = getInfo().getAttributesCount();
        for (int i = 0; i < n; i++) {
            IlvFeatureAttribute a = source.getAttribute(i);
            // super(source) fills the values first; each is then replaced by its own copy, and a
            // null value stays null.
            unsafeSetValue(i, a == null ? null : a.copy());
        }
    }

    /**
     * Reads an attribute property from a stream.
     */
    public IlvFeatureAttributeProperty(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);
    }

    /**
     * Returns the attribute at the given index.
     */
    public IlvFeatureAttribute getAttribute(int index) {
        // Throws ClassCastException if the base property holds a value that is not a feature
        // attribute.
        return (IlvFeatureAttribute) getValue(index);
    }

    /**
     * Returns the attribute of the given name, or <code>null</code> if there is
     * no such attribute or if its value is <code>null</code>.
     */
    public IlvFeatureAttribute getAttribute(String name) {
        IlvAttributeInfoProperty info = getInfo();
        // The search runs from the last index down, so when several attributes share a name the
        // highest index wins: names a, b, a give index 2. A null name throws NullPointerException.
        for (int i = info.getAttributesCount() - 1; i >= 0; i--) {
            if (name.equals(info.getAttributeName(i))) {
                return getAttribute(i);
            }
        }
        return null;
    }

    /**
     * Sets an attribute without checking its class.
     */
    public void unsafeSetAttribute(int index, IlvFeatureAttribute attribute) {
        unsafeSetValue(index, attribute);
    }

    /**
     * Returns a copy of this property, attribute values included.
     */
    @Override
    public IlvNamedProperty copy() {
        return new IlvFeatureAttributeProperty(this);
    }
}
