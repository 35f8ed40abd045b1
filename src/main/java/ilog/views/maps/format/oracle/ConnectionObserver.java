package ilog.views.maps.format.oracle;

import java.sql.SQLException;

/**
 * Told when the state of an {@link IlvSDOConnection} changes.
 */
public interface ConnectionObserver {

    /**
     * Called when the connection changes state; the state
     * {@link IlvSDOConnection#CONNECTED} means it is (again) connected.
     */
    void connectionUpdate(IlvSDOConnection connection, int state)
        throws SQLException;
}
