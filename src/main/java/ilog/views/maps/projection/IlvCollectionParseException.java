/*
 * A checked exception carrying a message, used when an ellipsoid or datum collection fails to
 * parse.
 */
package ilog.views.maps.projection;

/**
 * Raised when an ellipsoid or datum collection cannot be parsed.
 */
public class IlvCollectionParseException extends Exception {
    /** Creates the exception with a message. */
    public IlvCollectionParseException(String message) {
        super(message);
    }
}
