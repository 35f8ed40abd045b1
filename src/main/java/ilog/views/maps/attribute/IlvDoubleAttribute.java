/*
 * Wraps one mutable double as a feature attribute whose string form goes both ways: toString
 * writes it with Double.toString and the String constructor reads it back with Double.parseDouble.
 * An instance is built from a number, from another instance, or from text. copy returns a new,
 * separate instance. The static DoubleValue reads the named attribute of a property and gives NaN
 * when that attribute is absent.
 */
package ilog.views.maps.attribute;

import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;

/**
 * A double attribute value.
 */
public class IlvDoubleAttribute implements IlvFeatureAttribute {

    private double value;

    /**
     * Creates an attribute with the given value.
     */
    public IlvDoubleAttribute(double value) {
        this.value = value;
    }

    /**
     * Creates an attribute with the value of another one.
     */
    public IlvDoubleAttribute(IlvDoubleAttribute source) {
        this.value = source.value;
    }

    /**
     * Creates an attribute from its string form, as written by {@link #toString}.
     * @exception IllegalArgumentException If the string is not a number.
     */
    public IlvDoubleAttribute(String value) {
        try {
            this.value = Double.parseDouble(value);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Double expected: " + value);
        }
    }

    /**
     * Returns the value.
     */
    public double getValue() {
        return value;
    }

    /**
     * Sets the value.
     */
    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Returns the value of the named attribute of a property, or NaN if that attribute is null.
     */
    public static double DoubleValue(IlvFeatureAttributeProperty p, String name) {
        // The cast throws ClassCastException when the named attribute holds another attribute
        // type.
        IlvDoubleAttribute a = (IlvDoubleAttribute) p.getAttribute(name);
        return a == null ? Double.NaN : a.value;
    }

    @Override
    public IlvFeatureAttribute copy() {
        return new IlvDoubleAttribute(this);
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }
}
