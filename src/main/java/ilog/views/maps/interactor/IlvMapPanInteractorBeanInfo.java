/*
 * Describes IlvMapPanInteractor to JavaBeans tools by supplying three things. The first is a bean
 * descriptor with a short description, toolbar and folder grouping, and a resource bundle. The
 * second is a single property descriptor for "view". The third is an icon for each of the four
 * standard icon kinds, falling back to the superclass icon when no local image is obtained. The
 * IlvBeanInfo helpers build the actual descriptor objects and load the images; this class only
 * provides the keys, values, property names and image paths they consume.
 */
package ilog.views.maps.interactor;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * Bean info for IlvMapPanInteractor.
 */
public class IlvMapPanInteractorBeanInfo extends IlvBeanInfo {

    /**
     * Target of every descriptor built here; JavaBeans introspection pairs the "view" property
     * with the getView and setView methods of this class by name.
     */
    private static final Class<?> beanClass = IlvMapPanInteractor.class;


    public IlvMapPanInteractorBeanInfo() {
    }

    /**
     * The implementation fills in the BeanDescriptor
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // The array alternates keys and values, so entries must stay in pairs; TOOLBAR and FOLDER
        // both place the bean in the same group, and the bundle name is this class's own qualified
        // name.
        BeanDescriptor result = createBeanDescriptor(beanClass,
                                                     new Object[] {
                                                     "shortDescription", "A permanent pan interactor that can be installed on an IlvManagerView and used at any time by pressing the space bar.", //$NON-NLS-1$
                                                     "TOOLBAR", "JViews Maps", //$NON-NLS-1$ //$NON-NLS-2$
                                                     "FOLDER", "JViews Maps", //$NON-NLS-1$ //$NON-NLS-2$
                                                     "resourceBundle", "ilog.views.maps.interactor.IlvMapPanInteractorBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                                     });
        return result;
    }


    /**
     * The implementation provides one PropertyDescriptor.
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // No superclass properties are contributed, so the merge below works from this class's
        // single descriptor alone.
        PropertyDescriptor[] superClassProperties = null;
        int l = (superClassProperties != null) ? superClassProperties.length : 0;
        // The one descriptor, for "view", points at the same resource bundle as the bean
        // descriptor.
        PropertyDescriptor[] thisClassProperties = {createPropertyDescriptor(beanClass,
                                                                             "view", //$NON-NLS-1$
                                                                             new Object[] {
                                                                                           "resourceBundle", "ilog.views.maps.interactor.IlvMapPanInteractorBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                                                                           }),};
        return mergePropertyDescriptors(beanClass,
                                        superClassProperties, thisClassProperties,
                                        false);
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

    @Override
    public Image getIcon(int iconKind) {
        Image result = null;

        // Any kind outside these four cases leaves result null.
        switch (iconKind) {
            case ICON_COLOR_16x16:
                result = loadImage("data/IlvMapPanInteractorColor16.gif"); //$NON-NLS-1$
                break;

            case ICON_COLOR_32x32:
                result = loadImage("data/IlvMapPanInteractorColor32.gif"); //$NON-NLS-1$
                break;

            case ICON_MONO_16x16:
                result = loadImage("data/IlvMapPanInteractorMono16.gif"); //$NON-NLS-1$
                break;

            case ICON_MONO_32x32:
                result = loadImage("data/IlvMapPanInteractorMono32.gif"); //$NON-NLS-1$
                break;
        }

        // Reached either for an unrecognised kind or when loadImage yields null, so the superclass
        // icon is used instead.
        if (result == null) {
            result = super.getIcon(iconKind);
        }

        return result;
    }
}
