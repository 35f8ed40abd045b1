/*
 * Runs a table of java.beans property editors through setValue, getAsText,
 * getJavaInitializationString and setAsText. Each text must parse back to an equal value, and a
 * bad text must raise IllegalArgumentException. Further tests cover the marker mask and the
 * percent and non-null string editors. They also cover the alpha, percent and bounds editors once
 * their custom panels exist, where a later setValue or a slider move must still reach the value.
 */
package ilog.views.maps.beans.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.IlvDirection;
import ilog.views.maps.IlvLinearUnit;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyEditor;
import java.util.Arrays;

import org.junit.Test;

/**
 * Each property editor turns its value into text and back, and into a Java
 * initialisation string; the tagged ones list their tags; a bad text is refused.
 */
public class PropertyEditorsTest
{
    @Test
    public void textAndInitStringRoundTrip()
    {
        // editor, value, text, Java initialisation string, a bad text (null: none refused)
        Object[][] rows = {
            { new AlignmentPropertyEditor(), 4, "Right", "javax.swing.SwingConstants.RIGHT", "Up" },
            { new AttachmentPropertyEditor(), IlvDirection.TopLeft, "TopLeft",
              "ilog.views.IlvDirection.TopLeft", "Middle" },
            { new CompassNeedleStyleEditor(), 3, "Compass rose",
              "ilog.views.maps.beans.IlvCompass.NEEDLE_STYLE_COMPASS_ROSE", "Star" },
            { new CoordinateDisplayModeEditor(), 1, "DMS mode",
              "ilog.views.maps.beans.IlvJCoordinateViewer.DMS_MODE", "Polar" },
            { new ScaleStyleEditor(), 5, "Simple bottom",
              "ilog.views.maps.beans.IlvScaleBar.SIMPLE_SCALE_BOTTOM", "Simple botton" },
            { new OverviewDrawingStyleEditor(), 1, "Complex",
              "ilog.views.interactor.IlvManagerMagViewInteractor.DRAW_MAGNIFIER_COMPLEX", "Fancy" },
            { new IlvMarkerEditor(), 4096, new IlvMarkerEditor().getTags()[11],
              "ilog.views.maps.graphic.IlvMapMarker.IlvMarkerImage", "Star" },
            { new IlvAlphaPropertyEditor(), 0.25f, "75%", "new Float(0.25f)", "opaque" },
            { new LinearUnitEditor(), IlvLinearUnit.KILOMETER, "Kilometer",
              "new ilog.views.maps.IlvLinearUnit(1000.0,\"km\",\"Kilometer\")", null },
            { new StringArrayEditor(), new String[] { "a", "b" }, "a,b",
              "new java.lang.String[]{\"a\",\"b\"}", null },
            { new StringArrayEditor(), new String[0], "", "new java.lang.String[]{}", null },
        };
        for (Object[] row : rows) {
            PropertyEditor editor = (PropertyEditor) row[0];
            // Prefix for assertion messages, naming the editor and the text of the failing row.
            String name = editor.getClass().getSimpleName() + " " + row[2];
            editor.setValue(row[1]);
            assertEquals(name, row[2], editor.getAsText());
            assertEquals(name, row[3], editor.getJavaInitializationString());
            // Only editors with tags must list the text among them.
            if (editor.getTags() != null)
                assertTrue(name, Arrays.asList(editor.getTags()).contains(row[2]));
            // Clearing first means the value read after setAsText comes from the parse, not from
            // the earlier setValue.
            editor.setValue(null);
            editor.setAsText((String) row[2]);
            // assertEquals on two arrays compares identity, so arrays are compared by content
            // instead.
            if (row[1] instanceof String[])
                assertArrayEquals(name, (String[]) row[1], (String[]) editor.getValue());
            else
                assertEquals(name, row[1], editor.getValue());
            if (row[4] != null) {
                try {
                    editor.setAsText((String) row[4]);
                    // fail throws an AssertionError, which the catch below does not swallow.
                    fail(name + " accepted " + row[4]);
                } catch (IllegalArgumentException expected) {
                }
            }
        }
    }

    @Test
    public void markerMaskAndPercent()
    {
        MarkerTypeEditor marker = new MarkerTypeEditor();
        marker.setAsText("Circle|FilledCircle|Square");
        // 0x45 = 0x01 | 0x04 | 0x40, three bits for three names; the text comes back in the order
        // given.
        assertEquals(0x45, marker.getValue());
        assertEquals("Circle|FilledCircle|Square", marker.getAsText());

        IlvPercentPropertyEditor percent = new IlvPercentPropertyEditor();
        percent.setValue(1.5);
        // 1.5 shows as 150%, with no inversion as in the alpha editor.
        assertEquals("150%", percent.getAsText());
        assertEquals("new Double(1.5)", percent.getJavaInitializationString());

        IlvNonNullStringEditor string = new IlvNonNullStringEditor();
        // A fresh editor shows an empty text, and a null text is stored as the empty string.
        assertEquals("", string.getAsText());
        string.setAsText(null);
        assertEquals("", string.getValue());
    }

    @Test
    public void percentEditorTakesNullAfterItsPanelIsBuilt()
    {
        IlvPercentPropertyEditor percent = new IlvPercentPropertyEditor();
        percent.setValue(0.5);
        // The panel is built before the value is set to null; in that order the text must read
        // "n/a".
        percent.getCustomEditor();
        percent.setValue(null);
        assertEquals("n/a", percent.getAsText());
    }

    @Test
    public void alphaSliderTellsListeners()
    {
        IlvAlphaPropertyEditor alpha = new IlvAlphaPropertyEditor();
        alpha.setValue(1f);
        Object[] seen = new Object[1];
        // The listener reads the editor's value, so the value must already be updated when
        // listeners are told.
        alpha.addPropertyChangeListener(e -> seen[0] = alpha.getValue());
        IlvAlphaEditorPanel panel = (IlvAlphaEditorPanel) alpha.getCustomEditor();
        // A slider value of 250 is alpha 0.25.
        panel.getSlider().setValue(250);
        assertEquals(0.25f, seen[0]);
    }

    @Test
    public void boundsEditorTakesValuesAfterItsPanelIsBuilt()
    {
        IlvBoundsPropertyEditor editor = new IlvBoundsPropertyEditor();
        editor.getCustomEditor();
        editor.setValue(new Rectangle2D.Double(-0.25, 0.5, 0.5, 0.25));
        Rectangle2D r = (Rectangle2D) editor.getValue();
        // maxX = -0.25 + 0.5 = 0.25 and maxY = 0.5 + 0.25 = 0.75.
        assertEquals(0.25, r.getMaxX(), 1e-9);
        assertEquals(0.75, r.getMaxY(), 1e-9);
        editor.setValue(null);
        assertEquals("n/a", editor.getAsText());
    }
}
