/*
 * Supplies the tagged-int editor base with three tables describing each scale style: a display
 * label, the Java source text of its bean constant, and its integer code.
 */
package ilog.views.maps.beans.editor;

import ilog.views.util.beans.editor.IlvCompatTaggedIntValueEditor;

/**
 * ScaleStyleEditor is a PropertyEditor that allows choosing a scale style value.
 */
public class ScaleStyleEditor
    extends IlvCompatTaggedIntValueEditor
{
    /**
     * The three arrays are matched by index and must keep the same length and order; for example
     * entry 2 pairs "Dash Even" with DASH_SCALE_EVEN and code 1.
     */
    static final String[] labels = { "Simple Center",
				     "Simple bottom",
				     "Dash Even",
				     "Dash Odd",
				     "Double Dash Even",
				     "Double Dash Odd",
				     "Three Labels",
				     "Unique Label",
				     "Scale Empty",
				     "Double Scale Empty" };

    static final String[] beanConstants =
	{ "ilog.views.maps.beans.IlvScaleBar.SIMPLE_SCALE_CENTER",
	  "ilog.views.maps.beans.IlvScaleBar.SIMPLE_SCALE_BOTTOM",
	  "ilog.views.maps.beans.IlvScaleBar.DASH_SCALE_EVEN",
	  "ilog.views.maps.beans.IlvScaleBar.DASH_SCALE_ODD",
	  "ilog.views.maps.beans.IlvScaleBar.DOUBLE_DASH_SCALE_EVEN",
	  "ilog.views.maps.beans.IlvScaleBar.DOUBLE_DASH_SCALE_ODD",
	  "ilog.views.maps.beans.IlvScaleBar.THREE_LABELS",
	  "ilog.views.maps.beans.IlvScaleBar.UNIQUE_LABEL",
	  "ilog.views.maps.beans.IlvScaleBar.SCALE_EMPTY",
	  "ilog.views.maps.beans.IlvScaleBar.DOUBLE_SCALE_EMPTY" };

    /**
     * Codes are not in ascending order, so a style's position in these arrays, not its code value,
     * ties it to its label.
     */
    static final int[] intCodes = { 0,
				    5,
				    1,
				    3,
				    2,
				    4,
				    11,
				    10,
				    6,
				    7 };

    protected String[] createTags() {
	return labels;
    }

    protected String[] createStringValues() {
	return beanConstants;
    }

    protected int[] createIntValues() {
	return intCodes;
    }
}
