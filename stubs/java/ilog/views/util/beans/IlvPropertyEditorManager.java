// Stand-in for the framework's property editor registry; hands on to java.beans.PropertyEditorManager.
package ilog.views.util.beans;

import java.beans.PropertyEditorManager;

/**
 * Registers the property editors used to convert text to property values.
 */
public class IlvPropertyEditorManager {

    /**
     * Registers an editor class for a value class.
     */
    public static void registerEditor(Class<?> targetType, Class<?> editorClass) {
        PropertyEditorManager.registerEditor(targetType, editorClass);
    }
}
