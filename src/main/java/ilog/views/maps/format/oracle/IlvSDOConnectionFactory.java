package ilog.views.maps.format.oracle;

/**
 * Makes an {@link IlvSDOConnection} connect, for example by asking the user
 * for the missing connection parameters.
 * @see IlvSDOConnection#SetConnectionFactory
 */
public interface IlvSDOConnectionFactory {

    /**
     * Connects the given connection, or lets the user do it.
     */
    void makeConnection(IlvSDOConnection connection);
}
