/*
 * Wraps a property descriptor as a property-sheet row whose isWritable always answers false,
 * whether or not the property has a setter.
 */
package ilog.views.maps.beans.editor;

import ilog.views.util.psheet.BeanPropertyDescriptor;

import java.beans.PropertyDescriptor;

/**
 * A bean property row that is never writable, so a property sheet shows its value read-only.
 */
class ReadBeanPropertyDescriptor extends BeanPropertyDescriptor
{
    ReadBeanPropertyDescriptor(PropertyDescriptor desc)
    {
        super(desc);
    }

    public boolean isWritable()
    {
        return false;
    }
}
