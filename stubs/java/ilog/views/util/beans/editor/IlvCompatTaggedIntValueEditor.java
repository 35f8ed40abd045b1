// Stand-in for the framework's editor of int properties chosen among named values (ilog.views.util.beans.editor.IlvCompatTaggedIntValueEditor).
package ilog.views.util.beans.editor;

import java.beans.PropertyEditorSupport;
import java.util.Locale;

/**
 * Edits an int property chosen among named values. Subclasses give three parallel arrays: the
 * tags shown, the Java expressions of the values, and the values.
 */
public abstract class IlvCompatTaggedIntValueEditor extends PropertyEditorSupport
{
    private String[] tags;
    private String[] strings;
    private int[] values;

    public IlvCompatTaggedIntValueEditor()
    {
    }

    /**
     * Creates the editor; the locale and the flag telling whether the tags are localized are
     * not used by the stand-in, whose tags are the ones given.
     */
    public IlvCompatTaggedIntValueEditor(Locale locale, boolean localized)
    {
    }

    /** Returns the tags shown for the values. */
    protected abstract String[] createTags();

    /** Returns the Java expressions of the values. */
    protected abstract String[] createStringValues();

    /** Returns the values. */
    protected abstract int[] createIntValues();

    private int index()
    {
        if (tags == null) {
            tags = createTags();
            strings = createStringValues();
            values = createIntValues();
        }
        Object v = getValue();
        for (int i = 0; i < values.length; i++) {
            if (v instanceof Integer && (Integer) v == values[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String[] getTags()
    {
        index();
        return tags.clone();
    }

    @Override
    public String getAsText()
    {
        int i = index();
        return i < 0 ? String.valueOf(getValue()) : tags[i];
    }

    @Override
    public void setAsText(String text)
    {
        index();
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].equals(text)) {
                setValue(Integer.valueOf(values[i]));
                return;
            }
        }
        setValue(Integer.valueOf(text.trim()));
    }

    @Override
    public String getJavaInitializationString()
    {
        int i = index();
        return i < 0 ? String.valueOf(getValue()) : strings[i];
    }
}
