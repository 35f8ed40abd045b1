/*
 * Signals that a single point cannot be projected or unprojected. The projections here throw it
 * for far-side points, antipodes, off-map inverses and a Newton iteration that fails to converge.
 * Its constructors only pass the message up.
 */
package ilog.views.maps.projection;

/**
 * Raised when a point does not meet the conditions of a projection. Like every projection
 * exception, it is a coordinate transformation failure, so renderers may report it as such.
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
