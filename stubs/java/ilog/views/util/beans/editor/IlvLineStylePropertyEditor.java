// Stand-in for the framework's line style property editor (ilog.views.util.beans.editor.IlvLineStylePropertyEditor).
package ilog.views.util.beans.editor;

import java.beans.PropertyEditorSupport;

/**
 * Edits a dash pattern (a float array) as comma-separated lengths; an empty text is a solid
 * line (<code>null</code>).
 */
public class IlvLineStylePropertyEditor extends PropertyEditorSupport
{
    @Override
    public String getAsText()
    {
        float[] d = (float[]) getValue();
        StringBuilder b = new StringBuilder();
        for (int i = 0; d != null && i < d.length; i++) {
            b.append(i == 0 ? "" : ",").append(d[i]);
        }
        return b.toString();
    }

    @Override
    public void setAsText(String text)
    {
        if (text == null || text.trim().isEmpty()) {
            setValue(null);
            return;
        }
        String[] parts = text.split(",");
        float[] d = new float[parts.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = Float.parseFloat(parts[i].trim());
        }
        setValue(d);
    }
}
