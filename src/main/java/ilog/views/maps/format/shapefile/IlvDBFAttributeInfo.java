/*
 * Extends a copy of an attribute description with a width in bytes for each field, chosen from the
 * attribute's class when constructed. The widths never change afterwards and are read back by
 * field index.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;

/**
 * The attribute information of a .dbf table: the names and classes of an
 * <code>IlvAttributeInfoProperty</code> plus the size in bytes of each field.
 * Integers take 11 bytes, doubles 19, booleans 1 and strings 254.
 */
public class IlvDBFAttributeInfo extends IlvAttributeInfoProperty {

    /**
     * One width per attribute, at the same index as the attribute in the description.
     */
    private int[] sizes;

    /**
     * Creates the .dbf information of the given attributes.
     */
    public IlvDBFAttributeInfo(IlvAttributeInfoProperty info) {
        super(info);
        sizes = new int[info.getAttributesCount()];
        for (int i = 0; i < sizes.length; i++) {
            Class c = info.getAttributeClass(i);
            // Any class other than integer, double or boolean gets 254; for example, the classes
            // (integer, string, boolean) give the widths {11, 254, 1}.
            sizes[i] = c == IlvIntegerAttribute.class ? 11
                : c == IlvDoubleAttribute.class ? 19
                : c == IlvBooleanAttribute.class ? 1 : 254;
        }
    }

    /**
     * Returns the size in bytes of the field at the given index.
     */
    public int getAttributeSize(int index) {
        // An index outside 0 to count minus 1 throws ArrayIndexOutOfBoundsException.
        return sizes[index];
    }
}
