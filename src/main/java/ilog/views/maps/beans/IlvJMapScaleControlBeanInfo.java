package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

/**
 * A Bean descriptor for a map scale display.
 * <p> JViews Maps provides beans that allow you to construct scale displays in map
 * applications. The {@link #IlvJMapScaleControl} class displays the current map
 * scale. 
 * <p> The following table describes the bean properties.
 * <TABLE BORDER="border" ALIGN="center">
 *    <TR>
 *        <TH ALIGN="center">Property</TH>
 *        <TH ALIGN="center">Function</TH>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">allowScaleEdition</TD>
 *        <TD VALIGN="top">Sets whether the map scale display is editable.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">editable</TD>
 *        <TD VALIGN="top">Indicates whether the map scale display is currently editable. If <code>
 *allowScaleEdition</code> is false, this property is always false.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">prefix</TD>
 *        <TD VALIGN="top">Indicates the string used as a prefix in map scale display. The default value is "1/".</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">scaleFormat</TD>
 *        <TD VALIGN="top">Indicates the string format used to display the current scale value. The default format
 *          depends on the locale given by the JVM.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">suffix</TD>
 *        <TD VALIGN="top">Indicates the string used as a suffix in map scale display. The default value is <code>null</code>.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">view</TD>
 *        <TD VALIGN="top">Indicates the view associated with the bean.</TD>
 *    </TR>
 *  </TABLE>
 */

public class IlvJMapScaleControlBeanInfo
    extends IlvBeanInfo
{
    /**
     * The bean class that every descriptor below refers to.
     */
    private static final java.lang.Class beanClass =
    ilog.views.maps.beans.IlvJMapScaleControl.class;

    /**
     * Places the bean under the "JViews Maps" toolbar and folder. Its texts are resolved through
     * the named resource bundle.
     */
    public java.beans.BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(beanClass, new Object[]{
            "shortDescription", "A Swing panel to display and/or edit the map scale.", //$NON-NLS-1$ //$NON-NLS-2$
            "TOOLBAR", "JViews Maps", //$NON-NLS-1$ //$NON-NLS-2$
            "FOLDER", "JViews Maps", //$NON-NLS-1$ //$NON-NLS-2$
            "resourceBundle", "ilog.views.maps.beans.IlvJMapScaleControlBeanInfo"});//$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Returns null, so no BeanInfo beyond this one and the merged superclass descriptors is
     * supplied.
     */
    public java.beans.BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    /**
     * Merges the view, editable, prefix, scaleFormat and suffix descriptors into the superclass
     * ones. Only scaleFormat is given an explicit display name.
     */
    public java.beans.PropertyDescriptor[] getPropertyDescriptors() {

        // Only the first superclass BeanInfo is used, so the array must have at least one entry.
        java.beans.BeanInfo[] beanInfos = getSuperClassBeanInfo(beanClass);
        java.beans.PropertyDescriptor[] propertyInfos =
            beanInfos[0].getPropertyDescriptors();
        int baseLength = (propertyInfos != null)?
            propertyInfos.length : 0;
        java.beans.PropertyDescriptor[] thisPropertyDescriptors =
        {
            
            createPropertyDescriptor(beanClass, "view", new Object[] {//$NON-NLS-1$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapScaleControlBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            createPropertyDescriptor(beanClass, "editable", new Object[] {//$NON-NLS-1$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapScaleControlBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            createPropertyDescriptor(beanClass, "prefix", new Object[] {//$NON-NLS-1$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapScaleControlBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            createPropertyDescriptor(beanClass, "scaleFormat", new Object[] {//$NON-NLS-1$
                "displayName", "scale format", //$NON-NLS-1$ //$NON-NLS-2$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapScaleControlBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            createPropertyDescriptor(beanClass, "suffix", new Object[] {//$NON-NLS-1$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapScaleControlBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            )

        };

        return mergePropertyDescriptors(
            beanClass, propertyInfos, thisPropertyDescriptors, false);
    }

    /**
     * Each of the four standard icon kinds maps to its own GIF. Any other kind, or a null image
     * from loadImage, falls back to the superclass icon.
     */
    public java.awt.Image getIcon(int iconKind) {
        java.awt.Image image = null;
        switch (iconKind) {
            case java.beans.BeanInfo.ICON_COLOR_16x16:
                image =
                    loadImage("data/IlvJMapScaleControlColor16.gif");//$NON-NLS-1$
                break;
            case java.beans.BeanInfo.ICON_COLOR_32x32:
                image =
                    loadImage("data/IlvJMapScaleControlColor32.gif");//$NON-NLS-1$
                break;
            case java.beans.BeanInfo.ICON_MONO_16x16:
                image =
                    loadImage("data/IlvJMapScaleControlMono16.gif");//$NON-NLS-1$
                break;
            case java.beans.BeanInfo.ICON_MONO_32x32:
                image =
                    loadImage("data/IlvJMapScaleControlMono32.gif");//$NON-NLS-1$
                break;
        }
        return image == null? super.getIcon(iconKind) : image;
    }
}
