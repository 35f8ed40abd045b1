// Stand-in for the framework's bean-info base (ilog.views.util.beans.IlvBeanInfo): builds java.beans descriptors.
package ilog.views.util.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A BeanInfo whose descriptors are built from attribute lists: pairs of a key and a value,
 * where "displayName", "shortDescription" and "propertyEditorClass" set the matching field and
 * any other key is stored with setValue (for example "resourceBundle" or "isContainer").
 */
public class IlvBeanInfo extends SimpleBeanInfo
{
    /**
     * Creates a bean descriptor for a class.
     */
    public static BeanDescriptor createBeanDescriptor(Class<?> beanClass, Object[] attributes)
    {
        BeanDescriptor d = new BeanDescriptor(beanClass);
        apply(d, attributes);
        return d;
    }

    /**
     * Creates the descriptor of a property of a class. The read method is the public
     * <code>get</code> or <code>is</code> method, the write method the public <code>set</code>
     * method when there is one: a property without a public setter is read-only.
     * @exception IllegalArgumentException If the class has no read method for the property.
     */
    public static PropertyDescriptor createPropertyDescriptor(Class<?> beanClass, String name,
                                                       Object[] attributes)
    {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method read = find(beanClass, "get" + cap, 0, null);
        if (read == null) {
            read = find(beanClass, "is" + cap, 0, null);
        }
        if (read == null) {
            throw new IllegalArgumentException("No read method for " + name + " in " + beanClass);
        }
        Method write = find(beanClass, "set" + cap, 1, read.getReturnType());
        try {
            PropertyDescriptor d = new PropertyDescriptor(name, read, write);
            apply(d, attributes);
            return d;
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    private static Method find(Class<?> c, String name, int n, Class<?> type)
    {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == n
                && !Modifier.isStatic(m.getModifiers())
                && (type == null || m.getParameterTypes()[0] == type)) {
                return m;
            }
        }
        return null;
    }

    private static void apply(FeatureDescriptor d, Object[] attributes)
    {
        for (int i = 0; attributes != null && i + 1 < attributes.length; i += 2) {
            String key = (String) attributes[i];
            Object value = attributes[i + 1];
            if ("displayName".equals(key)) {
                d.setDisplayName((String) value);
            } else if ("shortDescription".equals(key)) {
                d.setShortDescription((String) value);
            } else if ("propertyEditorClass".equals(key) && d instanceof PropertyDescriptor) {
                ((PropertyDescriptor) d).setPropertyEditorClass((Class<?>) value);
            } else {
                d.setValue(key, value);
            }
        }
    }

    /**
     * Returns, in a one-element array, the BeanInfo of the superclass of a class.
     */
    public static BeanInfo[] getSuperClassBeanInfo(Class<?> beanClass)
    {
        try {
            return new BeanInfo[] {Introspector.getBeanInfo(beanClass.getSuperclass())};
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Merges property descriptors: those of <code>superPds</code>, each replaced by the
     * descriptor of <code>pds</code> with the same name, then the other descriptors of
     * <code>pds</code>.
     * @param beanClass The class described.
     * @param sorted Whether the result is sorted by property name.
     */
    public static PropertyDescriptor[] mergePropertyDescriptors(Class<?> beanClass,
                                                                PropertyDescriptor[] superPds,
                                                                PropertyDescriptor[] pds,
                                                                boolean sorted)
    {
        List<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
        if (superPds != null) {
            result.addAll(Arrays.asList(superPds));
        }
        for (PropertyDescriptor pd : pds) {
            int i = 0;
            while (i < result.size() && !result.get(i).getName().equals(pd.getName())) {
                i++;
            }
            if (i < result.size()) {
                result.set(i, pd);
            } else {
                result.add(pd);
            }
        }
        if (sorted) {
            result.sort(Comparator.comparing(PropertyDescriptor::getName));
        }
        return result.toArray(new PropertyDescriptor[0]);
    }

    /**
     * Returns a copy of a property descriptor, to be changed without touching the original.
     */
    public static PropertyDescriptor GetClone(PropertyDescriptor pd)
    {
        try {
            PropertyDescriptor c =
                new PropertyDescriptor(pd.getName(), pd.getReadMethod(), pd.getWriteMethod());
            c.setPropertyEditorClass(pd.getPropertyEditorClass());
            c.setDisplayName(pd.getDisplayName());
            c.setShortDescription(pd.getShortDescription());
            c.setHidden(pd.isHidden());
            c.setExpert(pd.isExpert());
            c.setPreferred(pd.isPreferred());
            c.setBound(pd.isBound());
            for (java.util.Enumeration<String> e = pd.attributeNames(); e.hasMoreElements();) {
                String k = e.nextElement();
                c.setValue(k, pd.getValue(k));
            }
            return c;
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
}
