/*
 * Describes the coordinate viewer component to JavaBeans tools. It supplies a bean descriptor with
 * palette placement, a property list and icons in four kinds. The property list joins the
 * superclass's descriptors with seven declared here. Each descriptor is built by IlvBeanInfo
 * helpers from the viewer class and an alternating key/value Object array. Every array names the
 * same resource bundle, whose base name is this BeanInfo's own class name.
 */
package ilog.views.maps.beans;

import ilog.views.maps.beans.editor.CoordinateDisplayModeEditor;
import ilog.views.util.beans.IlvBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * A BeanInfo class for JCoordinateViewer.
 */
public class IlvJCoordinateViewerBeanInfo extends IlvBeanInfo {

    /**
     * Bean class that every descriptor in this file is built for. getPropertyDescriptors also
     * passes it to getSuperClassBeanInfo, so inherited properties come from the viewer's parent
     * class.
     */
    private static final Class viewerClass = ilog.views.maps.beans.IlvJCoordinateViewer.class;

    public BeanDescriptor getBeanDescriptor() {
        // The array holds key/value pairs read two at a time: shortDescription with its text,
        // TOOLBAR and FOLDER both set to JViews Maps, and resourceBundle with its bundle name; odd
        // positions must stay keys.
        return createBeanDescriptor(viewerClass,
                                    new Object[] {
                                            "shortDescription",
                                            "A Swing component to display coordinates of the mouse",
                                            "TOOLBAR", "JViews Maps",
                                            "FOLDER", "JViews Maps",
                                            "resourceBundle",
                                            "ilog.views.maps.beans.IlvJCoordinateViewerBeanInfo"
                                    });
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        // A null result tells the JavaBeans Introspector there are no extra BeanInfo objects to
        // consult, so inherited properties reach tools only through the merge in
        // getPropertyDescriptors.
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        // Only element 0 of the superclass BeanInfo array is read, and its property array may be
        // null, which the size check below allows for.
        final PropertyDescriptor[] supers =
            getSuperClassBeanInfo(viewerClass)[0].getPropertyDescriptors();
        final int size = supers != null ? supers.length : 0;
        // The viewer's own properties. eastingLabel through displayNorthing get explicit display
        // names. mode gets CoordinateDisplayModeEditor as its property editor. view and vertical
        // carry only the resource bundle.
        final PropertyDescriptor[] own = {

                createPropertyDescriptor(viewerClass,
                                         "eastingLabel",
                                         new Object[]{
                                                 "displayName",
                                                 "easting label",
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJCoordinateViewerBeanInfo"
                                         }),
                createPropertyDescriptor(viewerClass,
                                         "northingLabel",
                                         new Object[]{
                                                 "displayName",
                                                 "northing label",
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJCoordinateViewerBeanInfo"
                                         }),
                createPropertyDescriptor(viewerClass,
                                         "displayEasting",
                                         new Object[]{
                                                 "displayName",
                                                 "display easting",
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJCoordinateViewerBeanInfo"
                                         }),
                createPropertyDescriptor(viewerClass,
                                         "displayNorthing",
                                         new Object[]{
                                                 "displayName",
                                                 "display northing",
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJCoordinateViewerBeanInfo"
                                         }),
                createPropertyDescriptor(viewerClass,
                                         "mode",
                                         new Object[]{
                                                 "propertyEditorClass",
                                                 CoordinateDisplayModeEditor.class,
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJCoordinateViewerBeanInfo"
                                         }),
                createPropertyDescriptor(viewerClass,
                                         "view",
                                         new Object[]{
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJCoordinateViewerBeanInfo"
                                         }),
                createPropertyDescriptor(viewerClass,
                                         "vertical",
                                         new Object[]{
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJCoordinateViewerBeanInfo"
                                         }), };

        // Joins inherited and own descriptors into the single array that builder tools receive for
        // this bean.
        return mergePropertyDescriptors(viewerClass, supers, own, false);
    }

    /**
     * Picks a GIF under data/ for each of the four standard BeanInfo icon kinds; for example,
     * ICON_MONO_32x32 loads data/IlvJCoordinateViewerMono32.gif.
     */
    public java.awt.Image getIcon(int iconKind) {
        java.awt.Image i = null;

        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                i = loadImage("data/IlvJCoordinateViewerColor16.gif");
                break;

            case BeanInfo.ICON_COLOR_32x32:
                i = loadImage("data/IlvJCoordinateViewerColor32.gif");
                break;

            case BeanInfo.ICON_MONO_16x16:
                i = loadImage("data/IlvJCoordinateViewerMono16.gif");
                break;

            case BeanInfo.ICON_MONO_32x32:
                i = loadImage("data/IlvJCoordinateViewerMono32.gif");
                break;
        }

        // Any other iconKind leaves i null, as does a GIF for which loadImage returned null, and
        // both cases fall back to the superclass icon.
        if (i == null)
            return super.getIcon(iconKind);
        else
            return i;
    }
}
