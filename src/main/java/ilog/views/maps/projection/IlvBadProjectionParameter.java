/*
 * A checked projection exception carrying a message; IlvConicProjection throws it for secant
 * latitudes that fail its check.
 */
package ilog.views.maps.projection;

/**
 * Raised when a projection parameter is wrong.
 */
public class IlvBadProjectionParameter extends IlvProjectionException {
    /** Creates the exception with a message. */
    public IlvBadProjectionParameter(String message) {
        super(message);
    }
}
