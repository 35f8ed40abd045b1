/*
 * Describes IlvMapMarker to JavaBeans tools as a geo-referenced marker that is not a container,
 * with text taken from the named resource bundle. Its property list is the superclass bean's
 * properties merged with none of its own. Its icons are loaded by size and color kind, falling
 * back to the superclass icon.
 */
package ilog.views.maps.graphic;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

public class IlvMapMarkerBeanInfo extends IlvBeanInfo {

    private static final Class beanClass = IlvMapMarker.class;

    @Override
    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(beanClass, new Object[] {
                                        "shortDescription",
                                        "A geo-referenced marker",
                                        "isContainer",
                                        Boolean.FALSE,
                                        "resourceBundle",
                                        "ilog.views.maps.graphic.IlvMapMarkerBeanInfo"});
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Reads only the first superclass BeanInfo returned for the bean class.
        PropertyDescriptor[] supBeanDesc = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int ctSup = supBeanDesc != null ? supBeanDesc.length : 0;
        // Empty because the marker declares no properties of its own, so the merged result holds
        // only the superclass descriptors.
        PropertyDescriptor[] descriptors = {};
        PropertyDescriptor[] sortedDescriptors = mergePropertyDescriptors(beanClass, supBeanDesc, descriptors, false);
        return sortedDescriptors;
    }

    @Override
    public Image getIcon(int iconKind) {
        Image image = null;
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
            image = loadImage("IlvMapMarkerColor16.gif");
            break;
        case BeanInfo.ICON_COLOR_32x32:
            image = loadImage("IlvMapMarkerColor32.gif");
            break;
        case BeanInfo.ICON_MONO_16x16:
            image = loadImage("IlvMapMarkerMono16.gif");
            break;
        case BeanInfo.ICON_MONO_32x32:
            image = loadImage("IlvMapMarkerMono32.gif");
            break;
        default:
            break;
        }
        // The superclass icon is used both for unknown kinds and when a gif fails to load.
        return image == null ? super.getIcon(iconKind) : image;
    }

}
