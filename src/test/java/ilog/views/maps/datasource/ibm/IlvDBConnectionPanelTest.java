/*
 * Drives the DB2 and Informix connection panels the way a user would: it fills host, port,
 * database, user and password, then checks that the Connect button turns on only once the password
 * completes the entries. It then clicks the button and inspects the connection info the panel
 * built. The host is typed with surrounding spaces, which must be trimmed in the info.
 */
package ilog.views.maps.datasource.ibm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.datasource.ibm.db2.IlvDB2ConnectionInfo;
import ilog.views.maps.datasource.ibm.informix.IlvInformixConnectionInfo;

import java.util.Arrays;

import javax.swing.JButton;

import org.junit.Test;

public class IlvDBConnectionPanelTest {

    /** The user's entries in the DB2 and Informix panels fill a connection info of
     *  the kind of the panel; the Connect button, enabled once they are complete, connects. */
    @Test
    public void fillsConnectionInfoFromEntries() throws Exception {
        SpatialDb.fill();
        for (IlvDBAbstractConnectionPanel panel : new IlvDBAbstractConnectionPanel[] {
                 new IlvDB2ConnectionPanel(), new IlvInformixConnectionPanel()}) {
            // The Connect button is the first component of the panel's button panel.
            JButton connect = (JButton)panel.buttonPanel.getComponent(0);
            panel.setHostName(" 127.0.0.1 ");
            panel.setHostPort(SpatialDb.PORT);
            panel.setDatabaseName(SpatialDb.DB);
            panel.setUser(SpatialDb.USER);
            // With every entry but the password set, Connect stays disabled.
            assertFalse(connect.isEnabled());
            panel.setPassword(SpatialDb.PASSWORD);
            assertTrue(connect.isEnabled());
            // doClick runs the button's listeners on this thread, so the info is ready on the next
            // line.
            connect.doClick();

            IlvDBConnectionInfo info = panel.getDbConnectionInfo();
            assertEquals(panel instanceof IlvDB2ConnectionPanel
                         ? IlvDB2ConnectionInfo.class : IlvInformixConnectionInfo.class,
                         info.getClass());
            // The spaces around the host typed above are gone.
            assertEquals("127.0.0.1", info.getHostName());
            assertEquals(SpatialDb.PASSWORD, info.getPassword());
            // Listing tables succeeds, which needs the live connection the click made.
            assertTrue(Arrays.asList(info.getSpatiallyEnabledTableNames())
                       .contains("gis.towns.geom.SRID=32631"));
        }
    }
}
