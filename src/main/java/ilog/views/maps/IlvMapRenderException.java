/*
 * A checked exception raised when a feature cannot be turned into a graphic, with an optional
 * message.
 */
package ilog.views.maps;

/**
 * Thrown when a feature cannot be turned into a graphic.
 */
public class IlvMapRenderException extends Exception {

    /**
     * Creates an exception without message.
     */
    public IlvMapRenderException() {
        super();
    }

    /**
     * Creates an exception with a message.
     */
    public IlvMapRenderException(String message) {
        super(message);
    }
}
