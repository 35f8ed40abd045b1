/*
 * Describes IlvJCoordinateSystemEditorPanel to JavaBeans builders. It supplies a bean descriptor
 * with a short description, toolbar and folder entries, and a resource bundle. It also supplies
 * the superclass's property descriptors merged with seven panel properties, and icons loaded from
 * GIF resources with a fallback to the inherited icon. All methods read the shared beanClass
 * constant, build their result on each call and keep no state.
 */
package ilog.views.maps.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * {@link java.beans.BeanInfo BeanInfo} for
 * {@link ilog.views.maps.beans.IlvJCoordinateSystemEditorPanel IlvJCoordinateSystemEditorPanel}.
 */
public class IlvJCoordinateSystemEditorPanelBeanInfo
    extends ilog.views.util.beans.IlvBeanInfo
{
    /**
     * Class that every descriptor in this BeanInfo is created for, and whose superclass supplies
     * the base property list.
     */
    private static final Class beanClass = IlvJCoordinateSystemEditorPanel.class;


    /**
     * Creates the {@link java.beans.BeanDescriptor BeanDescriptor}
     * of <code>IlvJCoordinateSystemEditorPanel</code>.
     */
    public BeanDescriptor getBeanDescriptor()
    {
        // The array alternates attribute names and values, so additions must come in pairs; the
        // resource bundle carries this BeanInfo's own class name.
        return createBeanDescriptor(beanClass,
                                    new Object[] {
                                        "shortDescription", "a Swing panel to view and edit" +
                                        " coordinate systems",
                                        "TOOLBAR", "JViews Maps",
                                        "FOLDER", "JViews Maps",
                                        "resourceBundle",  "ilog.views.maps.beans.IlvJCoordinateSystemEditorPanelBeanInfo"});
    }


    /**
     * Creates the additional
     * {@link java.beans.BeanInfo BeanInfo} of <code>IlvJCoordinateSystemEditorPanel</code>.
     */
    public BeanInfo[] getAdditionalBeanInfo()
    {
        // A null return tells the introspector that there is no additional BeanInfo to combine
        // with this one.
        return null;
    }


    /**
     * Creates the {@link java.beans.PropertyDescriptor PropertyDescriptor}
     * array of <code>IlvJCoordinateSystemEditorPanel</code>.
     */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // Only the first element of the superclass BeanInfo array is used, which requires that
        // array to be non-empty.
        PropertyDescriptor pds[] =
            getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int nb = pds != null ? pds.length : 0;
        // Each of the seven names is looked up as a bean property of the panel class. Six of them
        // carry a spaced display name, such as datum panel visible. The enabled entry gives only
        // the resource bundle, so it keeps its plain property name as its label.
        PropertyDescriptor mapsProps[] = new PropertyDescriptor[]{
                createPropertyDescriptor(beanClass, "coordinateSystem",
                                         new Object[] {"displayName", "coordinate system",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCoordinateSystemEditorPanelBeanInfo"}),
                createPropertyDescriptor(beanClass, "enabled",
                                         new Object[] {"resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCoordinateSystemEditorPanelBeanInfo"}),
                createPropertyDescriptor(beanClass, "datumPanelVisible",
                                         new Object[] {"displayName", "datum panel visible",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCoordinateSystemEditorPanelBeanInfo"}),
                createPropertyDescriptor(beanClass, "ellipsoidPanelVisible",
                                         new Object[] {"displayName", "ellipsoid panel visible",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCoordinateSystemEditorPanelBeanInfo"}),
                createPropertyDescriptor(beanClass, "advancedCheckBoxVisible",
                                         new Object[] {"displayName", "advanced check box visible",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCoordinateSystemEditorPanelBeanInfo"}),
                createPropertyDescriptor(beanClass, "projectionPropertySheetVisible",
                                         new Object[] {"displayName", "projection property sheet visible",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCoordinateSystemEditorPanelBeanInfo"}),
                createPropertyDescriptor(beanClass, "advancedPanelsVisible",
                                         new Object[] {"displayName", "advanced panels visible",
                                                       "resourceBundle",
                                                       "ilog.views.maps.beans.IlvJCoordinateSystemEditorPanelBeanInfo"}),
            };

        // The superclass descriptors and the seven panel descriptors go together into the
        // inherited merge helper, with false as the final flag.
        return mergePropertyDescriptors(beanClass, pds, mapsProps, false);
    }


    /**
     * Creates the icon for <code>IlvJCoordinateSystemEditorPanel</code>.
     */
    public Image getIcon(int iconType)
    {
        Image img = null;
        // Maps each of the four standard BeanInfo icon constants to a GIF resource under data/;
        // any other value matches no case and leaves img null.
        switch (iconType) {
            case BeanInfo.ICON_COLOR_32x32:
                img = loadImage("data/IlvJCoordinateSystemEditorPanelColor32.gif"); //$NON-NLS-1$
                break;

            case BeanInfo.ICON_COLOR_16x16:
                img = loadImage("data/IlvJCoordinateSystemEditorPanelColor16.gif"); //$NON-NLS-1$
                break;

            case BeanInfo.ICON_MONO_32x32:
                img = loadImage("data/IlvJCoordinateSystemEditorPanelMono32.gif"); //$NON-NLS-1$
                break;

            case BeanInfo.ICON_MONO_16x16:
                img = loadImage("data/IlvJCoordinateSystemEditorPanelMono16.gif"); //$NON-NLS-1$
                break;

            default:
                break;
        }

        // Falls back to the parent's icon both for an unmatched type and for a GIF that could not
        // be loaded, so callers get the inherited icon instead of this panel's own.
        if (img == null) img = super.getIcon(iconType);
        return img;
    }
}
