/*
 * Wraps one boolean as a feature attribute. It can be built from a primitive, a Boolean or its own
 * text form, and toString and the string constructor round-trip through "true" and "false".
 */
package ilog.views.maps.attribute;

import ilog.views.maps.IlvFeatureAttribute;

/**
 * A boolean attribute value.
 */
public class IlvBooleanAttribute implements IlvFeatureAttribute {

    private boolean value;

    /**
     * Creates an attribute with the given value.
     */
    public IlvBooleanAttribute(boolean value) {
        this.value = value;
    }

    /**
     * Creates an attribute with the given value.
     */
    public IlvBooleanAttribute(Boolean value) {
        // A null Boolean throws NullPointerException on unboxing.
        this.value = value.booleanValue();
    }

    /**
     * Creates an attribute from its string form, as written by {@link #toString}.
     */
    public IlvBooleanAttribute(String value) {
        // Only "true", in any letter case, gives true. Any other text, including null, gives
        // false.
        this.value = Boolean.parseBoolean(value);
    }

    /**
     * Returns the value.
     */
    public Boolean getValue() {
        return Boolean.valueOf(value);
    }

    /**
     * Tells whether the value is true.
     */
    public boolean isTrue() {
        return value;
    }

    /**
     * Sets the value.
     */
    public void setValue(boolean value) {
        this.value = value;
    }

    /**
     * Sets the value.
     */
    public void setValue(Boolean value) {
        // Like the Boolean constructor, a null argument throws NullPointerException.
        this.value = value.booleanValue();
    }

    @Override
    public IlvFeatureAttribute copy() {
        // The value is a primitive, so the copy is fully independent.
        return new IlvBooleanAttribute(value);
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
