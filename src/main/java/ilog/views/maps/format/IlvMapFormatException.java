/*
 * Lets format errors be caught or declared together with other I/O errors.
 */
package ilog.views.maps.format;

import java.io.IOException;

/**
 * Thrown when the data read by a map reader does not follow its format.
 */
public class IlvMapFormatException extends IOException {

    /**
     * Creates an exception with the given message.
     */
    public IlvMapFormatException(String message) {
        super(message);
    }
}
