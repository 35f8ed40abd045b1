// Stand-in for the framework's font property editor (ilog.views.util.beans.editor.IlvFontPropertyEditor).
package ilog.views.util.beans.editor;

import java.awt.Font;
import java.beans.PropertyEditorSupport;

/**
 * Edits a font as text in the form read by <code>Font.decode</code>: <code>Dialog-BOLD-12</code>.
 */
public class IlvFontPropertyEditor extends PropertyEditorSupport
{
    @Override
    public String getAsText()
    {
        Font f = (Font) getValue();
        if (f == null) {
            return "null";
        }
        String style = f.isBold() ? (f.isItalic() ? "BOLDITALIC" : "BOLD")
            : f.isItalic() ? "ITALIC" : "PLAIN";
        return f.getName() + "-" + style + "-" + f.getSize();
    }

    @Override
    public void setAsText(String text)
    {
        setValue(text == null || "null".equals(text) ? null : Font.decode(text));
    }
}
