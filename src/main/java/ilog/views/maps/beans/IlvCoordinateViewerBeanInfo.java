/*
 * Describes the IlvCoordinateViewer component to bean builder tools: a bean descriptor with a
 * short description and toolbar and folder hints, eight editable properties merged with the
 * inherited ones, and icons for four size and colour combinations. All descriptors share one
 * resource bundle named after this class.
 */
package ilog.views.maps.beans;

import ilog.views.maps.beans.editor.CoordinateDisplayModeEditor;
import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * The bean info for the coordinate viewer bean.
 * @see IlvCoordinateViewer
 */
public class IlvCoordinateViewerBeanInfo extends IlvBeanInfo {

    /**
     * Each property name below must match a get/set or is/set pair on this class, such as vertical
     * with isVertical and setVertical.
     */
    private final static Class beanClass = IlvCoordinateViewer.class;

    /**
     *  Gets the bean's <code>BeanDescriptor</code>s.
     *  @return BeanDescriptor describing the editable
     * properties of this bean.
     */
    public BeanDescriptor getBeanDescriptor() {
        // Keys and values alternate in the Object array, so the array length stays even.
        return createBeanDescriptor(beanClass,
                                    new Object[] {"shortDescription", "An AWT component to display coordinates of the mouse",
                                                  "TOOLBAR", "JViews Maps",
                                                  "FOLDER", "JViews Maps",
                                                  "resourceBundle", "ilog.views.maps.beans.IlvCoordinateViewerBeanInfo"});
    }

    /**
     *  Gets the bean's <code>BeanInfo</code>s (other than the default BeanInfo)
     *  @return always null.
     */
    public BeanInfo[] getAdditionalBeanInfo() {
        // A null array means no additional BeanInfo objects accompany this one.
        return null;
    }

    /**
     * @return the descriptors of the properties of the bean.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        // The first element of the superclass bean info array supplies inherited properties such
        // as font and foreground, which paint reads to measure and draw the text.
        PropertyDescriptor[] superDescriptors = IlvBeanInfo.getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int superLength = superDescriptors != null ? superDescriptors.length : 0;
        // The mode entry uses CoordinateDisplayModeEditor because setMode accepts only
        // CARTESIAN_MODE (0) or DMS_MODE (1) and throws IllegalArgumentException for any other
        // value, so an editor limited to those choices avoids that failure.
        PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[] {
            createPropertyDescriptor(beanClass, "noProjectionMessage", new Object[]{"displayName", "no projection message", "resourceBundle", "ilog.views.maps.beans.IlvCoordinateViewerBeanInfo"}),
            createPropertyDescriptor(beanClass, "eastingLabel", new Object[]{"displayName", "easting label", "resourceBundle", "ilog.views.maps.beans.IlvCoordinateViewerBeanInfo"}),
            createPropertyDescriptor(beanClass, "northingLabel", new Object[]{"displayName", "northing label", "resourceBundle", "ilog.views.maps.beans.IlvCoordinateViewerBeanInfo"}),
            createPropertyDescriptor(beanClass, "displayEasting", new Object[]{"displayName", "display easting", "resourceBundle", "ilog.views.maps.beans.IlvCoordinateViewerBeanInfo"}),
            createPropertyDescriptor(beanClass, "displayNorthing", new Object[]{"displayName", "display northing", "resourceBundle", "ilog.views.maps.beans.IlvCoordinateViewerBeanInfo"}),
            createPropertyDescriptor(beanClass, "mode", new Object[]{"propertyEditorClass", CoordinateDisplayModeEditor.class, "resourceBundle", "ilog.views.maps.beans.IlvCoordinateViewerBeanInfo"}),
            createPropertyDescriptor(beanClass, "view", new Object[]{"resourceBundle", "ilog.views.maps.beans.IlvCoordinateViewerBeanInfo"}),
            createPropertyDescriptor(beanClass, "vertical", new Object[]{"resourceBundle", "ilog.views.maps.beans.IlvCoordinateViewerBeanInfo"}),            
        };
        // Merges the inherited descriptors with the eight local ones into the array tools see.
        return IlvBeanInfo.mergePropertyDescriptors(beanClass, superDescriptors, propertyDescriptors, false);
    }



    /**
     * Kinds 1 to 4 follow the java.beans.BeanInfo icon constants: colour 16 and 32 pixels, then
     * monochrome 16 and 32 pixels.
     */
    public Image getIcon(int iconKind) {
        Image result = null;
        switch (iconKind) {
            case 1 :
                result = loadImage("data/IlvCoordinateViewerColor16.gif");
                break;
            case 2 :
                result = loadImage("data/IlvCoordinateViewerColor32.gif");
                break;
            case 3 :
                result = loadImage("data/IlvCoordinateViewerMono16.gif");
                break;
            case 4 :
                result = loadImage("data/IlvCoordinateViewerMono32.gif");
                break;
        }
        // A kind outside 1 to 4 leaves result null, so the superclass icon is used.
        return (result != null) ? result : super.getIcon(iconKind);
    }
}
