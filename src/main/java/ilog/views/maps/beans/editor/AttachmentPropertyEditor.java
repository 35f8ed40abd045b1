/*
 * Lets a bean property hold a label attachment direction by choosing among nine named positions,
 * each tied to an IlvDirection constant and to the text of that constant's qualified name. The
 * three create methods supply parallel arrays to the tagged-int editor base class.
 */
package ilog.views.maps.beans.editor;

import ilog.views.IlvDirection;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.beans.editor.IlvCompatTaggedIntValueEditor;

/**
 * A PropertyEditor for text attachment properties.
 */
public class AttachmentPropertyEditor
    extends IlvCompatTaggedIntValueEditor
{
    /**
     * Constructor.
     */
    public AttachmentPropertyEditor() {
        super(IlvLocaleUtil.getCurrentLocale(), true);
    }

    /**
     * Position matters: the tag at index i names the same choice as string value i and int value
     * i, so an entry added or moved here must be added or moved in both other arrays too.
     */
    protected String[] createTags() {
        return new String[] {
            "Center","Top","Bottom","Left","Right",
            "TopLeft","TopRight","BottomLeft","BottomRight"
        };
    }

    /**
     * Each string is the qualified constant name for the int at the same index in createIntValues.
     */
    protected String[] createStringValues() {
        return new String[] {
            "ilog.views.IlvDirection.Center",
            "ilog.views.IlvDirection.Top",
            "ilog.views.IlvDirection.Bottom",
            "ilog.views.IlvDirection.Left",
            "ilog.views.IlvDirection.Right",
            "ilog.views.IlvDirection.TopLeft",
            "ilog.views.IlvDirection.TopRight",
            "ilog.views.IlvDirection.BottomLeft",
            "ilog.views.IlvDirection.BottomRight"
        };
    }
    
    protected int[] createIntValues() {
        // These ints are read from IlvDirection, so they follow that class rather than being fixed
        // here.
        return new int[] {
            IlvDirection.Center, IlvDirection.Top, IlvDirection.Bottom,
            IlvDirection.Left, IlvDirection.Right,
            IlvDirection.TopLeft, IlvDirection.TopRight,
            IlvDirection.BottomLeft, IlvDirection.BottomRight
        };
    }
}
