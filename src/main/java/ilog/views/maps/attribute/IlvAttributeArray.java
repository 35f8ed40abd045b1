/*
 * Stores a resizable array of feature attributes that share one element class and converts it to
 * and from a text form. The text form is the class name followed by the elements in brackets. The
 * string constructor rebuilds each element by calling the class's String constructor on the
 * decoded text, which assumes each element's toString can be read back that way. copy duplicates
 * every element.
 */
package ilog.views.maps.attribute;

import ilog.views.maps.IlvFeatureAttribute;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An attribute holding an array of attributes, for instance one value per point of a
 * geometry.
 */
public class IlvAttributeArray implements IlvFeatureAttribute {

    private IlvFeatureAttribute[] attributes = new IlvFeatureAttribute[0];
    /**
     * Names the element class written by toString and used by the string constructor to rebuild
     * the elements.
     */
    private Class commonClass;

    /**
     * Creates an empty array.
     */
    public IlvAttributeArray() {
    }

    /**
     * Creates an array from its string form, as written by {@link #toString}. The elements
     * are re-created through a constructor of the common class that takes a string.
     * @exception IllegalArgumentException If the string is not the form of an array.
     */
    public IlvAttributeArray(String value) {
        try {
            int open = value.indexOf('[');
            commonClass = Class.forName(value.substring(0, open));
            // Drops the text up to '[' and the final character, which is taken to be ']'.
            String body = value.substring(open + 1, value.length() - 1);
            // An empty body gives zero elements, because splitting an empty string would give one
            // empty item. The limit -1 keeps trailing empty items, so "a," gives two elements.
            String[] items = body.isEmpty() ? new String[0] : body.split(",", -1);
            attributes = new IlvFeatureAttribute[items.length];
            for (int i = 0; i < items.length; i++) {
                // "!" stands for null. Real values cannot collide with it, because URLEncoder
                // turns '!' into "%21" and ',' into "%2C".
                if (!items[i].equals("!")) {
                    attributes[i] = (IlvFeatureAttribute) commonClass.getConstructor(String.class)
                        .newInstance(URLDecoder.decode(items[i], StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing '[', an unknown class, no String constructor or an
            // element that is not an IlvFeatureAttribute, becomes this single exception.
            throw new IllegalArgumentException("Attribute array expected: " + value);
        }
    }

    /**
     * Sets the class of the elements of this array.
     */
    public void setCommonClass(Class commonClass) {
        this.commonClass = commonClass;
    }

    /**
     * Returns the number of elements.
     */
    public int getSize() {
        return attributes.length;
    }

    /**
     * Sets the number of elements. Elements beyond the new size are dropped; added ones are
     * <code>null</code>.
     */
    public void setSize(int size) {
        if (size != attributes.length) {
            // A negative size throws NegativeArraySizeException. Shrinking from 5 to 3 keeps
            // elements 0 to 2, and growing adds null slots.
            IlvFeatureAttribute[] a = new IlvFeatureAttribute[size];
            System.arraycopy(attributes, 0, a, 0, Math.min(size, attributes.length));
            attributes = a;
        }
    }

    /**
     * Returns the element at the given index.
     */
    public IlvFeatureAttribute getAttribute(int index) {
        return attributes[index];
    }

    /**
     * Sets an element without checking its class.
     */
    public void unsafeSetAttribute(int index, IlvFeatureAttribute attribute) {
        // An index outside 0 to getSize() - 1 throws ArrayIndexOutOfBoundsException.
        attributes[index] = attribute;
    }

    /**
     * Returns a copy of this array and of its elements.
     */
    @Override
    public IlvFeatureAttribute copy() {
        IlvAttributeArray a = new IlvAttributeArray();
        a.commonClass = commonClass;
        a.attributes = new IlvFeatureAttribute[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            // Null elements stay null. Every other element is replaced by its own copy, so the two
            // arrays share no elements.
            a.attributes[i] = attributes[i] == null ? null : attributes[i].copy();
        }
        return a;
    }

    /**
     * Returns the common class name followed by the elements in brackets, URL-encoded and
     * separated by commas, "!" standing for <code>null</code>: for instance
     * <code>ilog.views.maps.attribute.IlvDoubleAttribute[1.5,-2.0]</code>.
     */
    @Override
    public String toString() {
        // A null common class is written as "null", which the string constructor cannot load back.
        StringBuilder b = new StringBuilder(String.valueOf(
            commonClass == null ? null : commonClass.getName())).append('[');
        for (int i = 0; i < attributes.length; i++) {
            if (i > 0)
                b.append(',');
            String s = attributes[i] == null ? null : attributes[i].toString();
            // An element that is null or whose toString gives null is written as "!". Every other
            // value is encoded, so commas inside it do not split it.
            b.append(s == null ? "!" : URLEncoder.encode(s, StandardCharsets.UTF_8));
        }
        return b.append(']').toString();
    }
}
