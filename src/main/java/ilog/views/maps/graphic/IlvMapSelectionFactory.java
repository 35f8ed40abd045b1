/*
 * Records on a graphic, as a property, whether its points may be edited interactively.
 */
package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;

/**
 * Marks map graphics whose points can be edited interactively. The number of points an edition
 * may leave is bounded by the graphic properties
 * <code>_IlvMapsPolyPointEditionMinimumPoints</code> and
 * <code>_IlvMapsPolyPointEditionMaximumPoints</code> (Integers), read by the edition code.
 */
public final class IlvMapSelectionFactory
{
    /** The graphic property marking an editable graphic. */
    static final String EDITABLE_PROPERTY = "_IlvMapsEditable";

    private IlvMapSelectionFactory()
    {
    }

    /**
     * Sets whether the points of a graphic can be edited.
     */
    public static void setEditable(IlvGraphic graphic, boolean editable)
    {
        // false stores null rather than Boolean.FALSE, so a graphic never marked and one unmarked
        // look the same to code reading the property.
        graphic.setProperty(EDITABLE_PROPERTY, editable ? Boolean.TRUE : null);
    }
}
