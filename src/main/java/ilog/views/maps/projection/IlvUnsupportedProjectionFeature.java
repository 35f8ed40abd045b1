/*
 * Signals a request for something a projection cannot do at all, as opposed to one point failing.
 * Its constructors only pass the message up.
 */
package ilog.views.maps.projection;

/**
 * Raised when a projection does not support a feature, such as an inverse or an ellipsoid.
 */
public class IlvUnsupportedProjectionFeature extends IlvProjectionException {
    /** Creates the exception with no message. */
    public IlvUnsupportedProjectionFeature() {
        super();
    }

    /** Creates the exception with a message. */
    public IlvUnsupportedProjectionFeature(String message) {
        super(message);
    }
}
