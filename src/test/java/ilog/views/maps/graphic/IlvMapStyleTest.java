/*
 * Tests the map style classes: attribute inheritance from a parent style, change events sent to
 * listeners, persistence through IlvOutputStream and IlvInputStream, and copy and equals. Each
 * round trip writes a style under the name "style" to a byte array, flushes it, and reads it back
 * under the same name before comparing attributes.
 */
package ilog.views.maps.graphic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.label.IlvMapLabelStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Style rules: inheritance from the parent style, change events, copies and persistence.
 */
public class IlvMapStyleTest {

    @Test
    public void unsetAttributesComeFromTheParentThenTheDefaults() {
        IlvMapStyle parent = new IlvMapStyle();
        IlvPolylineStyle child = new IlvPolylineStyle();
        child.setParent(parent);
        List<StyleEvent> events = new ArrayList<StyleEvent>();
        // The listener is held in a local variable because it is registered weakly; the local
        // keeps it reachable until removeStyleListener.
        StyleListener listener = events::add;
        child.addWeakStyleListener(listener);
        // With no value set anywhere, alpha falls back to the default of 1.
        assertEquals(1f, child.getAlpha(), 0);
        parent.setAlpha(0.5f);
        assertEquals(0.5f, child.getAlpha(), 0);
        assertTrue(child.isInherited("alpha"));
        // Once alpha is no longer inherited, the child keeps 0.5 and ignores the parent's later
        // change to 0.2.
        child.setInherited("alpha", false);
        parent.setAlpha(0.2f);
        assertEquals(0.5f, child.getAlpha(), 0);
        // A default of the child is kept when the parent has no value for it.
        assertEquals(Color.black, child.getForeground());
        child.setForeground(Color.red);
        child.setForeground(Color.red);
        // Only two events arrive, and the second is the foreground change. So the repeated
        // setForeground with the same colour fires nothing, and the alpha steps above produced
        // exactly one event.
        assertEquals(2, events.size());
        assertEquals("foreground", events.get(1).getAttribute());
        assertEquals(Color.black, events.get(1).getOldValue());
        assertEquals(Color.red, events.get(1).getNewValue());
        child.removeStyleListener(listener);
    }

    @Test
    public void copiesAndStreamsKeepTheAttributes() throws Exception {
        IlvGraphicPathStyle style = new IlvGraphicPathStyle();
        style.setPaint(Color.orange);
        style.setLineStyle(new float[] {4, 2});
        style.setFilling(false);
        style.setDecoration(new IlvStrokedPathDecoration(3, true, BasicStroke.CAP_ROUND,
                                                         BasicStroke.JOIN_BEVEL, 4));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        // write followed by flush puts the whole style in the byte array before it is read back.
        out.write("style", style);
        out.flush();
        IlvGraphicPathStyle read = (IlvGraphicPathStyle) new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("style");
        assertEquals(Color.orange, read.getPaint());
        assertEquals(2f, read.getLineStyle()[1], 0);
        assertFalse(read.isFilling());
        assertEquals(3f, ((IlvStrokedPathDecoration) read.getDecoration()).getWidth(), 0);
        // The raw paint attribute must match between source and read style, not only the value
        // returned by the getter.
        assertEquals(style.getAttribute("paint", false), read.getAttribute("paint", false));

        // A stroke other than a BasicStroke is saved through its width, join, cap and dashes.
        IlvGeneralPathStyle path = new IlvGeneralPathStyle();
        path.setStrokeWidth(3);
        // An identity Stroke that returns the shape unchanged, so it is not a BasicStroke.
        path.setStroke(shape -> shape);
        bytes = new ByteArrayOutputStream();
        out = new IlvOutputStream(bytes);
        out.write("style", path);
        out.flush();
        IlvGeneralPathStyle readPath = (IlvGeneralPathStyle) new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("style");
        assertEquals(3f, readPath.getStrokeWidth(), 0);

        // A copied text style keeps its paints and equals its source.
        IlvMapTextStyle text = new IlvMapTextStyle();
        text.setFillPaint(Color.red);
        IlvMapTextStyle copy = (IlvMapTextStyle) text.copy();
        assertEquals(Color.red, copy.getFillPaint());
        // equals compares attribute values: the copy equals its source until the copy's fill paint
        // changes.
        assertEquals(text, copy);
        copy.setFillPaint(Color.blue);
        assertFalse(text.equals(copy));
    }

    @Test
    public void aLabelStyleReadsBackItsDashedStroke() throws Exception {
        IlvMapLabelStyle style = new IlvMapLabelStyle();
        style.setStrokeWidth(5);
        style.setLabelStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10,
                                             new float[] {4, 2}, 0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        out.write("style", style);
        out.flush();
        IlvMapLabelStyle read = (IlvMapLabelStyle) new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("style");
        // BasicStroke equality covers width, cap, join, miter limit and dash pattern, so this
        // checks that the dashes survive the round trip.
        assertEquals(style.getLabelStroke(), read.getLabelStroke());
        assertEquals(5f, read.getStrokeWidth(), 0);
    }
}
