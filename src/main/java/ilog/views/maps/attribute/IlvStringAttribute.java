/*
 * Wraps one mutable string, which may be null, as a feature attribute. StringValue reads the named
 * attribute of a property and returns null both when that attribute is absent and when it holds a
 * null string. copy gives a new attribute that shares the same immutable String.
 */
package ilog.views.maps.attribute;

import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;

/**
 * A string attribute value.
 */
public class IlvStringAttribute implements IlvFeatureAttribute {

    private String value;

    /**
     * Creates an attribute with a <code>null</code> string.
     */
    public IlvStringAttribute() {
    }

    /**
     * Creates an attribute with the given string.
     */
    public IlvStringAttribute(String value) {
        this.value = value;
    }

    /**
     * Returns the string.
     */
    public String getString() {
        return value;
    }

    /**
     * Sets the string.
     */
    public void setString(String value) {
        this.value = value;
    }

    /**
     * Returns the string of the named attribute of a property, or <code>null</code> if that
     * attribute is null.
     */
    public static String StringValue(IlvFeatureAttributeProperty p, String name) {
        IlvStringAttribute a = (IlvStringAttribute) p.getAttribute(name);
        return a == null ? null : a.value;
    }

    @Override
    public IlvFeatureAttribute copy() {
        return new IlvStringAttribute(value);
    }

    @Override
    public String toString() {
        // Returns null when no string is set, so callers that print or concatenate the result must
        // allow for null.
        return value;
    }
}
