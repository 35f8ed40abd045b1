/*
 * A checked exception that carries only a message, without a cause.
 */
package ilog.views.maps.format.oracle;

/**
 * An error in the Oracle Spatial data.
 */
public class IlvSDOException extends Exception {

    public IlvSDOException(String message) {
        super(message);
    }
}
