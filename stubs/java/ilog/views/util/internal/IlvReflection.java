// Stand-in for the framework's reflection helpers (only arrayType is called).
package ilog.views.util.internal;

import java.lang.reflect.Array;

/**
 * Reflection helpers.
 */
public final class IlvReflection {

    private IlvReflection() {
    }

    /**
     * Returns the class of arrays of the given component class.
     */
    public static Class<?> arrayType(Class<?> componentType) {
        return Array.newInstance(componentType, 0).getClass();
    }
}
