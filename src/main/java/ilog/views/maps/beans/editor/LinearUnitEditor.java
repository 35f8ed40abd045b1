/*
 * Offers the name of each registered linear unit as an editing choice. A static block collects the
 * names and units once, setAsText maps a chosen name back to its unit, and getAsText and
 * getJavaInitializationString read the unit held in the instance field.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;

import java.beans.PropertyEditorSupport;

/**
 * Editor for {@link ilog.views.maps.IlvLinearUnit}.
 */
public class LinearUnitEditor
    extends PropertyEditorSupport
{
    /**
     * Parallel arrays filled once at class load: tags[i] is the name of units[i], so units
     * registered after that are not offered.
     */
    private static String[] tags;
    private static Object[] units;

    static {
	java.util.Vector tagsv = new java.util.Vector(0, 0);
	java.util.Vector unitsv = new java.util.Vector(0, 0);
	java.util.Enumeration e = IlvUnit.GetRegisteredUnits();
	while (e.hasMoreElements()) {
	    Object next = e.nextElement();
	    if (next instanceof IlvLinearUnit) {
		IlvLinearUnit unit = (IlvLinearUnit) next;
		tagsv.addElement(unit.getName());
		unitsv.addElement(unit);
	    }
	}
	tags = new String[tagsv.size()];
	units = new Object[unitsv.size()];
	tagsv.copyInto(tags);
	unitsv.copyInto(units);
	tagsv = unitsv = null;
    }

    /**
     * getValue returns this field rather than the superclass value; it starts as meters until
     * setValue is called.
     */
    Object linearUnit = IlvLinearUnit.METER;

    public void setValue(Object value) {
	this.linearUnit = value;
	super.setValue(value);
    }

    public Object getValue() {
	return linearUnit;
    }

    /**
     * Create and return an object to be initialized to this value.
     * @return Java source code.
     */
    public String getJavaInitializationString() {
	// Builds a constructor call whose arguments are meters per unit, then the quoted abbreviation,
	// then the quoted name.
	IlvLinearUnit linearUnit = (IlvLinearUnit) this.linearUnit;
	StringBuffer val = new StringBuffer();
	val.append("new ilog.views.maps.IlvLinearUnit(");
	val.append(linearUnit.getMetersPerUnit() +
		   ",\"" + ((IlvUnit) linearUnit).getAbbreviation() +
		   "\"," + "\"" + ((IlvUnit) linearUnit).getName() + "\")");
	return val.toString();
    }

    public String getAsText() {
	return ((IlvLinearUnit) linearUnit).getName();
    }

    public void setAsText(String s)
	throws IllegalArgumentException
    {
	// Every matching tag is applied, so with duplicate names the last one wins; an unknown name
	// leaves the value unchanged and throws nothing.
	for (int i = 0; i < tags.length; i++) {
	    if (s.equals(tags[i])) {
		setValue(units[i]);
	    }
	}
    }

    public String[] getTags() {
	return tags;
    }
}
