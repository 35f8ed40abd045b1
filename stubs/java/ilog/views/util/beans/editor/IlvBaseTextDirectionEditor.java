// Stand-in for the framework's base text direction editor (ilog.views.util.beans.editor.IlvBaseTextDirectionEditor).
package ilog.views.util.beans.editor;

/**
 * Edits a base text direction: 513 inherited, 514 that of the component, 516 left to right,
 * 520 right to left.
 */
public class IlvBaseTextDirectionEditor extends IlvCompatTaggedIntValueEditor
{
    protected String[] createTags()
    {
        return new String[] {"Inherited", "Component", "LeftToRight", "RightToLeft"};
    }

    protected String[] createStringValues()
    {
        return new String[] {"513", "514", "516", "520"};
    }

    protected int[] createIntValues()
    {
        return new int[] {513, 514, 516, 520};
    }
}
