/*
 * Lets a bean property choose one of four compass needle styles, each shown by a tag, matched to a
 * qualified constant name and stored as an int. The arrays are built once as statics and handed to
 * the tagged-int editor base class.
 */
package ilog.views.maps.beans.editor;

import ilog.views.util.beans.editor.IlvCompatTaggedIntValueEditor;

/**
 * A PropertyEditor class for compass needle styles.
 */
public class CompassNeedleStyleEditor extends IlvCompatTaggedIntValueEditor {


    /**
     * Index i of the tag, string and int arrays names one style, so the three must stay aligned
     * and equal in length.
     */
    final static String needleStyleTags[] =
    {"Simple arrow", "Compass needle", "Cross", "Compass rose"};
    final static String needleStyleStringValues[] =
    {
        "ilog.views.maps.beans.IlvCompass.NEEDLE_STYLE_SIMPLE", 
	"ilog.views.maps.beans.IlvCompass.NEEDLE_STYLE_COMPASS",
	"ilog.views.maps.beans.IlvCompass.NEEDLE_STYLE_CROSS",
        "ilog.views.maps.beans.IlvCompass.NEEDLE_STYLE_COMPASS_ROSE"
    };
    /**
     * Written as literals 0 to 3 rather than read from the constants named above, so they must be
     * kept in step with those constants by hand.
     */
    final static int needleStyleIntValues[] = { 0, 1, 2, 3 };

    
    /**
     * Each call returns the same static array instance, so a change made to it by a caller affects
     * every editor of this class.
     */
    protected String[] createTags() {
        return needleStyleTags;
    }

    protected String[] createStringValues() {
        return needleStyleStringValues;
    }

    protected int[] createIntValues() {
        return needleStyleIntValues;
    }
}
