/*
 * Checks the two legend beans against a manager's map layers. The style legend must list each
 * layer with a swatch painted in its style's foreground colour and group it under a titled border
 * named after its category. Both legends must follow renaming, removal and the visibility check
 * box. Helpers flatten a component tree and collect the label texts and border titles it shows.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.graphic.style.IlvPolylineStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

import org.junit.Test;

public class IlvMapLegendTest {

    /**
     * Pre-order walk: every descendant is added, each one before its own children.
     */
    static void collect(Container c, List<Component> out) {
        for (Component child : c.getComponents()) {
            out.add(child);
            if (child instanceof Container)
                collect((Container)child, out);
        }
    }

    static List<Component> all(Container c) {
        List<Component> l = new ArrayList<Component>();
        collect(c, l);
        return l;
    }

    static Set<String> texts(Container c) {
        Set<String> s = new HashSet<String>();
        for (Component child : all(c)) {
            if (child instanceof JLabel)
                s.add(((JLabel)child).getText());
            // Titled panels that have children are recorded as their title in brackets, which
            // keeps group titles apart from layer labels in the same set.
            if (child instanceof Container && ((Container)child).getComponentCount() > 0
                && child instanceof javax.swing.JComponent
                && ((javax.swing.JComponent)child).getBorder() instanceof TitledBorder)
                s.add("[" + ((TitledBorder)((javax.swing.JComponent)child).getBorder()).getTitle() + "]");
        }
        return s;
    }

    /**
     * The layer comes from the layer tree test's helper and then gets a polyline style: its
     * foreground is the swatch colour and its category attribute names the legend group.
     */
    static IlvMapLayer layer(IlvManager manager, String name, Color color, String category) {
        IlvMapLayer layer = IlvLayerTreePanelTest.layer(manager, name);
        IlvPolylineStyle style = new IlvPolylineStyle();
        style.setForeground(color);
        style.setAttribute("category", category);
        layer.setStyle(style);
        return layer;
    }

    /** Both legends list the layers, the style legend with a swatch in the style's colour
     *  under its category; they follow renaming, removal and the visibility check box. */
    @Test
    public void legendsFollowLayers() {
        IlvManager manager = new IlvManager();
        IlvManagerView view = new IlvManagerView(manager);
        IlvMapLayer roads = layer(manager, "roads", Color.red, null);
        IlvMapLayer rivers = layer(manager, "rivers", Color.blue, "Water");
        IlvMapLegend legend = new IlvMapLegend();
        legend.setView(view);
        Set<String> t = texts(legend);
        assertTrue(t.toString(), t.contains("roads") && t.contains("rivers") && t.contains("[Water]"));
        Set<Integer> colors = new HashSet<Integer>();
        for (Component c : all(legend)) {
            // Each swatch is sized and painted into a 20 x 15 image, and its middle pixel with
            // alpha masked off must be a layer colour, so red and blue give exactly two entries.
            if (c instanceof IlvMapLegend.RepresentationComponent) {
                BufferedImage img = new BufferedImage(20, 15, BufferedImage.TYPE_INT_RGB);
                c.setSize(20, 15);
                c.paint(img.getGraphics());
                colors.add(img.getRGB(10, 7) & 0xffffff);
            }
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0xff0000, 0x0000ff)), colors);

        // The legend is not set up again, so renaming and removing through the model must update
        // it by themselves.
        roads.setName("highways");
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).removeChild(rivers);
        t = texts(legend);
        assertTrue(t.toString(), t.contains("highways") && !t.contains("roads"));
        assertFalse(t.toString(), t.contains("rivers") || t.contains("[Water]"));

        IlvJMapLegend jlegend = new IlvJMapLegend();
        jlegend.setView(view);
        assertEquals("highways", jlegend.getLayerLabel(roads.getManagerLayer()).getText());
        jlegend.setLayerRepresentation(roads.getManagerLayer(), null);
        int index = roads.getManagerLayer().getIndex();
        // The check box is the first component of the row that holds the label's parent.
        JCheckBox box = (JCheckBox)jlegend.getLayerLabel(roads.getManagerLayer()).getParent()
            .getParent().getComponent(0);
        // Clearing the box must hide the layer's manager layer in this view.
        box.setSelected(false);
        assertFalse(manager.isVisible(view, index));
    }
}
