/*
 * Lets CSS customization keep an undo record: before each property change it saves the current
 * value into the shared BeanState. restoreBean can then put the bean back as it was.
 */
package ilog.views.maps;

import ilog.views.util.css.model.BeanCustomizationListener;
import ilog.views.util.cssbeans.BeanState;

import java.beans.PropertyDescriptor;

/**
 * Records in a {@link BeanState} the value each property had before a CSS declaration
 * changed it, so that {@link BeanState#restoreBean} can undo the declarations.
 */
final class MapBeanCustomizationListener implements BeanCustomizationListener {

    private final BeanState state;

    /**
     * Creates a listener that records into the given state.
     */
    MapBeanCustomizationListener(BeanState state) {
        this.state = state;
    }

    @Override
    public void propertyWillChange(Object bean, Object target, PropertyDescriptor property) {
        // Runs before the property is changed, so the value saved is the old one.
        state.saveProperty(bean, target, property);
    }
}
