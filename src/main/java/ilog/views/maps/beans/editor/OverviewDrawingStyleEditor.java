/*
 * Supplies the tag, string and integer tables that the tagged-int editor base class uses to edit
 * the drawing style of the overview rectangle.
 */
package ilog.views.maps.beans.editor;

import ilog.views.util.beans.editor.IlvCompatTaggedIntValueEditor;

/**
 * A PropertyEditor class for the drawing style of the overview's visible-area rectangle.
 */
public class OverviewDrawingStyleEditor extends IlvCompatTaggedIntValueEditor {

    /**
     * The three arrays are parallel, so index i of each describes one choice, as in "Simple"
     * paired with 0.
     */
    final static String styleTags[] = {"Simple", "Complex"};
    final static String styleStringValues[] = {
        "ilog.views.interactor.IlvManagerMagViewInteractor.DRAW_MAGNIFIER_SIMPLE",
        "ilog.views.interactor.IlvManagerMagViewInteractor.DRAW_MAGNIFIER_COMPLEX"
    };
    final static int styleIntValues[] = {0, 1};

    protected String[] createTags() {
        return styleTags;
    }

    protected String[] createStringValues() {
        return styleStringValues;
    }

    protected int[] createIntValues() {
        return styleIntValues;
    }
}
