/*
 * Describes IlvMapCompositeLink to bean builders: a short description, a non-container flag and a
 * resource bundle, properties inherited unchanged from its superclass, and icons in four sizes and
 * colour modes loaded by file name.
 */
package ilog.views.maps.graphic;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * Bean info allowing the customization of how a JavaBean is exposed in a 
 * builder.
 * @see ilog.views.util.beans.IlvBeanInfo
 */
public class IlvMapCompositeLinkBeanInfo extends IlvBeanInfo
{
    private static final Class beanClass = IlvMapCompositeLink.class;

    @Override
    public BeanDescriptor getBeanDescriptor() {
        // Key/value pairs passed to createBeanDescriptor. The resource bundle is named after this
        // class.
        return createBeanDescriptor(beanClass, new Object[] {
                "shortDescription", "A geo-referenced link",
                "isContainer", Boolean.FALSE,
                "resourceBundle", 
                "ilog.views.maps.graphic.IlvMapCompositeLinkBeanInfo"
            });
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        // Null means no extra BeanInfo objects are merged in.
        return null;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Assumes the superclass BeanInfo array has at least one entry. The empty local array adds
        // no properties, so the merge yields the superclass descriptors.
        BeanInfo[] beanInfo = getSuperClassBeanInfo(beanClass);
        PropertyDescriptor[] superDescriptors =
            (PropertyDescriptor[])beanInfo[0].getPropertyDescriptors();
        int len = superDescriptors != null ? superDescriptors.length : 0;

        PropertyDescriptor[] propertyDescriptors = new
            PropertyDescriptor[0];

        return mergePropertyDescriptors(beanClass, superDescriptors,
                                        propertyDescriptors, false);

    }

    @Override
    public Image getIcon(int kind) {
        Image image = null;
        switch (kind) {
        case BeanInfo.ICON_COLOR_16x16:  
            image = loadImage("IlvMapCompositeLinkColor16.gif");
            break;
        case BeanInfo.ICON_COLOR_32x32:  
            image = loadImage("IlvMapCompositeLinkColor32.gif");
            break;
        case BeanInfo.ICON_MONO_16x16:   
            image = loadImage("IlvMapCompositeLinkMono16.gif");
            break;
        case BeanInfo.ICON_MONO_32x32:   
            image = loadImage("IlvMapCompositeLinkMono32.gif");
            break;
        default:
            break;
        }
        // Unknown kinds, or images that fail to load, fall back to the superclass icon.
        return image == null ? super.getIcon(kind) : image;
    }

}
