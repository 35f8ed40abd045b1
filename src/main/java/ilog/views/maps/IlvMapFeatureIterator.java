package ilog.views.maps;

import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.IOException;

/**
 * An iterator over the features of a map source (a file reader, a database query...).
 */
public interface IlvMapFeatureIterator {

    /**
     * Returns the next feature, or <code>null</code> when there are no more features.
     * The returned object may be reused by the next call.
     */
    IlvMapFeature getNextFeature() throws IOException;

    /**
     * Releases the resources held by this iterator.
     */
    void dispose();

    /**
     * Returns the coordinate system of the features, or <code>null</code> if unknown.
     */
    IlvCoordinateSystem getCoordinateSystem();

    /**
     * Returns the renderer that suits the features of this iterator, or <code>null</code>.
     */
    IlvFeatureRenderer getDefaultFeatureRenderer();

    /**
     * Returns the upper left corner of the features' extent.
     */
    IlvCoordinate getUpperLeftCorner();

    /**
     * Returns the lower right corner of the features' extent.
     */
    IlvCoordinate getLowerRightCorner();

    /**
     * Tells whether the features are located on the Earth.
     */
    boolean isGeoreferenced();
}
