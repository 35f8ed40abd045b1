/*
 * Lets a bean property choose between a Cartesian and a DMS coordinate display mode, pairing each
 * tag with a qualified constant name and an int held in static arrays.
 */
package ilog.views.maps.beans.editor;

import ilog.views.util.beans.editor.IlvCompatTaggedIntValueEditor;

public class CoordinateDisplayModeEditor extends IlvCompatTaggedIntValueEditor
{
    final static String[] displayModeTags =
    {"Cartesian mode", "DMS mode"};
    
    final static String[] displayModeStringValues =
    {
        "ilog.views.maps.beans.IlvJCoordinateViewer.CARTESIAN_MODE",
        "ilog.views.maps.beans.IlvJCoordinateViewer.DMS_MODE"
    };
    
    /**
     * Literals whose index matches the tags, so 0 is Cartesian and 1 is DMS; they are not read
     * from the named constants.
     */
    final static int[] displayModeIntValues = { 0, 1 };
    
    protected String[] createTags() {
        return displayModeTags;
    }

    protected String[] createStringValues() {
        return displayModeStringValues;
    }

    protected int[] createIntValues() {
        return displayModeIntValues;
    }
    
}
