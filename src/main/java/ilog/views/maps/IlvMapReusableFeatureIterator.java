package ilog.views.maps;

/**
 * A feature iterator that can be run again from its first feature.
 */
public interface IlvMapReusableFeatureIterator extends IlvMapFeatureIterator {

    /**
     * Restarts the iteration from the first feature.
     */
    void restart();
}
