/*
 * Supplies JavaBeans property descriptors for the projection classes. A subclass named after a
 * projection class plus "BeanInfo" derives that class from its own name, lists its properties by
 * standard introspection, and gives the centralParallel property the latitude editor. Any failure
 * to find or introspect the class becomes an Error.
 */
package ilog.views.maps.projection;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The base BeanInfo of the projections. The bean class is the name of the
 * BeanInfo class without its "BeanInfo" suffix; its properties are found by
 * introspection, and the central parallel is edited with {@link IlvLatitudeEditor}.
 */
public class IlvProjectionBeanInfo extends SimpleBeanInfo {
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        String name = getClass().getName();
        try {
            // The bean class name comes from the runtime class of this BeanInfo. For example,
            // IlvRobinsonProjectionBeanInfo yields IlvRobinsonProjection. Used as is, this class
            // itself yields IlvProjection.
            Class beanClass = Class.forName(name.substring(0, name.length() - "BeanInfo".length()));
            PropertyDescriptor[] result = Introspector.getBeanInfo(beanClass,
                Introspector.IGNORE_IMMEDIATE_BEANINFO).getPropertyDescriptors();
            for (PropertyDescriptor pd : result)
                if (pd.getName().equals("centralParallel"))
                    pd.setPropertyEditorClass(IlvLatitudeEditor.class);
            return result;
        } catch (ClassNotFoundException | IntrospectionException e) {
            // Both checked exceptions become an unchecked Error, because getPropertyDescriptors
            // cannot declare them.
            throw new Error(e.toString());
        }
    }
}
