/*
 * Describes IlvJAutomaticScaleBar to JavaBeans builders. It supplies a bean descriptor with a
 * short description, toolbar and folder entries, and a resource bundle. It also supplies a
 * property list that merges the superclass's descriptors with a re-declared view property, and
 * icons loaded from GIF resources that fall back to the inherited icon. Each method builds its
 * result on demand from the shared beanClass constant and keeps no state.
 */
package ilog.views.maps.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * {@link java.beans.BeanInfo BeanInfo} for
 * {@link ilog.views.maps.beans.IlvJAutomaticScaleBar IlvJAutomaticScaleBar}.
 */
public class IlvJAutomaticScaleBarBeanInfo
    extends ilog.views.util.beans.IlvBeanInfo
{
    /**
     * Class that every descriptor here is built for; the bean descriptor, the property list and
     * the superclass lookup all read it.
     */
    private static final Class beanClass = IlvJAutomaticScaleBar.class;

    /**
     * Creates the {@link java.beans.BeanDescriptor BeanDescriptor}
     * of <code>IlvJAutomaticScaleBar</code>.
     */
    public BeanDescriptor getBeanDescriptor()
    {
        // The Object array holds attribute names and values in alternating slots, so entries must
        // be added in pairs; the resource bundle is named after this BeanInfo class itself.
        return createBeanDescriptor(beanClass,
                                    new Object[] {
                                        "shortDescription", "a Swing component that displays the scale of the view,"+
                                        "in the preferred unit",
                                        "TOOLBAR", "JViews Maps",
                                        "FOLDER", "JViews Maps",
                                        "resourceBundle",  "ilog.views.maps.beans.IlvJAutomaticScaleBarBeanInfo"});
    }


    /**
     * Creates the additional
     * {@link java.beans.BeanInfo BeanInfo} of <code>IlvJAutomaticScaleBar</code>.
     */
    public BeanInfo[] getAdditionalBeanInfo()
    {
        // Returning null tells the java.beans introspector that there are no additional BeanInfo
        // objects to consult for this bean.
        return null;
    }


    /**
     * Creates the {@link java.beans.PropertyDescriptor PropertyDescriptor}
     * array of <code>IlvJAutomaticScaleBar</code>.
     */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // Only the first BeanInfo returned for the superclass is read, so that array must not be
        // empty.
        PropertyDescriptor pds[] =
            getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int nb = pds != null ? pds.length : 0;
        // IlvJAutomaticScaleBar overrides setView, so the view descriptor is built again against
        // this class and this bundle.
        PropertyDescriptor mapsProps[] = new PropertyDescriptor[]{
                createPropertyDescriptor(beanClass, "view",
                                         new Object[] {"resourceBundle",
                                                       "ilog.views.maps.beans.IlvJAutomaticScaleBarBeanInfo"}),
            };

        return mergePropertyDescriptors(beanClass, pds, mapsProps, false);
    }


    /**
     * Creates the icon for <code>IlvJAutomaticScaleBar</code>.
     */
    public Image getIcon(int iconType)
    {
        Image img = null;
        switch (iconType) {
            case BeanInfo.ICON_COLOR_32x32:
                img = loadImage("data/IlvJAutomaticScaleBarColor32.gif"); //$NON-NLS-1$
                break;
            case BeanInfo.ICON_COLOR_16x16:
                img = loadImage("data/IlvJAutomaticScaleBarColor16.gif"); //$NON-NLS-1$
                break;
            case BeanInfo.ICON_MONO_32x32:
                img = loadImage("data/IlvJAutomaticScaleBarMono32.gif"); //$NON-NLS-1$
                break;
            case BeanInfo.ICON_MONO_16x16:
                img = loadImage("data/IlvJAutomaticScaleBarMono16.gif"); //$NON-NLS-1$
                break;

            default:
                break;
        }
        // Both an unknown icon type and a resource that fails to load leave img null and fall
        // through here; for example, a type outside the four BeanInfo constants gets the inherited
        // icon.
        if (img == null) img = super.getIcon(iconType);
        return img;
    }
}
