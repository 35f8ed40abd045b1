/*
 * Subclasses IOException, so callers already handling the reader's I/O failures catch server
 * errors too. The message and cause go to IOException unchanged.
 */
package ilog.views.maps.format.wms;

import java.io.IOException;

/**
 * An error reported by a WMS server (a service exception) or met while reading its answer.
 */
public class IlvWMSException extends IOException {
    /**
     * Creates an exception.
     * @param message The message, for a service exception the text the server gave.
     * @param cause The cause, or <code>null</code>.
     */
    public IlvWMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
