/*
 * Signals that a coordinate could not be carried through a transform; IlvProjectionTransform wraps
 * projection failures in it, keeping their message.
 */
package ilog.views.maps.srs.coordtrans;

/**
 * Thrown when a coordinate cannot be transformed from one coordinate system to another.
 * The projection exceptions extend it.
 */
public class IlvCoordinateTransformationException extends Exception {

    /**
     * Creates an exception.
     * @param message The detail message.
     */
    public IlvCoordinateTransformationException(String message) {
        super(message);
    }
}
