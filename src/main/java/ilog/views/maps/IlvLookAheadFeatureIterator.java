package ilog.views.maps;

import java.io.IOException;

/**
 * A feature iterator that can tell the id of the next feature and skip it without reading it.
 */
public interface IlvLookAheadFeatureIterator extends IlvMapFeatureIterator {

    /**
     * Returns the id that the next feature read will have.
     */
    Object getNextFeatureId() throws IOException;

    /**
     * Skips the next feature.
     * @return <code>true</code> if a feature was skipped.
     */
    boolean skipNextFeature() throws IOException;
}
