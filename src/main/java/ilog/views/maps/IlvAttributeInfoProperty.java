/*
 * Describes a record type as three parallel arrays of attribute names, classes and nullability,
 * which IlvAttributeProperty instances share to check and save their values. The array constructor
 * requires equal lengths. The stream constructor and write() exchange the same three fields in the
 * same order, and checkValues() is the package-level hook that checks a whole values array against
 * these arrays. Attributes are addressed by position, and name lookups use a linear search.
 */
package ilog.views.maps;

import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents an object metatype, like a java
 * <code>Class</code>.
 * The metatype is a set a named and type attributes.
 * It describes the set of attributes used by the associated
 * IlvAttributeProperty instances.
 *
 * @see IlvAttributeProperty
 */
public class IlvAttributeInfoProperty extends IlvNamedProperty
{
    /**
     * The name of this property type.
     */
    public static final String NAME = "__IlvAttributeInfoProperty";
    
    /**
     * Index i of attributeNames, attributeClasses and nullable describes the same attribute; the
     * arrays are kept as given and never replaced after construction.
     */
    private String[] attributeNames;
    private Class[]  attributeClasses;
    private boolean[] nullable;
    /**
     * Not written by write(), so a property read from a stream always starts persistent.
     */
    private boolean persistent = true;
    
    /**
     * Construct a metatype with the specified names and classes.
     * @param attributeNames an array of attribute names.
     * @param attributeClasses an array of classes.
     * @param nullable an array of boolean. This array must have the same number of
     * elements of the first two arguments. It tells if the corresponding attribute can be
     * set to null in the properties.
     * @exception IllegalArgumentException if the three arrays do not have
     * the same number of entries.
     */
    public IlvAttributeInfoProperty(String[] attributeNames,
				    Class[]  attributeClasses,
				    boolean[] nullable)
    {
	super(NAME);
	this.attributeNames = attributeNames;
	this.attributeClasses = attributeClasses;
	this.nullable = nullable;
	// A null array fails here with a NullPointerException when its length is read, before either
	// size check can report.
	if (this.attributeNames.length != this.attributeClasses.length) {
	    throw new IllegalArgumentException("classes and names don't have the same size");
	}
	if (this.attributeNames.length != this.nullable.length) {
	    throw new IllegalArgumentException("nullable and names don't have the same size");
	}
    }
    
    /**
     * @param other The instance to copy
     */
    public IlvAttributeInfoProperty(IlvAttributeInfoProperty other)
    {
	super(other);
	// The arrays are shared with other, not copied; no method of the class changes their contents.
	attributeNames   = other.attributeNames;
	attributeClasses = other.attributeClasses;
	persistent = other.persistent;
	nullable = other.nullable;
    }

    /**
     * Reads a IlvAttributeInfoProperty object from a stream. 
     */
    public IlvAttributeInfoProperty(IlvInputStream stream)
	throws IlvReadFileException
    {
	super(stream);
	attributeNames = stream.readStringArray("attributeNames");
	String[] classNames = stream.readStringArray("attributeClasses");
	attributeClasses = new Class[classNames.length];
	// Declared outside the try so the catch can name the class that failed to resolve.
	int i = 0;
	try {
	    for (i=0; i<classNames.length; i++) {
		// The names come from Class.getName() in write(), so nested classes arrive in binary form
		// such as "a.B$C", which Class.forName accepts.
		attributeClasses[i] = Class.forName(classNames[i]);
	    }
	} catch (ClassNotFoundException ex) {
	    throw new IlvReadFileException("Cannot find class "+classNames[i]);
	}
	// Read last, matching the order in which write() emits the fields.
	nullable = stream.readBooleanArray("nullable");
    }

    /**
     * Writes this IlvAttributeInfoProperty to the output stream. 
     * @param stream  The stream.
     */
    public void write(IlvOutputStream stream)
	 throws IOException
    {
	super.write(stream);
	stream.write("attributeNames", attributeNames);
	// Class objects are not written directly; each is written by its fully qualified name and
	// resolved again when read.
	String [] classNames = new String[attributeClasses.length];
	for (int i=0; i<attributeClasses.length; i++) {
	    classNames[i] = attributeClasses[i].getName();
	}
	stream.write("attributeClasses", classNames);
	stream.write("nullable", nullable);
    }

    /**
     * Creates a copy of this property.
     * @return a copy of this property.
     */
    public IlvNamedProperty copy() {
	return new IlvAttributeInfoProperty(this);
    }

    /**
     * Changes whether this property is persistent or not.
     * By default, IlvAttributeInfoProperty instances are persistent.
     */
    public void setPersistent(boolean persistent) {
	this.persistent = persistent;
    }

    /**
     * Returns whether this property is persistent or not.
     * A property is persistent when it is saved to a stream
     * along with the objects that reference it. If it is not
     * persistent, it is not saved to a stream along with the
     * objects that reference it.
     * @return <code>true</code> if the property is persistent.
     */
    public boolean isPersistent() {
	return persistent;
    }

    /**
     * Returns an <code>Enumeration</code> of the attribute names.
     *
     */
    public Enumeration getAttributesNames() {
	// A fresh Vector on each call, so the returned enumeration cannot affect the stored array.
	Vector vec = new Vector(attributeNames.length);
	for (int i=0; i<attributeNames.length; i++) {
	    vec.addElement(attributeNames[i]);
	}
	return vec.elements();
    }

    /**
     * Returns the name of the <i>i<sup>th</sup></i> attribute.
     * @param index The attribute index.
     */
    public String getAttributeName(int index) {
	return attributeNames[index];
    }

    /**
     * Returns an <code>Enumeration</code> of the attribute classes.
     */
    public Enumeration getAttributesClasses() {
	Vector vec = new Vector(attributeClasses.length);
	for (int i=0; i<attributeClasses.length; i++) {
	    vec.addElement(attributeClasses[i]);
	}
	return vec.elements();
    }

    /**
     * Returns the <code>Class</code> of the specified attribute.
     * @param index The attribute index.
     */
    public Class getAttributeClass(int index) {
	return attributeClasses[index];
    }

    /**
     * Returns whether this attribute is nullable or not.
     * @param index The attribute index.
     */
    public boolean isNullable(int index) {
	return nullable[index];
    }

    /**
     * Returns the number of attributes of this meta-type.
     * Note that this value is also equal to the length of the
     * returned value of <code>getAttributesNames()</code> or
     * <code>getAttributesClasses()</code>.
     */
    public int getAttributesCount()
    {
	// Equal to attributeNames.length and nullable.length whenever the array constructor was used.
	return attributeClasses.length;
    }

    /**
     * Returns the index of the given attribute name.
     * @param name The name.
     * @exception IllegalArgumentException If <code>name</code> is not
     *            a known attribute.
     */
    public int getAttributeIndex(String name)
    {
	int i, size = getAttributesCount();
	for (i=0; i<size; i++) {
	    // Linear search that returns the first match, so with duplicate names the lower index
	    // wins; a null name throws NullPointerException.
	    if (name.equals(getAttributeName(i))) {
		return i;
	    }
	}
	throw new IllegalArgumentException(name+" is not an attribute of this object");
    }


    /**
     * Checks whether the specified values array is compatible with this metatype.
     * If not, IllegalArgumentException is thrown.
     */
    final void checkValues(Object[] values)
    {
	// Called by the IlvAttributeProperty constructor. With classes {Number, String} and nullable
	// {false, true}, the values {Integer 3, null} pass, {null, "a"} throws "Value 0 is not
	// nullable", and {3, "a", "b"} fails the count check.
	int i, size = getAttributesCount();
	if (values.length != size) {
	    throw new IllegalArgumentException("Bad value count");
	}
	Class[] classes = this.attributeClasses;
	boolean[] nullables = this.nullable;
	Class cls;
	Object value;
	for (i=0; i<size; i++) {
	    cls = classes[i];
	    value = values[i];
	    // A null value skips the type test because it has no runtime class to check.
	    if (value == null) {
		if (!nullables[i])
		    throw new IllegalArgumentException("Value "+i+" is not nullable");
		continue;
	    }
	    // Assignability admits subclasses and implementations, so an Integer satisfies a Number
	    // attribute; a primitive class such as int.class never matches a boxed value.
	    if (!cls.isAssignableFrom(value.getClass())) {
		throw new IllegalArgumentException("Bad type for value "+i+" "+cls+" expected.");
	    }
	}
    }

}
