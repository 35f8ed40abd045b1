/*
 * Describes IlvJMouseCoordinateViewer to JavaBeans builders: a bean descriptor that places it in
 * the JViews Maps toolbar and folder, four property descriptors merged with those of its
 * superclass, and icons in four kinds. Each descriptor is built from key/value arrays handed to
 * inherited IlvBeanInfo helpers, and every array names this class as its resource bundle.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * BeanInfo class associated with the <code>IlvJMouseCoordinateViewer</code> class.
 */
public class IlvJMouseCoordinateViewerBeanInfo extends IlvBeanInfo
{
    /**
     * Every descriptor below is built against this class, so each property name must match an
     * accessor pair on it; for example, showingAltitudes resolves to isShowingAltitudes and
     * setShowingAltitudes.
     */
    private static final Class beanClass = IlvJMouseCoordinateViewer.class;

    public BeanDescriptor getBeanDescriptor() {
        // Entries alternate key and value, so the array must keep an even length; here it holds
        // four pairs.
        Object[] parameters = {
            "shortDescription",
            "A Swing label to display mouse coordinates with the " +
                "current formating preferences.",
            "TOOLBAR",
            "JViews Maps",
            "FOLDER",
            "JViews Maps",
            "resourceBundle",
            "ilog.views.maps.beans.IlvJMouseCoordinateViewerBeanInfo",
        };
        return createBeanDescriptor(beanClass, parameters);
    }

    public BeanInfo[] getAdditionalBeanInfo() {
        // Returning null tells the java.beans introspector that there is no additional BeanInfo to
        // consult.
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        BeanInfo superClassBeanInfo[] = getSuperClassBeanInfo(beanClass);
        // Only the first element of the superclass BeanInfo array is read, so the helper must
        // return at least one entry.
        PropertyDescriptor superPropertyDescriptors[] =
            superClassBeanInfo[0].getPropertyDescriptors();
        final int nSuper =
            (superPropertyDescriptors != null)
            ? superPropertyDescriptors.length : 0;
        // Only showingAltitudes and htmlTableProperties get a display name; view and vertical
        // carry just the resource bundle.
        PropertyDescriptor pds[] = {
            createPropertyDescriptor(
                beanClass,
                "showingAltitudes",
                new Object[] {
                    "displayName",
                    "showing altitudes",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJMouseCoordinateViewerBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "view",
                new Object[] {
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJMouseCoordinateViewerBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "vertical",
                new Object[] {
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJMouseCoordinateViewerBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "htmlTableProperties",
                new Object[] {
                "displayName",
                "html table properties",
                "resourceBundle",
                "ilog.views.maps.beans.IlvJMouseCoordinateViewerBeanInfo",
                }),
        };

        return mergePropertyDescriptors(
            beanClass, superPropertyDescriptors, pds, false);
    }

    public Image getIcon(int iconKind) {
        Image img = null;
        // Each of the four standard BeanInfo icon kinds maps to its own GIF under data/, and any
        // other kind leaves img null.
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16 :
            img =
                loadImage("data/IlvJMouseCoordinateViewerColor16.gif");
            break;
        case BeanInfo.ICON_COLOR_32x32 :
            img =
                loadImage("data/IlvJMouseCoordinateViewerColor32.gif");
            break;
        case BeanInfo.ICON_MONO_16x16 :
            img =
                loadImage("data/IlvJMouseCoordinateViewerMono16.gif");
            break;
        case BeanInfo.ICON_MONO_32x32 :
            img =
                loadImage("data/IlvJMouseCoordinateViewerMono32.gif");
            break;
        }
        // A null image, whether from an unlisted kind or from a load that yields null, falls back
        // to the superclass icon.
        return (img == null) ? super.getIcon(iconKind) : img;
    }
}
