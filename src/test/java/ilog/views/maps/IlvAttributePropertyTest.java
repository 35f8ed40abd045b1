/*
 * Exercises typed attribute records: an info property fixes the name, class and nullability of
 * each slot, and a value property holds one value per slot that can be reached by name or by
 * index. The first test reads and writes values through both lookups. It then writes the record to
 * an in-memory stream, reads it back, and checks the values, a null and the declared class. The
 * second test makes five bad calls, requires each to throw IllegalArgumentException, and checks
 * that the stored value is left untouched.
 */
package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Typed attributes held by name and index, checked, refused when wrong, and saved.
 */
public class IlvAttributePropertyTest {

    @Test
    public void holdsChecksAndSavesTypedValues() throws Exception {
        // The array order is the index order: NAME is 0, POPULATION is 1 and AREA is 2. Only AREA
        // is nullable, which is why the constructor below may put null in that slot.
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] {"NAME", "POPULATION", "AREA"},
            new Class[] {String.class, Integer.class, Double.class},
            new boolean[] {false, false, true});
        IlvAttributeProperty p = new IlvAttributeProperty(info,
            new Object[] {"Lyon", Integer.valueOf(513275), null});
        assertEquals(1, info.getAttributeIndex("POPULATION"));
        assertEquals(513275, p.getValue("POPULATION"));
        // Index 2 and the name AREA address the same slot, so the value set by index is read back
        // by name.
        p.setValue(2, Double.valueOf(47.87));
        assertEquals(47.87, (Double)p.getValue("AREA"), 0);

        // Saved and read back: values come back through their String constructors, null as null.
        p.setValue("AREA", null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        out.write("attributes", p);
        out.flush();
        // The record is read from a new input stream over the bytes just written, under the same
        // key that was passed to write.
        IlvAttributeProperty q = (IlvAttributeProperty)new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("attributes");
        assertEquals("Lyon", q.getValue(0));
        assertEquals(513275, q.getValue("POPULATION"));
        assertNull(q.getValue("AREA"));
        // The saved form carries the declared classes as well as the values, so the copy that is
        // read back still reports Integer for slot 1.
        assertEquals(Integer.class, q.getInfo().getAttributeClass(1));
    }

    @Test
    public void refusesWrongValues() {
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] {"NAME"}, new Class[] {String.class}, new boolean[] {false});
        IlvAttributeProperty p = new IlvAttributeProperty(info, new Object[] {"a"});
        Runnable[] wrong = {
            () -> p.setValue("NAME", Integer.valueOf(1)),      // wrong type
            () -> p.setValue(0, null),                         // not nullable
            () -> p.setValue(1, "b"),                          // no such index
            () -> p.getValue("CODE"),                          // no such name
            () -> new IlvAttributeProperty(info, new Object[] {Boolean.TRUE})
        };
        // Each call runs on its own. fail() throws AssertionError if the call returns normally,
        // and because only IllegalArgumentException is caught, that error or any other exception
        // type fails the test.
        for (Runnable r : wrong) {
            try {
                r.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // None of the refused calls changed slot 0, including the refused null setter on that
        // slot.
        assertEquals("a", p.getValue(0));
    }
}
