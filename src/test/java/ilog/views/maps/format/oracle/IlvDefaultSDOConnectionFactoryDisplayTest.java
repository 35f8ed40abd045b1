/*
 * Drives the two connection dialogs the way a user would: the AWT one shown by
 * IlvDefaultSDOConnectionFactory and the Swing one shown by IlvDefaultSDOJConnectionFactory. Each
 * test gives makeConnection a connection whose details are missing or wrong. It then polls with
 * waitFor until the dialog shows and finds the dialog's fields and buttons by walking its
 * component tree with all. It edits the fields and presses the first button on the event thread. A
 * setup run once per class first creates the database with a known password, so a wrong password
 * is refused and the right one accepted. The assertions check the dialog's log, whether it is
 * visible and what was written back into the connection.
 */
package ilog.views.maps.format.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The connection dialogs fill a connection from the user's entries. */
public class IlvDefaultSDOConnectionFactoryDisplayTest {

    /**
     * All tests share one URL, so the database created once in createDatabase serves every one of
     * them.
     */
    private static final String URL = "jdbc:oracle:thin:@dbhost:1521:DIALOG";

    /**
     * Runs once before any test; if the first connection fails, the assertion stops the class,
     * since every test expects the database to exist with this password.
     */
    @BeforeClass
    public static void createDatabase() throws Exception {
        // the database is made with the first user's password
        assertTrue(new IlvSDOConnection(URL, "scott", "tiger").createConnection());
    }

    /**
     * The 30-second timeout ends the test if a dialog never appears or never closes, so a stuck
     * dialog cannot hang the run.
     */
    @Test(timeout = 30000)
    public void theAwtDialogReportsARefusedConnectionThenConnects() throws Exception {
        IlvDefaultSDOConnectionFactory factory = new IlvDefaultSDOConnectionFactory();
        // With a null password the factory has nothing to try, so it has to show the dialog.
        IlvSDOConnection c = new IlvSDOConnection(URL, "scott", null);
        factory.makeConnection(c);
        // makeConnection can return before the dialog appears, so the test polls for it instead of
        // reading the components at once.
        waitFor(() -> factory.getDialog().isShowing());
        // all returns components depth first in tree order, so indexes 0 to 3 hold only while the
        // dialog keeps this layout.
        List<TextComponent> fields = all(factory.getDialog(), TextComponent.class);
        // user, password, URL fields, then the log area
        assertEquals("scott", fields.get(0).getText());
        assertEquals(URL, fields.get(2).getText());
        Button connect = all(factory.getDialog(), Button.class).get(0);

        // A wrong password first: the dialog must stay open, log the refusal and leave the
        // connection without a JDBC connection.
        fields.get(1).setText("lion");
        press(connect);
        // press runs the listeners to completion through invokeAndWait, so the log is already
        // written when it is read here.
        String log = ((TextArea) fields.get(3)).getText();
        assertTrue(log, log.contains("\n** Wrong user name or password"));
        assertTrue(factory.getDialog().isShowing());
        assertNull(c.getConnection());

        // Now the right password: the dialog is expected to hide itself and to store both the open
        // connection and the typed password.
        fields.get(1).setText("tiger");
        press(connect);
        waitFor(() -> !factory.getDialog().isShowing());
        assertNotNull(c.getConnection());
        assertEquals("tiger", c.getPassword());
    }

    @Test(timeout = 30000)
    public void theAwtDialogOpensWhenStoredDetailsAreRefused() throws Exception {
        IlvDefaultSDOConnectionFactory factory = new IlvDefaultSDOConnectionFactory();
        // The stored password is wrong, so the factory's own attempt fails and the dialog opens
        // with that refusal already in its log.
        IlvSDOConnection c = new IlvSDOConnection(URL, "scott", "lion");
        factory.makeConnection(c);
        waitFor(() -> factory.getDialog().isShowing());
        String log = all(factory.getDialog(), TextArea.class).get(0).getText();
        assertTrue(log, log.contains("\n** Wrong user name or password"));
        assertNull(c.getConnection());
        // Hides the dialog on the event thread so that it does not stay on screen after the test.
        SwingUtilities.invokeAndWait(() -> factory.getDialog().setVisible(false));
    }

    @Test(timeout = 30000)
    public void theSwingDialogFillsAnEmptyConnection() throws Exception {
        IlvDefaultSDOJConnectionFactory factory = new IlvDefaultSDOJConnectionFactory();
        // Every detail is null, so the URL, user and password must all come from the dialog.
        IlvSDOConnection c = new IlvSDOConnection(null, null, null);
        factory.makeConnection(c);
        waitFor(() -> factory.getDialog().isShowing());
        List<JTextField> fields = all(factory.getDialog(), JTextField.class);
        // The Swing fields are edited and the button is clicked on the event thread; doClick fires
        // the button's action listeners.
        SwingUtilities.invokeAndWait(() -> {
            // The spaces around the name check that the dialog trims the user, which is later
            // expected to read "scott".
            fields.get(0).setText(" scott ");
            fields.get(1).setText("tiger");
            fields.get(2).setText(URL);
            all(factory.getDialog(), JButton.class).get(0).doClick();
        });
        waitFor(() -> !factory.getDialog().isShowing());
        assertNotNull(c.getConnection());
        assertEquals("scott", c.getUser());
        assertEquals(URL, c.getUrl());
        // isClosed being false shows that the connection handed back is live, not merely set.
        assertFalse(c.getConnection().isClosed());
    }

    /** Presses an AWT button on the event thread. */
    private static void press(Button b) throws Exception {
        // The test calls the listeners directly instead of posting an event, so the press has
        // finished when invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> {
            for (ActionListener l : b.getActionListeners())
                l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
        });
    }

    /** Waits 10 s at most for the condition. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 tries 50 ms apart give the 10-second limit; the loop leaves as soon as the condition
        // holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        // Checks the condition once more so that a timeout fails the test instead of returning
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    /** The components of class k in c, in order. */
    private static <T> List<T> all(Container c, Class<T> k) {
        List<T> found = new ArrayList<T>();
        // A matching container is added before its own matching children, and the recursion
        // reaches nested panels at any depth.
        for (Component x : c.getComponents()) {
            if (k.isInstance(x))
                found.add(k.cast(x));
            if (x instanceof Container)
                found.addAll(all((Container) x, k));
        }
        return found;
    }
}
