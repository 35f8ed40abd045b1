package ilog.views.maps.projection;

/**
 * Raised when a point does not meet the conditions of a projection.
 */
public class IlvToleranceConditionException extends IlvProjectionException {
    /** Creates the exception with no message. */
    public IlvToleranceConditionException() {
        super();
    }

    /** Creates the exception with a message. */
    public IlvToleranceConditionException(String message) {
        super(message);
    }
}
