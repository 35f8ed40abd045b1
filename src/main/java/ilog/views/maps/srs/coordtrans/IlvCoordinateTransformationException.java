package ilog.views.maps.srs.coordtrans;

import ilog.views.maps.projection.IlvProjectionException;

/**
 * Thrown when a coordinate cannot be transformed from one coordinate system to another.
 */
public class IlvCoordinateTransformationException extends IlvProjectionException {

    /**
     * Creates an exception.
     * @param message The detail message.
     */
    public IlvCoordinateTransformationException(String message) {
        super(message);
    }
}
