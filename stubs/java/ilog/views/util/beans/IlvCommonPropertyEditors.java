// Stand-in for the framework's registration of the common property editors (colors here).
package ilog.views.util.beans;

import java.awt.Color;
import java.awt.Paint;
import java.beans.PropertyEditorSupport;
import java.util.Locale;

/**
 * Registers property editors for the common value classes that java.beans does not convert
 * from style sheet text: colors and paints, written as a name (<code>red</code>) or in
 * hexadecimal (<code>#ff0000</code>).
 */
public class IlvCommonPropertyEditors {

    private static boolean initialized;

    /**
     * Registers the editors.
     * @param force If <code>false</code>, nothing is done when the editors are already registered.
     */
    public static synchronized void initializePropertyEditors(boolean force) {
        if (initialized && !force) {
            return;
        }
        IlvPropertyEditorManager.registerEditor(Color.class, ColorEditor.class);
        IlvPropertyEditorManager.registerEditor(Paint.class, ColorEditor.class);
        initialized = true;
    }

    /**
     * Converts color names and hexadecimal values.
     */
    public static class ColorEditor extends PropertyEditorSupport {

        @Override
        public void setAsText(String text) {
            text = text.trim();
            if (text.startsWith("#")) {
                setValue(Color.decode(text));
                return;
            }
            try {
                setValue(Color.class.getField(text.toUpperCase(Locale.ROOT)).get(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Unknown color " + text);
            }
        }
    }
}
