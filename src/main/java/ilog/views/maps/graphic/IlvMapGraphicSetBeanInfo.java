package ilog.views.maps.graphic;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * BeanInfo class for the JavaBean version of {@link
 * ilog.views.maps.graphic.IlvMapGraphicSet}.
 */
public class IlvMapGraphicSetBeanInfo extends IlvBeanInfo {

    /**
     * Class whose descriptor, properties and icons this BeanInfo describes.
     */
    private static final Class beanClass = IlvMapGraphicSet.class;

    /**
     * Default constructor.
     */
    public IlvMapGraphicSetBeanInfo() {
    }

    /**
     * Returns the bean descriptor for this bean.
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // Describes the graphic set as a bean that is not a container. Text entries are paired
        // with the named resource bundle.
        return createBeanDescriptor(beanClass,
                                    new Object[] { "shortDescription", "A geo-referenced graphic set", //$NON-NLS-1$ //$NON-NLS-2$
                                                   "isContainer", Boolean.FALSE, //$NON-NLS-1$
                                                   "resourceBundle", "ilog.views.maps.graphic.IlvMapGraphicSetBeanInfo",//$NON-NLS-1$ //$NON-NLS-2$
                                    });
    }

    /**
     * Returns an array of additional bean info for this bean.
     */
    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        // Null, as the BeanInfo contract allows, means there is no additional BeanInfo.
        return null;
    }

    /**
     * Returns an array of property descriptors for this bean.
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        BeanInfo superBeanInfo =
            getSuperClassBeanInfo(beanClass)[0]; // index 0 contains the
        // BeanInfo of the
        // superclass.
        PropertyDescriptor[] superPds = superBeanInfo.getPropertyDescriptors();
        final int superPdsLength = superPds != null ? superPds.length : 0;

        // No properties of its own, so the merge yields only those of the superclass.
        PropertyDescriptor[] pds = new PropertyDescriptor[] {};
        return mergePropertyDescriptors(beanClass, superPds, pds, false);
    }

    /**
     * Returns an icon for this bean.
     * @param iconKind The size/color options for the icon.
     */
    @Override
    public Image getIcon(int iconKind) {
        Image icon = null;
        // Each standard icon kind maps to its own image file. Any other kind leaves the icon null.
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
            icon = loadImage("IlvMapGraphicSetColor16.gif"); //$NON-NLS-1$
            break;
        case BeanInfo.ICON_COLOR_32x32:
            icon = loadImage("IlvMapGraphicSetColor32.gif"); //$NON-NLS-1$
            break;
        case BeanInfo.ICON_MONO_16x16:
            icon = loadImage("IlvMapGraphicSetMono16.gif"); //$NON-NLS-1$
            break;
        case BeanInfo.ICON_MONO_32x32:
            icon = loadImage("IlvMapGraphicSetMono32.gif"); //$NON-NLS-1$
            break;
        default:
            break;
        }

        // Falls back to the superclass icon when the kind is unknown or no image was loaded.
        if (icon == null) {
            icon = super.getIcon(iconKind);
        }
        return icon;
    }
}
