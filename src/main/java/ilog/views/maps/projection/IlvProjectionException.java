/*
 * Gives every projection failure in this package one supertype below
 * IlvCoordinateTransformationException. The tolerance and unsupported-feature exceptions derive
 * from it and only pass their message up.
 */
package ilog.views.maps.projection;

import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

/**
 * The base class of the exceptions raised by projections. A projection failure is a coordinate
 * transformation failure, so callers that catch only
 * {@link IlvCoordinateTransformationException} also catch it.
 */
public class IlvProjectionException extends IlvCoordinateTransformationException {
    /** Creates the exception with no message. */
    public IlvProjectionException() {
        // The no-argument form hands a null message to the superclass.
        super(null);
    }

    /** Creates the exception with a message. */
    public IlvProjectionException(String message) {
        super(message);
    }
}
