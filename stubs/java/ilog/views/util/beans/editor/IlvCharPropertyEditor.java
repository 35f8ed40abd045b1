// Stand-in for the framework's character property editor (ilog.views.util.beans.editor.IlvCharPropertyEditor).
package ilog.views.util.beans.editor;

import java.beans.PropertyEditorSupport;

/**
 * Edits a character as a one-character text.
 */
public class IlvCharPropertyEditor extends PropertyEditorSupport
{
    @Override
    public String getAsText()
    {
        Object v = getValue();
        return v == null ? "" : v.toString();
    }

    @Override
    public void setAsText(String text)
    {
        if (text == null || text.length() != 1) {
            throw new IllegalArgumentException("One character expected: " + text);
        }
        setValue(Character.valueOf(text.charAt(0)));
    }
}
