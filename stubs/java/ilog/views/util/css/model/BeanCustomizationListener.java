// Stand-in for the framework's listener told before CSS declarations change bean properties.
package ilog.views.util.css.model;

import java.beans.PropertyDescriptor;

/**
 * Told by {@link IlvBeansInterpretation} before it sets a property from a declaration.
 */
public interface BeanCustomizationListener {

    /**
     * Called before a property is set.
     * @param bean The bean the declarations are applied to.
     * @param target The object that owns the property: the bean, or the value of a bean
     *        property for a dotted name such as <code>lineRenderingStyle.foreground</code>.
     * @param property The property about to be set on <code>target</code>.
     */
    void propertyWillChange(Object bean, Object target, PropertyDescriptor property);
}
