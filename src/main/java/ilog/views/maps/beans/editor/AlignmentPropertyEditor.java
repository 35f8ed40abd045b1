/*
 * Lets a bean property hold a horizontal alignment by choosing among three named options, each
 * tied to a SwingConstants value and to the text of that constant's qualified name. The three
 * create methods supply parallel arrays to the tagged-int editor base class.
 */
package ilog.views.maps.beans.editor;

import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.beans.editor.IlvCompatTaggedIntValueEditor;

/**
 * A PropertyEditor for alignment properties.
 */
public class AlignmentPropertyEditor
    extends IlvCompatTaggedIntValueEditor
{
    /**
     * Constructor.
     */
    public AlignmentPropertyEditor() {
        super(IlvLocaleUtil.getCurrentLocale(), true);
    }

    /**
     * Tag i, string value i and int value i describe the same choice, so all three arrays must
     * keep this order and the same length.
     */
    protected String[] createTags() {
        return new String[] {"Left", "Right", "Center"};
    }

    protected String[] createStringValues() {
        return new String[] {
            "javax.swing.SwingConstants.LEFT",
            "javax.swing.SwingConstants.RIGHT",
            "javax.swing.SwingConstants.CENTER"
        };
    }
    
    protected int[] createIntValues() {
        // The ints are read from SwingConstants, so they follow whatever that class defines.
        return new int[] {
            javax.swing.SwingConstants.LEFT,
            javax.swing.SwingConstants.RIGHT,
            javax.swing.SwingConstants.CENTER
        };
    }
}
