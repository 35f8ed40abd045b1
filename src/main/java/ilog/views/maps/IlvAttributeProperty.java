package ilog.views.maps;

import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.attribute.IlvDoubleAttribute;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * This class represents the properties of an object.
 * An attribute property is a set of named and typed values,
 * described by a <code>IlvAttributeInfoProperty</code> instance.
 *
 * @see IlvAttributeInfoProperty
 */
public class IlvAttributeProperty extends IlvNamedProperty
{
    /**
     * The property type name.
     */
    public static final String NAME = "__IlvAttributeProperty";

    private IlvAttributeInfoProperty info;
    private Object values[];
    private boolean persistent = true;
    
    /**
     * Constructor.
     * @param info The <code>IlvAttributeInfoProperty</code> instance
     * describing the attribute's name and class, and providing a way to access them.
     * @param values The values. There must be as many values than
     * attributes and each value must be assignable to the declared
     * class of the corresponding attribute.
     * @exception IllegalArgumentException Illegal values.
     */
    public IlvAttributeProperty(IlvAttributeInfoProperty info,
				Object[] values)
    {
	super(NAME);
	this.info = info;
	this.values = values;
	try {
	    info.checkValues(values);
	} catch (IllegalArgumentException ex) {
	    throw new IllegalArgumentException(ex.getMessage());
	}
    }

    /**
     * Copy constructor.
     * @param other The attribute property to be cloned.
     */
    public IlvAttributeProperty(IlvAttributeProperty other)
    {
	super(other);
	this.info = other.info;
	int size = other.values.length;
	this.values = new Object[size];
	System.arraycopy(other.values, 0, this.values, 0, size);
	persistent = other.persistent;
    }

    /**
     * Reads an IlvAttributeProperty object from a stream. 
     */
    public IlvAttributeProperty(IlvInputStream stream)
	throws IlvReadFileException
    {
	super(stream);
	info = (IlvAttributeInfoProperty)stream.readPersistentObject("info");
	String[] vals;
	try {
	    vals = stream.readStringArray("values");
	} catch (IlvReadFileException ex) {
	    vals = null;
	}
	if (vals != null) {
	    loadValues(vals);
	} else {
	    int size = info.getAttributesCount();
	    values = new Object[size];
	    Class cls;
	    Object[] args = new Object[1];
	    Constructor constr;
	    String value;
	    Class[] tt;
	    for (int i=0; i<size; i++) {
		cls = info.getAttributeClass(i);
		if (IlvPersistentObject.class.isAssignableFrom(cls)) {
		    tt = streamParamTypes;
		    args[0] = stream;
		} else {
		    value = stream.readString(info.getAttributeName(i));
		    if (value.equals("__IlvNull__")) {
			values[i] = null;
			continue;
		    }
		    tt = stringParamTypes;
		    args[0] = value;
		}
		constr = null;
		try {
		    constr = cls.getConstructor(tt);
		} catch (Throwable thr) {
		    throw new IlvReadFileException("Could not find a constructor with "+
						   tt[0]+" for class "+
						   cls.getName());
		}

		try {
		    values[i] = constr.newInstance(args);
		} catch (Throwable thr) {
		    if (thr.getCause().getMessage().indexOf("Double expected") == -1) {
			String res = stream.readString(info.getAttributeName(i));
			if (res.equals("__IlvNull__")) {
			    values[i] = null;
			} else {
			    throw new IlvReadFileException("Could not construct value "+i+
							   " of the IlvAttributeProperty");
			}
		    }
		}
	    }
	}
    }

    private static final Class[] streamParamTypes = {IlvInputStream.class};
    private static final Class[] stringParamTypes = {String.class};

    private void loadValues(String[] vals)
	throws IlvReadFileException
    {
	if (vals.length != info.getAttributesCount()) {
	    throw new IlvReadFileException("Bad number of attributes");
	}
	values = new Object[info.getAttributesCount()];
	Class cls;
	Constructor constr;
	Object[] args;
	Class[] tt;
	for (int i=0; i<values.length; i++) {
	    if (vals[i].equals("__IlvNull__")) {
		values[i] = null;
	    } else {
		cls = info.getAttributeClass(i);
		tt = stringParamTypes;
		try {
		    constr = cls.getConstructor(tt);
		} catch (Throwable thr) {
		    throw new IlvReadFileException("Could not find a constructor with java.lang.String for class "+
						   cls.getName());
		}
		args = new Object[1];		
		args[0] = vals[i];
		try {
		    values[i] = constr.newInstance(args);
		} catch (Throwable thr) {
		    throw new IlvReadFileException("Could not construct value "+i+
						   " of the IlvAttributeProperty");
		}
	    }
	}
    }

    /**
     * Writes this IlvAttributeProperty to the output stream. 
     * @param stream  The stream.
     */
    public void write(IlvOutputStream stream) throws IOException
    {
	super.write(stream);
	stream.write("info", info);
	
	for (int i=0; i<values.length; i++) {
	    Class cls = info.getAttributeClass(i);
	    // Special case for IlvPersistentObject
	    if (IlvPersistentObject.class.isAssignableFrom(cls)) {
		if (values[i] != null) {
		    ((IlvPersistentObject)values[i]).write(stream);
		}
		else {
		    stream.write(info.getAttributeName(i),"__IlvNull__");
		}
	    }
	    else {
		if (values[i] != null) {
		    // A double attribute is written as its plain number, which its String
		    // constructor reads, even where its toString shows it with units.
		    stream.write(info.getAttributeName(i), values[i] instanceof IlvDoubleAttribute
				 ? Double.toString(((IlvDoubleAttribute)values[i]).getValue())
				 : values[i].toString());
		}
		else {
		    stream.write(info.getAttributeName(i),"__IlvNull__");
		}
	    }
	}
    }

    /**
     * Returns the <code>IlvAttributeInfoProperty</code> describing the
     * attributes of this property set.
     * @see IlvAttributeInfoProperty
     */
    public IlvAttributeInfoProperty getInfo()
    {
	return info;
    }

    /**
     * Gets the <i>i<sup>th</sup></i> attribute value.
     * @param index The attribute index.
     */
    public Object getValue(int index)
    {
	return values[index];
    }

    /**
     * Gets the value of an attribute given its name.
     * @param name The attribute name.
     * @exception IllegalArgumentException <code>name</code> is not
     *            an attribute of this property.
     */
    public Object getValue(String name)
    {
	int i, size = info.getAttributesCount();
	for (i=0; i<size; i++) {
	    if (name.equals(info.getAttributeName(i))) {
		return values[i];
	    }
	}
	throw new IllegalArgumentException(name+" is not an attribute of this object");
    }

    /**
     * Sets an attribute value.
     * @param index The attribute index.
     * @param value The attribute value. The value must be an instance of the
     *        declared classed. null is accepted for parameters that are
     *        specified as nullable.
     */
    public void setValue(int index, Object value)
    {
	if ((index < 0) || (index >= info.getAttributesCount()))
	    throw new IllegalArgumentException("attribute index out of range");
	
	if (value == null) {
	    if (!info.isNullable(index))
		throw new IllegalArgumentException("Value "+index+" is not nullable");
	} else {
	    Class cls = info.getAttributeClass(index);
	    if (!cls.isAssignableFrom(value.getClass())) {
		throw new IllegalArgumentException("Bad value type. "+cls+
						   " expected.");
	    }
	}
	values[index] = value;
    }

    /**
     * Sets an attribute value, given the attribute name and its value.
     * This method is equivalent to calling
     * <code>setValue(getInfo().getAttributeIndex(name), value)</code>.
     * @param name The attribute name.
     * @param value The new attribute value. The value must be an instance of the declared
     *        classed. null is accepted for parameters that are specified as nullable.
     * @see #setValue(int, Object)
     */
    public void setValue(String name, Object value)
    {
	int i, size = info.getAttributesCount();
	for (i=0; i<size; i++) {
	    if (name.equals(info.getAttributeName(i))) {
		setValue(i, value);
		return;
	    }
	}
	throw new IllegalArgumentException(name+" is not an attribute of this object");
    }

    /**
     * Sets an attribute value avoiding any check.
     * @param index The attribute index.
     * @param value The attribute value.
     */
    public void unsafeSetValue(int index, Object value)
    {
	values[index] = value;
    }

    /**
     * Creates a copy of this property.
     * @return a copy of this property.
     */
    public IlvNamedProperty copy() {
	return new IlvAttributeProperty(this);
    }

    /**
     * Changes whether this property is persistent or not.
     * By default, IlvAttributeProperty instances are persistent.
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
}
