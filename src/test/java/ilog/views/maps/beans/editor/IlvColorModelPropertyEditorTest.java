package ilog.views.maps.beans.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.graphic.style.IlvDoubleIntervalColorModel;
import ilog.views.maps.rendering.IlvIntervalColorModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.image.IndexColorModel;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.junit.Test;

/**
 * The colour-model property editor opens the index, interval and double-interval
 * editors, and an edit there reaches the edited model.
 */
public class IlvColorModelPropertyEditorTest
{
    private static final Color[] COLORS = { Color.black, Color.red, Color.green, Color.blue };

    @Test
    public void intervalEditorEditsColorAndLimit()
    {
        IlvColorModelPropertyEditor pe = new IlvColorModelPropertyEditor();
        Color[] colors = { Color.black, Color.red, Color.green, Color.blue, Color.white };
        pe.setValue(new IlvIntervalColorModel(colors, new short[] { 1000, 500, 0 }));
        IlvIntervalColorModelEditor editor = (IlvIntervalColorModelEditor) pe.getCustomEditor();
        editor.altitudeList.setSelectedIndex(1);
        editor.colorChooser.setColor(Color.yellow);
        // limit 500 owns colors[2]
        assertEquals(Color.yellow, ((IlvIntervalColorModel) pe.getValue()).getColors()[2]);
        editor.altitudeField.setText("700");
        editor.altitudeField.postActionEvent();
        assertEquals(700, ((IlvIntervalColorModel) pe.getValue()).getLimits()[1]);
        // out of its neighbours: refused
        editor.altitudeField.setText("1200");
        editor.altitudeField.postActionEvent();
        assertEquals(700, ((IlvIntervalColorModel) pe.getValue()).getLimits()[1]);
    }

    @Test
    public void intervalEditorKeepsFixedLimits()
    {
        IlvColorModelPropertyEditor pe = new IlvColorModelPropertyEditor();
        Color[] colors = { Color.black, Color.red, Color.green, Color.blue, Color.white };
        pe.setValue(new FixedLimits(colors, new short[] { 1000, 500, 0 }));
        IlvIntervalColorModelEditor editor = (IlvIntervalColorModelEditor) pe.getCustomEditor();
        assertFalse(editor.altitudeField.isEnabled());
    }

    static class FixedLimits extends IlvIntervalColorModel implements IlvColorIntervalLimitFormat
    {
        FixedLimits(Color[] colors, short[] limits) { super(colors, limits); }
        public boolean allowLimitChange() { return false; }
        public String format(int value) { return String.valueOf(value); }
        public int parse(String text) { return Integer.parseInt(text); }
    }

    @Test
    public void doubleIntervalEditorEditsColor()
    {
        IlvColorModelPropertyEditor pe = new IlvColorModelPropertyEditor();
        pe.setValue(new IlvDoubleIntervalColorModel(COLORS.clone(), new double[] { 10, -3 }));
        IlvDoubleIntervalColorModelEditor editor =
            (IlvDoubleIntervalColorModelEditor) pe.getCustomEditor();
        editor.valueList.setSelectedIndex(0);
        editor.colorChooser.setColor(Color.yellow);
        // the first limit also sets the colour above it
        Color[] colors = ((IlvDoubleIntervalColorModel) pe.getValue()).getColors();
        assertEquals(Color.yellow, colors[0]);
        assertEquals(Color.yellow, colors[1]);
    }

    @Test
    public void doubleIntervalEditorDeletesOneOfTwoEqualLimits()
    {
        IlvColorModelPropertyEditor pe = new IlvColorModelPropertyEditor();
        Color[] colors = { Color.black, Color.red, Color.green, Color.blue, Color.white };
        pe.setValue(new IlvDoubleIntervalColorModel(colors, new double[] { 10, 10, -3 }));
        IlvDoubleIntervalColorModelEditor editor =
            (IlvDoubleIntervalColorModelEditor) pe.getCustomEditor();
        editor.valueList.setSelectedIndex(1);
        try {
            editor.showPopupMenu(new Point());
        } catch (IllegalComponentStateException notOnScreen) {
            // the menu items exist; only placing the menu needs a shown list
        }
        editor.deleteItem.doClick();
        IlvDoubleIntervalColorModel edited = (IlvDoubleIntervalColorModel) pe.getValue();
        assertArrayEquals(new double[] { 10, -3 }, edited.getLimits(), 0);
        assertEquals(Color.blue, edited.getColors()[3]);
    }

    @Test
    public void indexEditorEditsEntry()
    {
        byte[] r = { 0, (byte) 255 }, g = { 0, 0 }, b = { 0, 0 };
        IlvColorModelPropertyEditor pe = new IlvColorModelPropertyEditor();
        pe.setValue(new IndexColorModel(1, 2, r, g, b));
        IlvIndexColorModelEditor editor = (IlvIndexColorModelEditor) pe.getCustomEditor();
        JRadioButton second = find((Container) editor, "[1]");
        second.setSelected(true);
        editor.colorChooser.setColor(Color.yellow);
        IndexColorModel edited = (IndexColorModel) pe.getValue();
        assertEquals(Color.yellow.getRGB(), edited.getRGB(1));
        assertEquals(Color.black.getRGB(), edited.getRGB(0));
        assertEquals(1, edited.getPixelSize());
    }

    @Test
    public void indexEditorKeepsTheAlphaOfOtherEntries()
    {
        byte[] r = { 0, (byte) 255 }, g = { 0, 0 }, b = { 0, 0 }, a = { (byte) 128, (byte) 255 };
        IlvColorModelPropertyEditor pe = new IlvColorModelPropertyEditor();
        pe.setValue(new IndexColorModel(1, 2, r, g, b, a));
        IlvIndexColorModelEditor editor = (IlvIndexColorModelEditor) pe.getCustomEditor();
        find((Container) editor, "[1]").setSelected(true);
        editor.colorChooser.setColor(Color.yellow);
        assertEquals(128, ((IndexColorModel) pe.getValue()).getAlpha(0));
    }

    @Test
    public void otherModelsCannotBeEdited()
    {
        IlvColorModelPropertyEditor pe = new IlvColorModelPropertyEditor();
        pe.setValue(java.awt.image.ColorModel.getRGBdefault());
        assertTrue(pe.getCustomEditor() instanceof JLabel);
    }

    private static JRadioButton find(Container c, String text)
    {
        for (Component child : c.getComponents()) {
            if (child instanceof JRadioButton && text.equals(((JRadioButton) child).getText()))
                return (JRadioButton) child;
            if (child instanceof Container) {
                JRadioButton found = find((Container) child, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
