/*
 * Checks SDOConnectionPanel on its own, with no dialog around it. A table and its spatial metadata
 * row are created over a direct connection so the panel has a layer to list. Pressing Connect with
 * a wrong password must show a refusal box and leave the panel unconnected. A second press with
 * the right password must build the URL from the entries, trim the password, list the layer and
 * disable Connect. press reuses the modal-answer helper of IlvMapExportDialogDisplayTest and
 * returns the box's message.
 */
package ilog.views.maps.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.format.oracle.IlvSDOConnection;

import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SDOConnectionPanelDisplayTest {

    /** Connect makes the connection the user entered and lists its layers; a refusal is shown. */
    @Test(timeout = 60000)
    public void connectsWithTheEntriesAndReportsARefusal() throws Exception {
        // the database of SID PANEL, with the layer TOWNS of scott
        IlvSDOConnection owner = new IlvSDOConnection("jdbc:oracle:thin:@localhost:1521:PANEL", "scott", "tiger");
        // This connection is made directly, not through the panel, only to prepare the table and
        // its metadata row.
        owner.createConnection();
        Connection c = owner.getConnection();
        c.createStatement().execute("CREATE TABLE TOWNS (NAME VARCHAR2(20), GEOMETRY MDSYS.SDO_GEOMETRY)");
        // The metadata row registers the GEOMETRY column of TOWNS with X and Y bounds, a tolerance
        // and a coordinate system; the panel lists layers from such rows.
        c.createStatement().execute("INSERT INTO USER_SDO_GEOM_METADATA VALUES ('TOWNS', 'GEOMETRY', MDSYS.SDO_DIM_ARRAY("
            + "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.005), MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.005)), 8307)");

        // The panel is never shown; find only walks its component tree.
        SDOConnectionPanel panel = new SDOConnectionPanel();
        JButton connect = IlvMapExportDialogDisplayTest.find(panel, JButton.class, b -> "Connect".equals(b.getText()));
        // a wrong password: the refusal is reported and the panel stays unconnected
        panel.setUser("scott");
        panel.setPassword("lion");
        panel.setHostName("db.example.com");
        panel.setHostPort("1521");
        panel.setSid("panel");
        // The refusal opens a modal box titled "Message", so the click goes through press, which
        // closes it and returns its text.
        String message = press(connect, "Message");
        // The message is also the assertion text, so a failure shows what was reported.
        assertTrue(message, message.startsWith("Could not connect to the database.\n( "));
        assertFalse(panel.isConnected());

        // the right password: the connection is made from the entries and the layers are listed
        panel.setPassword(" tiger ");
        // A successful connect opens no box, so a plain invokeAndWait click is enough here.
        SwingUtilities.invokeAndWait(connect::doClick);
        assertTrue(panel.isConnected());
        // The URL is built from host, port and SID as typed; the lower-case SID is kept as it is.
        assertEquals("jdbc:oracle:thin:@db.example.com:1521:panel", panel.getConnection().getUrl());
        assertEquals("tiger", panel.getConnection().getPassword());
        // The listed layer is named table.column from the metadata row.
        assertArrayEquals(new String[] {"TOWNS.GEOMETRY"}, panel.getLayerList());
        // Once connected, Connect is disabled.
        assertFalse(connect.isEnabled());
    }

    /**
     * Presses b on the event thread; a second thread waits (10 s at most) for the modal dialog
     * titled title, notes the message of its option pane and closes it.
     */
    private static String press(JButton b, String title) throws Exception {
        // A one-element array carries the message out of the lambda that runs on the event thread.
        String[] message = new String[1];
        IlvMapExportDialogDisplayTest.answer(b, title, w -> {
            message[0] = String.valueOf(
                IlvMapExportDialogDisplayTest.find(w, JOptionPane.class, null).getMessage());
            // Disposing the window closes the modal box, which lets the blocked click return
            // before message[0] is read.
            w.dispose();
        });
        return message[0];
    }
}
