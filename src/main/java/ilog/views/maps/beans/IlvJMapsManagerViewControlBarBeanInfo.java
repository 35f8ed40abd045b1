package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

/**
 * A Bean descriptor for a control bar for maps views.
 * <p> You can modify the following bean properties to change the display format, appearance, and behavior of {@link #IlvJMapsManagerViewControlBar}
 * at design time.
 * <TABLE BORDER="border" ALIGN="center">
 *    <TR>
 *        <TH ALIGN="center">Property</TH>
 *        <TH ALIGN="center">Function</TH>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">continuousZoomButtonAvailable</TD>
 *        <TD VALIGN="top">Sets the visibility of the continuous zoom button. The default value is <code>true</code>.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">continuousZoomIcon</TD>
 *        <TD VALIGN="top">Sets the continuous zoom button's icon.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">continuousZoomIconURL</TD>
 *        <TD VALIGN="top">Sets the continuous zoom button's icon using a URL.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">continuousZoomInteractor</TD>
 *        <TD VALIGN="top">Sets the interactor for the continuous zoom button. The default is {@link ilog.views.maps.interactor.IlvContinuousZoomInteractor}.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">continuousZoomToolTipText</TD>
 *        <TD VALIGN="top">Sets the tool tip text of the continuous zoom button.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">magnifyButtonAvailable</TD>
 *        <TD VALIGN="top">Sets the visibility of the magnify button. The default value is <code>true</code>.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">magnifyIcon</TD>
 *        <TD VALIGN="top">Sets the magnify button's icon</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">magnifyIconURL</TD>
 *        <TD VALIGN="top">Sets the magnify button's icon using a URL.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">magnifyInteractor</TD>
 *        <TD VALIGN="top">Sets the magnify button interactor. The default interactor is {@link ilog.views.interactor.IlvMagnifyInteractor}.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">magnifyToolTipText</TD>
 *        <TD VALIGN="top">Sets the tool tip text of the magnify button.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">rotatorButtonAvailable</TD>
 *        <TD VALIGN="top">Sets the visibility of the rotation button. The default value is <code>true</code>.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">rotatorIcon</TD>
 *        <TD VALIGN="top">Sets the rotation button's icon.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">rotatorIconURL</TD>
 *        <TD VALIGN="top">Sets the rotation button's icon using a URL</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">rotatorInteractor</TD>
 *        <TD VALIGN="top">Sets the rotate button interactor. The default interactor is
 *{@link ilog.views.maps.interactor.IlvManagerViewRotateInteractor}.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">rotatorToolTipText</TD>
 *        <TD VALIGN="top">Sets the tool tip text of the rotation button.</TD>
 *    </TR>
 *    <TR>
 *        <TD VALIGN="top">view</TD>
 *        <TD VALIGN="top">(Read only) Retrieves the view associated with the bean.</TD>
 *    </TR>
 *  </TABLE>
 */

public class IlvJMapsManagerViewControlBarBeanInfo
    extends IlvBeanInfo
{
    /**
     * The bean class that every descriptor below refers to.
     */
    private static final java.lang.Class beanClass =
    ilog.views.maps.beans.IlvJMapsManagerViewControlBar.class;

    /**
     * Places this bar under the "JViews" toolbar and folder, while the scale control goes under
     * "JViews Maps". Texts come from the named resource bundle.
     */
    public java.beans.BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(beanClass, new Object[]{
            "shortDescription", "A control bar for views in map applications.", //$NON-NLS-1$ //$NON-NLS-2$
            "TOOLBAR", "JViews", //$NON-NLS-1$ //$NON-NLS-2$
            "FOLDER", "JViews", //$NON-NLS-1$ //$NON-NLS-2$
            "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"});//$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Returns null, so only this BeanInfo and the merged superclass descriptors describe the bean.
     */
    public java.beans.BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    /**
     * Merges twelve descriptors, four each for the rotator, continuous zoom and magnify buttons,
     * into the superclass ones. The Icon properties get no descriptor here; only the URL forms are
     * listed.
     */
    public java.beans.PropertyDescriptor[] getPropertyDescriptors() {

        // Only the first superclass BeanInfo is read, so the returned array must have at least one
        // entry.
        java.beans.BeanInfo[] beanInfos = getSuperClassBeanInfo(beanClass);
        java.beans.PropertyDescriptor[] propertyInfos =
            beanInfos[0].getPropertyDescriptors();
        int baseLength = (propertyInfos != null)?
            propertyInfos.length : 0;
        // Each Object[] is a flat list of key/value pairs. The magnifyInteractor entry wraps its
        // lines differently but still pairs displayName, then resourceBundle. The three icon URL
        // properties are edited with IlvImageURLPropertyEditor and carry their own
        // shortDescription.
        java.beans.PropertyDescriptor[] thisPropertyDescriptors =
        {
            
            // rotatorButtonAvailable
            createPropertyDescriptor(beanClass, "rotatorButtonAvailable", new Object[] {//$NON-NLS-1$
                "displayName", "rotator button available", //$NON-NLS-1$ //$NON-NLS-2$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // rotatorToolTipText
            createPropertyDescriptor(beanClass, "rotatorToolTipText", new Object[] {//$NON-NLS-1$
                "displayName", "rotator tooltip text", //$NON-NLS-1$ //$NON-NLS-2$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // rotatorIconURL
            createPropertyDescriptor(beanClass, "rotatorIconURL", new Object[] {//$NON-NLS-1$
                "displayName", "rotator icon URL",  //$NON-NLS-1$ //$NON-NLS-2$
                "shortDescription", "Sets the rotate button icon.",//$NON-NLS-1$ //$NON-NLS-2$
                "propertyEditorClass",//$NON-NLS-1$
                ilog.views.util.beans.editor.IlvImageURLPropertyEditor.class,
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // rotatorInteractor
            createPropertyDescriptor(beanClass, "rotatorInteractor", new Object[] {//$NON-NLS-1$
                "displayName", "rotator interactor",  //$NON-NLS-1$ //$NON-NLS-2$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // continuousZoomButtonAvailable
            createPropertyDescriptor(beanClass, "continuousZoomButtonAvailable", new Object[] {//$NON-NLS-1$
                "displayName", "continuous zoom button available", //$NON-NLS-1$ //$NON-NLS-2$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // continuousZoomToolTipText
            createPropertyDescriptor(beanClass, "continuousZoomToolTipText", new Object[] {//$NON-NLS-1$
                "displayName", "continuous zoom tooltip text", //$NON-NLS-1$ //$NON-NLS-2$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // continuousZoomIconURL
            createPropertyDescriptor(beanClass, "continuousZoomIconURL", new Object[] {//$NON-NLS-1$
                "displayName", "continuous zoom icon URL", //$NON-NLS-1$ //$NON-NLS-2$
                "shortDescription", "Sets the continuous zoom button icon.",//$NON-NLS-1$ //$NON-NLS-2$
                "propertyEditorClass",//$NON-NLS-1$
                ilog.views.util.beans.editor.IlvImageURLPropertyEditor.class,
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // continuousZoomInteractor
            createPropertyDescriptor(beanClass, "continuousZoomInteractor", new Object[] {//$NON-NLS-1$
                "displayName", "continuous zoom interactor", //$NON-NLS-1$ //$NON-NLS-2$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // magnifyButtonAvailable
            createPropertyDescriptor(beanClass, "magnifyButtonAvailable", new Object[] {//$NON-NLS-1$
                "displayName", "magnify button available", //$NON-NLS-1$ //$NON-NLS-2$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // magnifyToolTipText
            createPropertyDescriptor(beanClass, "magnifyToolTipText", new Object[] {//$NON-NLS-1$
                "displayName", "magnify tooltip text", //$NON-NLS-1$ //$NON-NLS-2$
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // magnifyIconURL
            createPropertyDescriptor(beanClass, "magnifyIconURL", new Object[] {//$NON-NLS-1$
                "displayName", "magnify icon URL", //$NON-NLS-1$ //$NON-NLS-2$
                "shortDescription", "Indicates the icon of the magnify button.",//$NON-NLS-1$ //$NON-NLS-2$
                "propertyEditorClass",//$NON-NLS-1$
                ilog.views.util.beans.editor.IlvImageURLPropertyEditor.class,
                "resourceBundle", "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            ),

            // magnifyInteractor
            createPropertyDescriptor(beanClass, "magnifyInteractor", new Object[] {//$NON-NLS-1$
                "displayName",  //$NON-NLS-1$
                "magnify interactor", "resourceBundle",  //$NON-NLS-1$ //$NON-NLS-2$
                "ilog.views.maps.beans.IlvJMapsManagerViewControlBarBeanInfo"}//$NON-NLS-1$ //$NON-NLS-2$
            )

        };

        // The superclass descriptors and the twelve above are combined for beanClass.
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
                    loadImage("data/IlvJMapsManagerViewControlBarColor16.gif");//$NON-NLS-1$
                break;
            case java.beans.BeanInfo.ICON_COLOR_32x32:
                image =
                    loadImage("data/IlvJMapsManagerViewControlBarColor32.gif");//$NON-NLS-1$
                break;
            case java.beans.BeanInfo.ICON_MONO_16x16:
                image =
                    loadImage("data/IlvJMapsManagerViewControlBarMono16.gif");//$NON-NLS-1$
                break;
            case java.beans.BeanInfo.ICON_MONO_32x32:
                image =
                    loadImage("data/IlvJMapsManagerViewControlBarMono32.gif");//$NON-NLS-1$
                break;
        }
        return image == null? super.getIcon(iconKind) : image;
    }
}
