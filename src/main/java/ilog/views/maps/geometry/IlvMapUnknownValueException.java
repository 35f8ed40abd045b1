/*
 * Signals that a raster value cannot be given, because it is unknown or lies outside the raster.
 */
package ilog.views.maps.geometry;

/**
 * Thrown when a raster value is unknown or out of the raster.
 */
public class IlvMapUnknownValueException extends Exception {

    /**
     * Creates an exception with a message.
     */
    public IlvMapUnknownValueException(String message) {
        super(message);
    }
}
