/*
 * Describes the IlvCompass component to bean builder tools: a bean descriptor with a short
 * description and toolbar and folder hints, nine editable properties merged with those inherited
 * through the superclass bean info, and icons in two sizes and two colour depths. Every descriptor
 * points at the same resource bundle, named after this class, and each property name follows a
 * get/set accessor pair of IlvCompass.
 */
package ilog.views.maps.beans;

import ilog.views.maps.beans.editor.CompassNeedleStyleEditor;
import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * The bean info for the Compass bean.
 * @see IlvCompass
 */
public class IlvCompassBeanInfo extends IlvBeanInfo {

    /**
     * Target of every descriptor built here; each property name below must match an accessor pair
     * on this class, for example cartographicNeedleStyle with setCartographicNeedleStyle and
     * getCartographicNeedleStyle.
     */
    private final static Class beanClass = IlvCompass.class;

    /**
     *  Gets the bean's <code>BeanDescriptor</code>s.
     *  @return BeanDescriptor describing the editable
     * properties of this bean.
     */
    public BeanDescriptor getBeanDescriptor() {
        // The Object array holds alternating keys and values, so each key sits at an even index
        // with its value right after it, as with shortDescription followed by its text.
        return createBeanDescriptor(beanClass,
                                    new Object[] {"shortDescription", "An AWT component to display north of map",
                                                  "TOOLBAR", "JViews Maps",
                                                  "FOLDER", "JViews Maps",
                                                  "resourceBundle", "ilog.views.maps.beans.IlvCompassBeanInfo"});
    }

    /**
     *  Gets the bean's <code>BeanInfo</code>s (other than the default BeanInfo)
     *  @return always null.
     */
    public BeanInfo[] getAdditionalBeanInfo() {
        // Returning null tells introspection that no further BeanInfo objects are supplied beside
        // this one.
        return null;
    }

    /**
     * @return the descriptors of the properties of the bean.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Takes the first element of the array found for the superclass of IlvCompass, so
        // inherited properties such as background, which paint uses to fill the component, stay
        // visible to tools.
        PropertyDescriptor[] superDescriptors = IlvBeanInfo.getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int superLength = superDescriptors != null ? superDescriptors.length : 0;
        // Nine local entries; the two needle-style properties hold int constants from
        // NEEDLE_STYLE_SIMPLE (0) to NEEDLE_STYLE_COMPASS_ROSE (3), so they name
        // CompassNeedleStyleEditor as their editor rather than a bare number field, while view
        // carries no displayName pair.
        PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[] {
            createPropertyDescriptor(beanClass, "view", new Object[]{"resourceBundle", "ilog.views.maps.beans.IlvCompassBeanInfo"}),
            createPropertyDescriptor(beanClass, "decorationForeground", new Object[]{"displayName", "decoration foreground", "resourceBundle", "ilog.views.maps.beans.IlvCompassBeanInfo"}), 
            createPropertyDescriptor(beanClass, "decorationBackground", new Object[]{"displayName", "decoration background", "resourceBundle", "ilog.views.maps.beans.IlvCompassBeanInfo"}), 
            createPropertyDescriptor(beanClass, "cartographicForeground", new Object[]{"displayName", "cartographic foreground", "resourceBundle", "ilog.views.maps.beans.IlvCompassBeanInfo"}),
            createPropertyDescriptor(beanClass, "cartographicBackground", new Object[]{"displayName", "cartographic background", "resourceBundle", "ilog.views.maps.beans.IlvCompassBeanInfo"}),
            createPropertyDescriptor(beanClass, "geographicForeground", new Object[]{"displayName", "geographic foreground", "resourceBundle", "ilog.views.maps.beans.IlvCompassBeanInfo"}),
            createPropertyDescriptor(beanClass, "geographicBackground", new Object[]{"displayName", "geographic background", "resourceBundle", "ilog.views.maps.beans.IlvCompassBeanInfo"}),
            createPropertyDescriptor(beanClass, "cartographicNeedleStyle", 
                                     new Object[]{"propertyEditorClass", CompassNeedleStyleEditor.class, 
                                                  "displayName", "cartographic needle style", 
                                                  "resourceBundle", "ilog.views.maps.beans.IlvCompassBeanInfo"}),
            createPropertyDescriptor(beanClass, "geographicNeedleStyle", 
                                     new Object[]{"propertyEditorClass", CompassNeedleStyleEditor.class, 
                                                  "displayName", "geographic needle style", 
                                                  "resourceBundle", "ilog.views.maps.beans.IlvCompassBeanInfo"}),

        };
        // Joins the inherited descriptors and the nine local ones into the one array reported to
        // tools.
        return IlvBeanInfo.mergePropertyDescriptors(beanClass, superDescriptors, propertyDescriptors, false);
    }



    /**
     * Kinds 1 to 4 are the java.beans.BeanInfo constants ICON_COLOR_16x16, ICON_COLOR_32x32,
     * ICON_MONO_16x16 and ICON_MONO_32x32, each mapped to its own GIF under data/.
     */
    public Image getIcon(int iconKind) {
        Image result = null;
        switch (iconKind) {
            case 1 :
                result = loadImage("data/IlvCompassColor16.gif");
                break;
            case 2 :
                result = loadImage("data/IlvCompassColor32.gif");
                break;
            case 3 :
                result = loadImage("data/IlvCompassMono16.gif");
                break;
            case 4 :
                result = loadImage("data/IlvCompassMono32.gif");
                break;
        }
        // Whenever result is still null, for instance for kind 0 or 5 which match no case, the
        // superclass icon is returned instead.
        return (result != null) ? result : super.getIcon(iconKind);
    }
}
