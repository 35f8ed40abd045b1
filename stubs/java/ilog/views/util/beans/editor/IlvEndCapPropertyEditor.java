// Stand-in for the framework's end cap property editor (ilog.views.util.beans.editor.IlvEndCapPropertyEditor).
package ilog.views.util.beans.editor;

import java.awt.BasicStroke;

/**
 * Edits a line end cap among the <code>BasicStroke</code> values.
 */
public class IlvEndCapPropertyEditor extends IlvCompatTaggedIntValueEditor
{
    protected String[] createTags()
    {
        return new String[] {"Butt", "Round", "Square"};
    }

    protected String[] createStringValues()
    {
        return new String[] {"java.awt.BasicStroke.CAP_BUTT", "java.awt.BasicStroke.CAP_ROUND",
            "java.awt.BasicStroke.CAP_SQUARE"};
    }

    protected int[] createIntValues()
    {
        return new int[] {BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE};
    }
}
