/*
 * Describes the layer tree panel to JavaBeans tools with a bean descriptor, one extra view
 * property merged into the first superclass BeanInfo's properties, and four icon resources with a
 * fallback to the superclass icon.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The Swing Layer Tree Panel component bean info.
 */
public class IlvLayerTreePanelBeanInfo extends IlvBeanInfo {

    private static final Class beanClass = IlvLayerTreePanel.class;

    public BeanDescriptor getBeanDescriptor() {
        // The Object array alternates keys and values: short description, toolbar and folder
        // attributes, and the resource bundle name.
        return createBeanDescriptor(
            beanClass,
            new Object[] {
                "shortDescription",
                "A Swing panel to display and edit the layer tree and layer properties.",
                "TOOLBAR",
                "JViews Maps",
                "FOLDER",
                "JViews Maps",
                "resourceBundle",
                "ilog.views.maps.beans.IlvLayerTreePanelBeanInfo"
            }
        );
    }

    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        BeanInfo superClassBeanInfo[] = getSuperClassBeanInfo(beanClass);
        PropertyDescriptor[] superProps =
            superClassBeanInfo[0].getPropertyDescriptors();
        int superPropsLength = (superProps != null)?superProps.length:0;
        // Only the view property is added here; every other property comes from the merged
        // superclass descriptors.
        PropertyDescriptor[] props  = new PropertyDescriptor[] {
            //View Property
            createPropertyDescriptor(
                beanClass,
                "view",
                new Object[] {
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvLayerTreePanelBeanInfo",
                }
            ),
        };
        return mergePropertyDescriptors(
            beanClass,
            superProps,
            props,
            false
        );
    }

    public java.awt.Image getIcon(int iconKind) {
        Image image = null;
        // Each standard icon kind maps to its own GIF; an unknown kind or a failed load gives
        // null, and the superclass icon is returned instead.
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                image = loadImage("data/IlvLayerTreePanelColor16.gif");
                break;
            case BeanInfo.ICON_COLOR_32x32:
                image = loadImage("data/IlvLayerTreePanelColor32.gif");
                break;
            case BeanInfo.ICON_MONO_16x16:
                image = loadImage("data/IlvLayerTreePanelMono16.gif");
                break;
            case BeanInfo.ICON_MONO_32x32:
                image = loadImage("data/IlvLayerTreePanelMono32.gif");
                break;
        }
        return image==null?super.getIcon(iconKind):image;
    }

}
