/*
 * Describes IlvSeeThroughInteractor to JavaBeans tools: a bean descriptor with its description and
 * toolbar folder, the size, permanent, layers and includeRegisteredLayers properties merged with
 * the superclass's, and icons in four formats. All descriptor and property texts name the same
 * resource bundle for their localized strings.
 */
package ilog.views.maps.interactor;

import ilog.views.util.beans.IlvBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * A BeanInfo object for JavaBeans compliance.
 */
public class IlvSeeThroughInteractorBeanInfo
        extends IlvBeanInfo {

    /**
     * The single class that all descriptors and icons here refer to.
     */
    private static final Class beanClass =
            IlvSeeThroughInteractor.class;

    /**
     * Constructs an IlvSeeThroughInteractorBeanInfo.
     */
    public IlvSeeThroughInteractorBeanInfo() {
    }

    /**
     * The key/value array pairs an attribute name with its value; TOOLBAR and FOLDER group the
     * bean under one palette entry.
     */
    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(
                beanClass,
                new Object[] {
                    "shortDescription",
                    "An interactor designed to show a part of a map independently from current layer visibility states.",
                    "TOOLBAR", "JViews Maps", "FOLDER", "JViews Maps",
                    "resourceBundle",
                    "ilog.views.maps.interactor.IlvSeeThroughInteractorBeanInfo"});
    }

    /**
     * Returning null means no additional BeanInfo objects are given beyond what this class
     * describes.
     */
    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    /**
     * The inherited property descriptors come from the first superclass BeanInfo.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor[] props = getSuperClassBeanInfo(beanClass)[0]
                .getPropertyDescriptors();
        // Tolerates a superclass that reports no properties by treating it as zero length.
        int len = (props != null) ? props.length : 0;
        // Each name is read through the bean's getter and setter, for example size through getSize
        // and setSize. Only includeRegisteredLayers also gets an explicit display name.
        PropertyDescriptor[] pds = new PropertyDescriptor[] {
            createPropertyDescriptor(beanClass,
                                     "size",
                                     new Object[] {
                                         "resourceBundle",
                                         "ilog.views.maps.interactor.IlvSeeThroughInteractorBeanInfo"}),
            createPropertyDescriptor(beanClass,
                                     "permanent",
                                     new Object[] {
                                         "resourceBundle",
                                         "ilog.views.maps.interactor.IlvSeeThroughInteractorBeanInfo"}),
            createPropertyDescriptor(beanClass,
                                     "layers",
                                     new Object[] {
                                         "resourceBundle",
                                         "ilog.views.maps.interactor.IlvSeeThroughInteractorBeanInfo"}),
            createPropertyDescriptor(beanClass,
                                     "includeRegisteredLayers",
                                     new Object[] {
                                         "displayName", "include registered layers", "resourceBundle",
                                         "ilog.views.maps.interactor.IlvSeeThroughInteractorBeanInfo"})};
        return mergePropertyDescriptors(beanClass,
                                        props,
                                        pds,
                                        false);
    }

    /**
     * Each of the four standard icon kinds maps to its own image under data/; any other kind
     * leaves the result null.
     */
    public java.awt.Image getIcon(int iconKind) {
        java.awt.Image result = null;
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                result = loadImage("data/IlvSeeThroughInteractorColor16.gif");
                break;
            case BeanInfo.ICON_COLOR_32x32:
                result = loadImage("data/IlvSeeThroughInteractorColor32.gif");
                break;
            case BeanInfo.ICON_MONO_16x16:
                result = loadImage("data/IlvSeeThroughInteractorMono16.gif");
                break;
            case BeanInfo.ICON_MONO_32x32:
                result = loadImage("data/IlvSeeThroughInteractorMono32.gif");
                break;
            default:
                break;
        }
        // Falls back to the inherited icon when the kind is unknown or the image failed to load.
        return (result == null) ? super.getIcon(iconKind) : result;
    }

}
