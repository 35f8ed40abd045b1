/*
 * Describes data sources to bean tools through three properties of IlvMapDataSource: name,
 * description and attachingAttributes.
 */
package ilog.views.maps.datasource;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The bean information of data sources: their name and description, and whether they attach
 * attributes to graphics.
 */
public class IlvMapDataSourceBeanInfo extends SimpleBeanInfo
{
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return new PropertyDescriptor[] {
                new PropertyDescriptor("name", IlvMapDataSource.class),
                new PropertyDescriptor("description", IlvMapDataSource.class),
                new PropertyDescriptor("attachingAttributes", IlvMapDataSource.class)
            };
        } catch (IntrospectionException e) {
            // Introspection fails when IlvMapDataSource lacks a matching accessor. The failure is
            // rethrown as an Error, since the method declares no checked exception.
            throw new Error(e.toString());
        }
    }
}
