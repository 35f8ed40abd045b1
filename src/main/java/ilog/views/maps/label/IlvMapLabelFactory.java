package ilog.views.maps.label;

import ilog.views.IlvGraphic;

/**
 * Makes the labels of the graphic objects of a labeled layer.
 * @see IlvMapDefaultLabeler#setLabelFactory(IlvMapLabelFactory)
 */
public interface IlvMapLabelFactory
{
    /**
     * Returns the labels of a graphic object, or <code>null</code> if it has none.
     */
    IlvMapLabelingLabel[] getGisLabel(IlvGraphic object);
}
