// Stand-in for the framework's exception about style sheets that cannot be read or parsed.
package ilog.views.util.styling;

/**
 * Thrown when a style sheet cannot be found, read or parsed.
 */
public class IlvStylingException extends Exception {

    /**
     * Creates an exception with a message.
     */
    public IlvStylingException(String message) {
        super(message);
    }
}
