// Stand-in for the framework's line join property editor (ilog.views.util.beans.editor.IlvLineJoinPropertyEditor).
package ilog.views.util.beans.editor;

import java.awt.BasicStroke;

/**
 * Edits a line join among the <code>BasicStroke</code> values.
 */
public class IlvLineJoinPropertyEditor extends IlvCompatTaggedIntValueEditor
{
    protected String[] createTags()
    {
        return new String[] {"Miter", "Round", "Bevel"};
    }

    protected String[] createStringValues()
    {
        return new String[] {"java.awt.BasicStroke.JOIN_MITER", "java.awt.BasicStroke.JOIN_ROUND",
            "java.awt.BasicStroke.JOIN_BEVEL"};
    }

    protected int[] createIntValues()
    {
        return new int[] {BasicStroke.JOIN_MITER, BasicStroke.JOIN_ROUND, BasicStroke.JOIN_BEVEL};
    }
}
