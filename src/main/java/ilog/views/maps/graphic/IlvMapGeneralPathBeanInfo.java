package ilog.views.maps.graphic;

import ilog.views.util.beans.IlvBeanInfo;
import ilog.views.util.beans.editor.IlvLineStylePropertyEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * BeanInfo class for the JavaBean version of {@link
 * ilog.views.maps.graphic.IlvMapGeneralPath}.
 */
public class IlvMapGeneralPathBeanInfo extends IlvBeanInfo {

    /**
     * Class whose descriptor, properties and icons this BeanInfo describes.
     */
    private static final Class beanClass = IlvMapGeneralPath.class;

    /**
     * Default constructor.
     */
    public IlvMapGeneralPathBeanInfo() {
    }

    /**
     * Returns the bean descriptor for this bean.
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // Describes the path as a bean that is not a container. Text entries are paired with the
        // named resource bundle.
        return createBeanDescriptor(beanClass,
                                    new Object[] { "shortDescription", "A geo-referenced general path shape", //$NON-NLS-1$ //$NON-NLS-2$
                                                   "isContainer", Boolean.FALSE, //$NON-NLS-1$
                                                   "resourceBundle", "ilog.views.maps.graphic.IlvMapGeneralPathBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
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

        // Adds strokeWidth and lineStyle on top of the superclass descriptors. lineStyle is edited
        // with IlvLineStylePropertyEditor.
        PropertyDescriptor[] pds = new PropertyDescriptor[] {
            /* 0 */createPropertyDescriptor(beanClass,
                                            "strokeWidth", //$NON-NLS-1$
                                            new Object[] { "displayName", "stroke width", //$NON-NLS-1$ //$NON-NLS-2$
                                                           "resourceBundle", "ilog.views.maps.graphic.IlvMapGeneralPathBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                            }),
            /* 1 */createPropertyDescriptor(beanClass,
                                            "lineStyle", //$NON-NLS-1$
                                            new Object[] {
                                                "propertyEditorClass", //$NON-NLS-1$
                                                IlvLineStylePropertyEditor.class,
                                                "shortDescription", //$NON-NLS-1$
                                                "The line style.", //$NON-NLS-1$
                                                "displayName", //$NON-NLS-1$
                                                "line style", //$NON-NLS-1$
                                                "resourceBundle", //$NON-NLS-1$
                                                "ilog.views.maps.graphic.IlvMapGeneralPathBeanInfo"}) //$NON-NLS-1$
        };
        // Builds the final list from the superclass descriptors and the ones declared here.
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
            icon = loadImage("IlvMapGeneralPathColor16.gif"); //$NON-NLS-1$
            break;
        case BeanInfo.ICON_COLOR_32x32:
            icon = loadImage("IlvMapGeneralPathColor32.gif"); //$NON-NLS-1$
            break;
        case BeanInfo.ICON_MONO_16x16:
            icon = loadImage("IlvMapGeneralPathMono16.gif"); //$NON-NLS-1$
            break;
        case BeanInfo.ICON_MONO_32x32:
            icon = loadImage("IlvMapGeneralPathMono32.gif"); //$NON-NLS-1$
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
