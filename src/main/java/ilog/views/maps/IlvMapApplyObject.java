package ilog.views.maps;

import ilog.views.maps.beans.IlvMapLayer;

/**
 * An action applied to features, for instance by
 * {@link ilog.views.maps.datasource.IlvMapDataSource#mapIntersects}.
 */
public interface IlvMapApplyObject {

    /**
     * Applies the action to a feature.
     * @param feature The feature.
     * @param layer The map layer the feature belongs to.
     */
    void apply(IlvMapFeature feature, IlvMapLayer layer);
}
