/*
 * Wraps one mutable int as a feature attribute whose string form is the decimal text that
 * Integer.parseInt reads back. IntValue reads the named attribute of a property and gives 0 when
 * that attribute is absent, so an absent attribute and a stored 0 read the same.
 */
package ilog.views.maps.attribute;

import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;

/**
 * An integer attribute value.
 */
public class IlvIntegerAttribute implements IlvFeatureAttribute {

    private int value;

    /**
     * Creates an attribute with the given value.
     */
    public IlvIntegerAttribute(int value) {
        this.value = value;
    }

    /**
     * Creates an attribute from its string form, as written by {@link #toString}.
     */
    public IlvIntegerAttribute(String value) {
        // Parse failures are not wrapped here: bad text throws NumberFormatException straight from
        // Integer.parseInt.
        this.value = Integer.parseInt(value);
    }

    /**
     * Returns the value.
     */
    public int getValue() {
        return value;
    }

    /**
     * Sets the value.
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Returns the value of the named attribute of a property, or 0 if that attribute is null.
     */
    public static int IntValue(IlvFeatureAttributeProperty p, String name) {
        // The cast throws ClassCastException when the named attribute holds another attribute
        // type.
        IlvIntegerAttribute a = (IlvIntegerAttribute) p.getAttribute(name);
        return a == null ? 0 : a.value;
    }

    @Override
    public IlvFeatureAttribute copy() {
        return new IlvIntegerAttribute(value);
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
