// Stand-in for the framework's record of bean property values changed by CSS, to undo them.
package ilog.views.util.cssbeans;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per bean, the values that properties had before style sheet declarations changed
 * them, so that the bean can be restored.
 */
public class BeanState {

    private final Map<Object, List<Object[]>> saved = new IdentityHashMap<Object, List<Object[]>>();

    /**
     * Records the current value of a property, unless it is already recorded for this bean.
     * @param bean The bean the declarations are applied to.
     * @param target The object that owns the property (the bean or one of its property values).
     * @param property The property.
     */
    public void saveProperty(Object bean, Object target, PropertyDescriptor property) {
        List<Object[]> list = saved.computeIfAbsent(bean, b -> new ArrayList<Object[]>());
        for (Object[] entry : list) {
            if (entry[0] == target && entry[1].equals(property)) {
                return;
            }
        }
        try {
            list.add(new Object[] { target, property, property.getReadMethod().invoke(target) });
        } catch (Exception e) {
            // A property that cannot be read cannot be restored.
        }
    }

    /**
     * Sets back the recorded values of a bean, the last recorded first.
     * @param keep If <code>false</code>, the records are dropped afterwards.
     */
    public void restoreBean(Object bean, boolean keep) {
        List<Object[]> list = keep ? saved.get(bean) : saved.remove(bean);
        if (list == null) {
            return;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            Object[] entry = list.get(i);
            try {
                ((PropertyDescriptor) entry[1]).getWriteMethod().invoke(entry[0], entry[2]);
            } catch (Exception e) {
                // Left as the declarations set it.
            }
        }
    }
}
