/*
 * Describes IlvMapZoomInteractor to JavaBeans tools in three parts. The bean descriptor carries a
 * short description, a toolbar and folder group, and a resource bundle. The property list is built
 * by fetching the superclass BeanInfo's descriptors and merging in three of this class's own:
 * permanent, zoomInKeyCode and zoomOutKeyCode. Icons come from one GIF for each standard kind and
 * fall back to the superclass icon, and no additional BeanInfo objects are declared. The
 * IlvBeanInfo helpers do the construction and merging; this class supplies names, attributes and
 * paths.
 */
package ilog.views.maps.interactor;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * Bean info for IlvMapZoomInteractor.
 */
public class IlvMapZoomInteractorBeanInfo extends IlvBeanInfo {

    /**
     * JavaBeans introspection resolves each property name below against this class's accessors by
     * name, e.g. "permanent" against isPermanent and setPermanent, and "zoomInKeyCode" against
     * getZoomInKeyCode and setZoomInKeyCode.
     */
    private static final Class<?> beanClass = IlvMapZoomInteractor.class;

    public IlvMapZoomInteractorBeanInfo() {
    }

    /**
     * The implementation fills in the BeanDescriptor
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // The Object array is read as alternating keys and values; the bundle named is this
        // class's own qualified name.
        BeanDescriptor result = createBeanDescriptor(beanClass,
                                                     new Object[] {
                                                     "shortDescription", "A zoom interactor that behaves correctly when attached to a view whose transformer contains a rotation.", //$NON-NLS-1$
                                                     "TOOLBAR", "JViews Maps", //$NON-NLS-1$ //$NON-NLS-2$
                                                     "FOLDER", "JViews Maps", //$NON-NLS-1$ //$NON-NLS-2$
                                                     "resourceBundle", "ilog.views.maps.interactor.IlvMapZoomInteractorBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                                     });
        return result;
    }

    /**
     * The implementation provides three PropertyDescriptors.
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Takes descriptors from the first superclass BeanInfo, so the inherited drag-rectangle
        // properties appear alongside these; getSuperClassBeanInfo must return at least one entry
        // or this indexing throws.
        PropertyDescriptor[] superClassProperties = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int l = (superClassProperties != null) ? superClassProperties.length : 0;
        // The three descriptors share this class's resource bundle, and the two key-code
        // properties also carry readable display names.
        PropertyDescriptor[] thisClassProperties = {createPropertyDescriptor(beanClass,
                                                                             "permanent", //$NON-NLS-1$
                                                                             new Object[] {
                                                                                           "resourceBundle", "ilog.views.maps.interactor.IlvMapZoomInteractorBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                                                                           }),
                                                    createPropertyDescriptor(beanClass,
                                                                             "zoomInKeyCode", //$NON-NLS-1$
                                                                             new Object[] {
                                                                                           "displayName", "zoom in key code", //$NON-NLS-1$ //$NON-NLS-2$
                                                                                           "resourceBundle", "ilog.views.maps.interactor.IlvMapZoomInteractorBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                                                                           }),
                                                    createPropertyDescriptor(beanClass,
                                                                             "zoomOutKeyCode", //$NON-NLS-1$
                                                                             new Object[] {
                                                                                           "displayName", "zoom out key code", //$NON-NLS-1$ //$NON-NLS-2$
                                                                                           "resourceBundle", "ilog.views.maps.interactor.IlvMapZoomInteractorBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                                                                           }),};
        // Combines the inherited descriptors with these three through the IlvBeanInfo merge
        // helper.
        return mergePropertyDescriptors(beanClass,
                                        superClassProperties,
                                        thisClassProperties, false);
    }

    @Override
    public Image getIcon(int iconKind) {
        Image result = null;

        // Each standard icon kind has its own GIF under data/; any other kind leaves result null.
        switch (iconKind) {
            case ICON_COLOR_16x16:
                result = loadImage("data/IlvMapZoomInteractorColor16.gif"); //$NON-NLS-1$
                break;

            case ICON_COLOR_32x32:
                result = loadImage("data/IlvMapZoomInteractorColor32.gif"); //$NON-NLS-1$
                break;

            case ICON_MONO_16x16:
                result = loadImage("data/IlvMapZoomInteractorMono16.gif"); //$NON-NLS-1$
                break;

            case ICON_MONO_32x32:
                result = loadImage("data/IlvMapZoomInteractorMono32.gif"); //$NON-NLS-1$
                break;
        }

        // Falls back to the superclass icon for an unknown kind or when loadImage yields null.
        if (result == null) {
            result = super.getIcon(iconKind);
        }

        return result;
    }

    /**
     * Provides information about additional BeanInfo objects.
     */
    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        // Returning null tells the Introspector there are no additional BeanInfo objects to
        // consult.
        return null;
    }

}
