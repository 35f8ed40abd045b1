/*
 * Reports a throwable to the user as soon as the object is constructed. The optional message and
 * the throwable's string form are joined by a newline. The text goes to a modal error dialog, or
 * to standard error when the environment is headless. The object keeps no state.
 */
package ilog.views.maps.beans;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Reports an exception to the user: in a message dialog, or on the error output when there is
 * no display.
 */
public class IlvExceptionMessage
{
    /**
     * Reports an exception.
     * @param exception The exception.
     * @param message A text telling what failed, or <code>null</code>.
     */
    public IlvExceptionMessage(Throwable exception, String message) {
        String text = message == null ? String.valueOf(exception)
            : message + "\n" + exception;
        if (GraphicsEnvironment.isHeadless())
            System.err.println(text);
        else
            JOptionPane.showMessageDialog(null, text, null, JOptionPane.ERROR_MESSAGE);
    }
}
