package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManagerView;
import ilog.views.maps.IlvAreasOfInterestProperty;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

/** The panel names the view's area in its dialog, renames and removes it. */
public class IlvJAreaOfInterestPanelDisplayTest {

    /** What each answered dialog showed: the text of its field, or else its message. */
    private final List<Object> seen = new ArrayList<>();

    @Test(timeout = 30000)
    public void namesRenamesAndRemovesTheViewArea() throws Exception {
        IlvManagerView view = MapViews.view(IlvGeographicCoordinateSystem.WGS84, 6, 45, 0.01);
        IlvJAreaOfInterestPanel panel = new IlvJAreaOfInterestPanel(view, true, true, true);
        JFrame frame = new JFrame();
        String ok = UIManager.getString("OptionPane.okButtonText");
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.add(panel);
                frame.pack();
                frame.setVisible(true);
            });
            JButton store = (JButton) panel.getToolbar().getComponent(0);

            // Add: the dialog offers the default name, the user types another one.
            click(store, "New area of interest", "Alps", ok);
            JList list = panel.getList();
            assertEquals(1, list.getModel().getSize());
            assertEquals("Alps", list.getModel().getElementAt(0).toString());
            // a cancelled name stores nothing
            click(store, "New area of interest", null, UIManager.getString("OptionPane.cancelButtonText"));
            assertEquals(1, list.getModel().getSize());

            SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
            click(panel.getRenameButton(), "Rename area of interest", "Mont Blanc", ok);
            assertEquals("Mont Blanc", list.getModel().getElementAt(0).toString());

            // Remove asks first: No keeps the area, Yes removes it and disables the buttons.
            click(panel.getRemoveButton(), "Remove area of interest", null, UIManager.getString("OptionPane.noButtonText"));
            assertEquals(1, list.getModel().getSize());
            click(panel.getRemoveButton(), "Remove area of interest", null, UIManager.getString("OptionPane.yesButtonText"));
            assertEquals(0, list.getModel().getSize());
            assertFalse(panel.getRemoveButton().isEnabled());
            assertFalse(panel.getGoButton().isEnabled());

            assertEquals(List.of("Area", "Area", "Alps", "Remove the area of interest?\nMont Blanc",
                                 "Remove the area of interest?\nMont Blanc"), seen);

            // A new list for the manager's areas is laid out in the shown panel.
            SwingUtilities.invokeAndWait(() -> view.getManager().removeNamedProperty(IlvAreasOfInterestProperty.NAME));
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(panel.getScrollPane().getHeight() > 0);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Presses b on the event thread; a second thread waits (10 s at most) for the modal dialog
     * titled title, notes what it shows, types text in its field (unless null) and presses answer.
     */
    private void click(JButton b, String title, String text, String answer) throws Exception {
        new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                        SwingUtilities.invokeLater(() -> {
                            JTextField f = find(w, JTextField.class, null);
                            seen.add(f != null ? f.getText() : find(w, JOptionPane.class, null).getMessage());
                            if (text != null)
                                f.setText(text);
                            find(w, JButton.class, x -> answer.equals(x.getText())).doClick();
                        });
                        return;
                    }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        SwingUtilities.invokeAndWait(b::doClick);
    }

    static <T extends Component> T find(Container c, Class<T> k, Predicate<T> p) {
        for (Component x : c.getComponents()) {
            if (k.isInstance(x) && (p == null || p.test(k.cast(x))))
                return k.cast(x);
            T t = x instanceof Container ? find((Container) x, k, p) : null;
            if (t != null)
                return t;
        }
        return null;
    }
}
