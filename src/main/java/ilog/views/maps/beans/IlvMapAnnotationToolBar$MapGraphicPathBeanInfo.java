/*
 * Describes the MapGraphicPath annotation class to JavaBeans tools through IlvBeanInfo. The bean
 * descriptor is built from name/value pairs, and property descriptors are inherited from the
 * superclass BeanInfo. Icons are chosen by size and color kind, with a fallback to the inherited
 * icon.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * This class is the <code>BeanInfo</code> class for {@link ilog.views.maps.beans.IlvMapAnnotationToolBar.MapGraphicPath}
 * objects.
 */
public class IlvMapAnnotationToolBar$MapGraphicPathBeanInfo
    extends IlvBeanInfo
{
    private static final java.lang.Class beanClass = ilog.views.maps.beans.IlvMapAnnotationToolBar.MapGraphicPath.class;
    public IlvMapAnnotationToolBar$MapGraphicPathBeanInfo() {
        super();
    }

    public BeanDescriptor getBeanDescriptor() {
        // The array alternates attribute names and values: a short description, a flag marking the
        // bean as not a container, and the resource bundle used for localized text.
        return createBeanDescriptor(beanClass,
          new Object [] {
             "shortDescription", "A geo-referenced graphic path annotation", // NOI18N
             "isContainer", Boolean.FALSE, // NOI18N
             "resourceBundle", "ilog.views.maps.beans.IlvMapAnnotationToolBar.MapGraphicPathBeanInfo" // NOI18N
          });
    }

    public java.beans.BeanInfo [] getAdditionalBeanInfo() {
        // Under java.beans, null means there is no further BeanInfo to combine with this one.
        return null;
    }

    public PropertyDescriptor [] getPropertyDescriptors() {
        // Only the first BeanInfo from getSuperClassBeanInfo is read. The empty array passed to
        // the merge means no properties of its own are added.
        PropertyDescriptor[] superDesc = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int start = superDesc != null ? superDesc.length : 0;
        PropertyDescriptor pd[] = new PropertyDescriptor [0];
        return mergePropertyDescriptors(beanClass, superDesc, pd, false);
    }

    public Image getIcon(int type) {
        Image icon;
        switch (type) {
        case BeanInfo.ICON_COLOR_16x16:
            icon = loadImage("IlvMapAnnotationToolBar.MapGraphicPathColor16.gif") ; // NOI18N
            break;

        case BeanInfo.ICON_COLOR_32x32:
            icon = loadImage("IlvMapAnnotationToolBar.MapGraphicPathColor32.gif"); // NOI18N
            break;

        case BeanInfo.ICON_MONO_16x16:
            icon = loadImage("IlvMapAnnotationToolBar.MapGraphicPathMono16.gif"); // NOI18N
            break;

        case BeanInfo.ICON_MONO_32x32:
            icon = loadImage("IlvMapAnnotationToolBar.MapGraphicPathMono32.gif"); // NOI18N
            break;

        default:
        icon = null;
        }
        // The inherited icon is used both for unknown kinds and when loadImage yields null.
        return icon != null ? icon : super.getIcon(type);
    }
}
