package ilog.views.maps.projection;

import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

/**
 * Raised when a point does not meet the conditions of a projection. It is a coordinate
 * transformation failure, so renderers may report it as such.
 */
public class IlvToleranceConditionException extends IlvCoordinateTransformationException {
    /** Creates the exception with no message. */
    public IlvToleranceConditionException() {
        super(null);
    }

    /** Creates the exception with a message. */
    public IlvToleranceConditionException(String message) {
        super(message);
    }
}
