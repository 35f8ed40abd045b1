/*
 * Describes IlvMapGraphicText to JavaBeans tools. It supplies a bean descriptor that marks the
 * class as a non-container with a short description, and it adds descriptors for the minimum and
 * maximum heights to those inherited from the superclass BeanInfo. getIcon picks one of four
 * images by icon kind. Every descriptor names a resource bundle with the same name as this class.
 */
package ilog.views.maps.graphic;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * Bean descriptor for the IlvMapGraphicText class.
 * @see ilog.views.maps.graphic.IlvMapGraphicText
 */
public class IlvMapGraphicTextBeanInfo extends IlvBeanInfo {
    /**
     * Target class of every descriptor built here.
     */
    private static final Class beanClass =
        ilog.views.maps.graphic.IlvMapGraphicText.class;

    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(
            beanClass,
                new Object[] {
                    "shortDescription", "A geo-referenced text",
                    "isContainer", Boolean.FALSE,
                    "resourceBundle",
                    "ilog.views.maps.graphic.IlvMapGraphicTextBeanInfo"
                });
    }

    /**
     * Returning null tells the JavaBeans introspector there are no additional BeanInfo objects.
     */
    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        // Starts from the descriptors of the first BeanInfo returned for the superclass, so
        // inherited properties stay listed next to the two declared below.
        PropertyDescriptor[] superpds =
            getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int superPropertyCount = superpds != null ? superpds.length : 0;
        // Only maximumHeight and minimumHeight are declared here, each with a display name spelled
        // with spaces.
        PropertyDescriptor[] pds =
            new PropertyDescriptor[] {
                createPropertyDescriptor(
                    beanClass,
                    "maximumHeight",
                        new Object[] {
                            "displayName", "maximum height",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapGraphicTextBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "minimumHeight",
                        new Object[] {
                            "displayName", "minimum height",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapGraphicTextBeanInfo"
                    }
                )
            };
        return mergePropertyDescriptors(beanClass,
                                        superpds, pds, false);
    }

    public Image getIcon(int iconKind) {
        Image img = null;
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                img = loadImage("IlvMapGraphicTextColor16.gif");
                break;
            case BeanInfo.ICON_COLOR_32x32:
                img = loadImage("IlvMapGraphicTextColor32.gif");
                break;
            case BeanInfo.ICON_MONO_16x16:
                img = loadImage("IlvMapGraphicTextMono16.gif");
                break;
            case BeanInfo.ICON_MONO_32x32:
                img = loadImage("IlvMapGraphicTextMono32.gif");
                break;
        }
        // Any other icon kind, or a load that yields no image, falls back to the superclass icon.
        return img == null ? super.getIcon(iconKind) : img;
    }
}
