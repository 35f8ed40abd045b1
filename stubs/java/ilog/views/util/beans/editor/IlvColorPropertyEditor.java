// Stand-in for the framework's color property editor (ilog.views.util.beans.editor.IlvColorPropertyEditor).
package ilog.views.util.beans.editor;

import java.awt.Color;
import java.beans.PropertyEditorSupport;

/**
 * Edits a color as text: <code>#rrggbb</code>, or <code>#aarrggbb</code> when not opaque.
 */
public class IlvColorPropertyEditor extends PropertyEditorSupport
{
    @Override
    public String getAsText()
    {
        Object v = getValue();
        if (!(v instanceof Color)) {
            return v == null ? "null" : v.toString();
        }
        Color c = (Color) v;
        return c.getAlpha() == 255 ? String.format("#%06x", c.getRGB() & 0xffffff)
            : String.format("#%08x", c.getRGB());
    }

    @Override
    public void setAsText(String text)
    {
        if (text == null || "null".equals(text.trim())) {
            setValue(null);
            return;
        }
        String s = text.trim().replace("#", "");
        setValue(new Color((int) Long.parseLong(s, 16), s.length() > 6));
    }

    @Override
    public String getJavaInitializationString()
    {
        Color c = (Color) getValue();
        return c == null ? "null"
            : "new java.awt.Color(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ","
                + c.getAlpha() + ")";
    }
}
