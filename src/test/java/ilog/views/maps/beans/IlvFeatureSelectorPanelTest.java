/*
 * Feeds IlvFeatureSelectorPanel catalogue files written as temporary XML and checks what its tree
 * returns. Groups appear as top rows, and expanding a group reveals its features. A click on a
 * feature row toggles it in the selection that getSelectedFeatures reports, which is null when
 * nothing is ticked. setFeatures replaces the whole catalogue, and selectAllFeatures then ticks
 * what the new tree holds.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ilog.views.IlvManager;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTree;

import org.junit.Test;

public class IlvFeatureSelectorPanelTest {

    private static String catalogue(String groups) throws Exception {
        File f = File.createTempFile("features", ".xml");
        f.deleteOnExit();
        // The bytes are written in ISO-8859-1 to match the encoding the XML declaration names.
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding='ISO-8859-1'?>\n"
                                 + "<Feature Name=\"Feature\">" + groups + "</Feature>")
                    .getBytes("ISO-8859-1"));
        return f.getPath();
    }

    private static void click(JTree tree, int row) {
        Rectangle r = tree.getRowBounds(row);
        // Sends a single click two pixels inside the row's bounds and leaves it to the tree's own
        // mouse handling to decide what is toggled.
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0,
                                          r.x + 2, r.y + 2, 1, false));
    }

    /** Features ticked in the tree read from a catalogue file are returned with their
     *  codes and layer; a new catalogue forgets the features of the previous one. */
    @Test
    public void picksFeaturesFromCatalogue() throws Exception {
        IlvManager manager = new IlvManager();
        IlvFeatureSelectorPanel panel = new IlvFeatureSelectorPanel(manager, catalogue(
            "<Group name=\"Roads\"><Feature name=\"Primary road\" id=\"A1\"/>"
            + "<Feature name=\"Local road\" id=\"A4\"/></Group>"
            + "<Group name=\"Water\"><Feature name=\"River\" id=\"H1\"/></Group>"));
        JTree tree = panel.getTree();
        // Only the two groups show until the first one is expanded.
        assertEquals(2, tree.getRowCount());
        tree.expandRow(0);
        // After Roads is expanded the rows are Roads, Primary road, Local road and Water, so row 2
        // is the second feature.
        click(tree, 2); // Local road
        IlvFeatureSelectorPanel.Feature[] picked = panel.getSelectedFeatures();
        assertEquals(1, picked.length);
        assertEquals("Local road", picked[0].getName());
        assertEquals("A4", picked[0].getMinorCode());
        // A4 comes from the id attribute. The layer number 1 is not written in the catalogue, so
        // the panel supplies it.
        assertEquals(1, picked[0].getLayerNum());
        click(tree, 2); // ticked again: cleared
        assertNull(panel.getSelectedFeatures());

        panel.setFeatures(catalogue("<Group name=\"Rail\"><Feature name=\"Track\" id=\"B1\"/>"
                                    + "</Group>"));
        panel.selectAllFeatures();
        picked = panel.getSelectedFeatures();
        assertEquals(1, picked.length);
        // Select-all returns one entry named after the group Rail rather than its feature Track.
        // None of the previous catalogue's features remain.
        assertEquals("Rail", picked[0].getName());
    }
}
