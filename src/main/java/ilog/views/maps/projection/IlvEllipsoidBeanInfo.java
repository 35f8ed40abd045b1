/*
 * Describes IlvEllipsoid's bean properties A, B and ES for introspection, each read through its
 * getA, getB or getES getter.
 */
package ilog.views.maps.projection;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * A BeanInfo for IlvEllipsoid.
 */
public class IlvEllipsoidBeanInfo extends SimpleBeanInfo {
    static private String[] propertyNames = { "A", "B", "ES" };
    static private final Class ellipsoidClass = IlvEllipsoid.class;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor[] result = new PropertyDescriptor[propertyNames.length];
            for (int i = 0; i < propertyNames.length; i++) {
                // A null write method name makes each property read-only; an
                // IntrospectionException, such as one from a missing getter, is rethrown as an
                // Error.
                result[i] = new PropertyDescriptor(
                    propertyNames[i],
                    ellipsoidClass,
                    "get" + propertyNames[i],
                    null);
            }
            return result;
        } catch (IntrospectionException e) {
            throw new Error(e.toString());
        }
    }
}
