package ilog.views.maps.projection;

/**
 * The base class of the exceptions raised by projections.
 */
public class IlvProjectionException extends Exception {
    /** Creates the exception with no message. */
    public IlvProjectionException() {
        super();
    }

    /** Creates the exception with a message. */
    public IlvProjectionException(String message) {
        super(message);
    }
}
