/*
 * Checks, through java.beans.Introspector, that the BeanInfo of each map graphic and style class
 * gives the expected short description and exposes the expected property names. A second test
 * shows that IlvMapStyleBeanInfo's static advanced mode adds style properties. Every lookup goes
 * through properties, which clears the introspector caches first so that a changed mode is seen.
 */
package ilog.views.maps.graphic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.beans.editor.IlvDecorationPropertyEditor;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapStyleBeanInfo;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The introspector lists the properties each BeanInfo of graphic/ and graphic/style/
 * declares.
 */
public class IlvGraphicBeanInfoTest {

    /** Bean class, short description of its BeanInfo (null: none), declared properties. */
    private static final Object[][] TABLE = {
        {IlvAnchoredLabel.class, "An anchored label",
         "referencePoint reference label lineColor lineVisible"},
        {IlvFontMarker.class, null, "point font char antialiasing strokePaint fillPaint rotation"},
        {IlvMapCompositeLink.class, "A geo-referenced link", ""},
        {IlvMapFixedGraphic.class, null, ""},
        {IlvMapGeneralPath.class, null, "strokeWidth lineStyle"},
        {IlvMapGraphicPath.class, "A geo-referenced graphic path shape",
         "decoration decorationOnly paint lineWidth lineStyle maximumLineWidth decorationPaint"},
        {IlvMapGraphicSet.class, "A geo-referenced graphic set", ""},
        {IlvMapGraphicText.class, "A geo-referenced text", "maximumHeight minimumHeight"},
        {IlvMapLabel.class, "A label",
         "transformer offset backgroundPaint fillPaint strokePaint framePaint alignment font "
         + "interline attachment innerMargin label antialiasing usingFractionalMetrics "
         + "minimumHeight maximumHeight maximumLineHeight anchor rectAnchor fitToRect"},
        {IlvMapMarker.class, "A geo-referenced marker", ""},
        {IlvMapPolyline.class, null, "decoration decorationOnly decorationPaint background"},
        {IlvMapStyle.class, null, "alpha labelAttribute"},
        {IlvPolylineStyle.class, null, "alpha labelAttribute foreground background lineWidth"},
        {IlvGraphicPathStyle.class, null,
         "alpha foreground background lineWidth drawingStroke filling paint"},
        {IlvGeneralPathStyle.class, null, "alpha fillPaint strokePaint fillOn strokeOn strokeWidth"},
        {IlvMapTextStyle.class, null, "alpha fillPaint font strokePaint baseTextDirection"},
    };

    /**
     * Clearing the caches before each lookup makes the introspector rebuild the BeanInfo, so a
     * switch of advanced mode shows up instead of a cached answer. Entries are keyed by property
     * name, and a repeated name keeps the last descriptor.
     */
    private static Map<String, PropertyDescriptor> properties(Class<?> c) throws Exception {
        Introspector.flushCaches();
        Map<String, PropertyDescriptor> m = new HashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(c).getPropertyDescriptors()) {
            m.put(pd.getName(), pd);
        }
        return m;
    }

    @Test
    public void introspectorListsDeclaredProperties() throws Exception {
        for (Object[] row : TABLE) {
            Class<?> c = (Class<?>) row[0];
            BeanInfo info = Introspector.getBeanInfo(c);
            // A null description skips the description check for that row only; its properties are
            // still checked.
            if (row[1] != null) {
                assertEquals(c.getName(), row[1], info.getBeanDescriptor().getShortDescription());
            }
            Map<String, PropertyDescriptor> m = properties(c);
            // An empty property string splits into one empty name, which the isEmpty test below
            // accepts, so such rows check no properties.
            for (String name : ((String) row[2]).split(" ")) {
                // Only presence is checked: a class may expose more properties than its row lists.
                assertTrue(c.getName() + " lists " + name, name.isEmpty() || m.containsKey(name));
            }
        }
        // Editors and read-only properties come through.
        assertEquals(IlvDecorationPropertyEditor.class,
                     properties(IlvMapGraphicPath.class).get("decoration").getPropertyEditorClass());
        // No write method means label is exposed as read-only.
        assertTrue(properties(IlvAnchoredLabel.class).get("label").getWriteMethod() == null);
        // object1 appears in no row yet must exist as a hidden descriptor; get returns null and
        // the test fails with a NullPointerException if it is missing.
        assertTrue(properties(IlvAnchoredLabel.class).get("object1").isHidden());
    }

    @Test
    public void advancedModeListsMoreStyleProperties() throws Exception {
        // This confirms the mode starts off, so the assertions below show what switching it on
        // adds.
        assertFalse(properties(IlvGeneralPathStyle.class).containsKey("lineJoin"));
        IlvMapStyleBeanInfo.setAdvancedMode(true);
        try {
            assertTrue(properties(IlvGeneralPathStyle.class).containsKey("lineJoin"));
            assertTrue(properties(IlvPolylineStyle.class).containsKey("decoration"));
        } finally {
            // The mode is static, so it is reset in finally to keep it from leaking into later
            // lookups when an assertion fails.
            IlvMapStyleBeanInfo.setAdvancedMode(false);
        }
    }
}
