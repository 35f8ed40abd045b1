/*
 * Describes IlvJCompass to JavaBeans builders. It supplies a bean descriptor with a short
 * description, toolbar and folder entries, and a resource bundle. It also supplies the
 * superclass's property descriptors merged with nine compass properties, and icons loaded from GIF
 * resources with a fallback to the inherited icon. Every method reads the shared beanClass
 * constant, builds a fresh result on each call and keeps no state between calls.
 */
package ilog.views.maps.beans;

import ilog.views.maps.beans.editor.CompassNeedleStyleEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * {@link java.beans.BeanInfo BeanInfo} for
 * {@link ilog.views.maps.beans.IlvJCompass IlvJCompass}.
 */
public class IlvJCompassBeanInfo
    extends ilog.views.util.beans.IlvBeanInfo
{
    /**
     * Bean class that the descriptor, the property list and the superclass lookup are all built
     * for.
     */
    private static final Class beanClass = IlvJCompass.class;


    /**
     * Creates the {@link java.beans.BeanDescriptor BeanDescriptor}
     * of <code>IlvJCompass</code>.
     */
    public BeanDescriptor getBeanDescriptor()
    {
        // Attribute names and values alternate in the array, so every entry must stay paired; the
        // resource bundle is named after this BeanInfo class.
        return createBeanDescriptor(beanClass,
                                    new Object[] {
                                        "shortDescription", "A Swing component to display the" +
                                        " north of the map.",
                                        "TOOLBAR", "JViews Maps",
                                        "FOLDER", "JViews Maps",
                                        "resourceBundle",  "ilog.views.maps.beans.IlvJCompassBeanInfo"});
    }


    /**
     * Creates the additional
     * {@link java.beans.BeanInfo BeanInfo} of <code>IlvJCompass</code>.
     */
    public BeanInfo[] getAdditionalBeanInfo()
    {
        // Null means the introspector has no additional BeanInfo objects to merge for IlvJCompass.
        return null;
    }


    /**
     * Creates the {@link java.beans.PropertyDescriptor PropertyDescriptor}
     * array of <code>IlvJCompass</code>.
     */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // Reads only the first BeanInfo returned for the superclass, so that array must hold at
        // least one element.
        PropertyDescriptor pds[] =
            getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int nb = pds != null ? pds.length : 0;
        // Each name matches an accessor pair on IlvJCompass: view maps to the final setView and
        // getView, and each color name maps to a setter that stores the color and calls repaint.
        // The two needle-style properties are plain ints with four allowed values from 0 to 3, so
        // they name CompassNeedleStyleEditor as their editor instead of a numeric field. Every
        // entry except view gives a spaced display name, such as cartographic needle style.
        PropertyDescriptor mapsProps[] = new PropertyDescriptor[]{
                createPropertyDescriptor(beanClass, "view",
                                         new Object[] {"resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCompassBeanInfo"}),
                createPropertyDescriptor(beanClass, "decorationForeground",
                                         new Object[] {"displayName", "decoration foreground",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCompassBeanInfo"}),
                createPropertyDescriptor(beanClass, "decorationBackground",
                                         new Object[] {"displayName", "decoration background",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCompassBeanInfo"}),
                createPropertyDescriptor(beanClass, "cartographicForeground",
                                         new Object[] {"displayName", "cartographic foreground",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCompassBeanInfo"}),
                createPropertyDescriptor(beanClass, "cartographicBackground",
                                         new Object[] {"displayName", "cartographic background",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCompassBeanInfo"}),
                createPropertyDescriptor(beanClass, "geographicForeground",
                                         new Object[] {"displayName", "geographic foreground",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCompassBeanInfo"}),
                createPropertyDescriptor(beanClass, "geographicBackground",
                                         new Object[] {"displayName", "geographic background",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCompassBeanInfo"}),
                createPropertyDescriptor(beanClass, "cartographicNeedleStyle",
                                         new Object[] {"propertyEditorClass", CompassNeedleStyleEditor.class, "displayName", "cartographic needle style",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCompassBeanInfo"}),
                createPropertyDescriptor(beanClass, "geographicNeedleStyle",
                                         new Object[] {"propertyEditorClass", CompassNeedleStyleEditor.class, "displayName", "geographic needle style",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCompassBeanInfo"}),
            };

        // The superclass descriptors and the nine compass descriptors are handed together to the
        // inherited merge helper, and its result is returned unchanged.
        return mergePropertyDescriptors(beanClass, pds, mapsProps, false);
    }


    /**
     * Creates the icon for <code>IlvJCompass</code>.
     */
    public Image getIcon(int iconType)
    {
        Image img = null;
        // Picks one of four GIF resources, one for each standard BeanInfo icon constant; any other
        // type leaves img null.
        switch (iconType) {
            case BeanInfo.ICON_COLOR_32x32:
                img = loadImage("data/IlvJCompassColor32.gif"); //$NON-NLS-1$
                break;

            case BeanInfo.ICON_COLOR_16x16:
                img = loadImage("data/IlvJCompassColor16.gif"); //$NON-NLS-1$
                break;

            case BeanInfo.ICON_MONO_32x32:
                img = loadImage("data/IlvJCompassMono32.gif"); //$NON-NLS-1$
                break;

            case BeanInfo.ICON_MONO_16x16:
                img = loadImage("data/IlvJCompassMono16.gif"); //$NON-NLS-1$
                break;

            default:
                break;
        }

        // A null img comes either from an unmatched icon type or from a resource that failed to
        // load; both fall back to the icon of the parent BeanInfo.
        if (img == null) img = super.getIcon(iconType);
        return img;
    }
}
