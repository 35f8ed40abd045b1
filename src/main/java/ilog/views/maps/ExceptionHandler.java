package ilog.views.maps;

/**
 * Handles the exceptions that map code reports through
 * <code>IlvMapUtil.handleException</code>.
 * @see IlvMapUtil#setExceptionHandler
 */
public interface ExceptionHandler
{
    /**
     * Handles an exception, rethrowing it or another one to stop the caller.
     * @param exception The exception reported.
     * @exception Exception to pass the failure on to the caller.
     */
    void handle(Exception exception) throws Exception;
}
