/*
 * Builds the bean property list for the shape data source: a shpFilename property edited with a
 * file chooser editor and a shapeURL property, placed after whatever the superclass reports.
 */
package ilog.views.maps.datasource;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class IlvShapeDataSourceBeanInfo extends IlvMapDataSourceBeanInfo
{
    private static final Class beanClass = IlvShapeDataSource.class;

    public PropertyDescriptor[] getPropertyDescriptors()
    {
        PropertyDescriptor[] myProperties = null;
        try
        {
            PropertyDescriptor shpFile = 
                new PropertyDescriptor("shpFilename", beanClass); //$NON-NLS-1$
            PropertyDescriptor shapeUrl = 
                new PropertyDescriptor("shapeURL", beanClass); //$NON-NLS-1$
            shpFile.setPropertyEditorClass(IlvFilePropertyEditor.class);
            myProperties = new PropertyDescriptor[] {shpFile, shapeUrl};
            PropertyDescriptor[] superProperties = super.
                getPropertyDescriptors();
            // With a null or empty superclass result, only the two shape properties are returned.
            if(superProperties!=null &&
               superProperties.length>0)
            {
                PropertyDescriptor[] mergedProperties =
                    new PropertyDescriptor[myProperties.length +
                                         superProperties.length];
                // Inherited descriptors come first; three inherited ones give five entries, with
                // shpFilename at index 3 and shapeURL at index 4.
                System.arraycopy(superProperties,0,mergedProperties,0,
                                 superProperties.length);
                System.arraycopy(myProperties,0,mergedProperties,
                                 superProperties.length,myProperties.length);
                myProperties = mergedProperties;
            }
        }
        catch(IntrospectionException e)
        {
            // Introspection fails when a named property lacks matching get and set methods; this
            // becomes an unchecked Error.
            throw new Error(e.toString());
        }
        return myProperties;
    }
}
