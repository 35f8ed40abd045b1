/*
 * Describes the area rendering style to JavaBeans tools: a bean descriptor tied to this class's
 * resource bundle, a property list, and icons picked by size and color type.
 * getPropertyDescriptors first fetches the properties that the superclass bean info reports, then
 * builds descriptors for eight style properties and merges both sets into the returned array.
 * getIcon loads one of four GIF files and defers to the superclass when none applies.
 */
package ilog.views.maps.rendering;

import ilog.views.util.beans.IlvBeanInfo;
import ilog.views.util.beans.editor.IlvColorPropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.awt.Image;
import java.beans.PropertyDescriptor;

/**
 * Bean information for the
 * {@link IlvMapAreaRenderingStyle}
 * class.
 */
public class IlvMapAreaRenderingStyleBeanInfo
    extends IlvBeanInfo {

    /**
     * Every descriptor built here, bean and property alike, is created for this class.
     */
    private static final Class styleClass = IlvMapAreaRenderingStyle.class;

    /**
     * Returns the <code>BeanDescriptor</code> object that corresponds to the
     * <code>ilog.views.maps.rendering.IlvMapAreaRenderingStyle</code> object.
     */
    public java.beans.BeanDescriptor getBeanDescriptor() {
        // The attribute array is read as key/value pairs; here the only key, resourceBundle, names
        // the bundle that has the same name as this bean info class.
        return createBeanDescriptor(styleClass,
            new Object[] { "resourceBundle",
            "ilog.views.maps.rendering.IlvMapAreaRenderingStyleBeanInfo" });
    }

    /**
     * Returning null tells the introspector there is no extra BeanInfo to consult.
     */
    public java.beans.BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    public java.beans.PropertyDescriptor[] getPropertyDescriptors() {
        // Only the first BeanInfo returned for the superclass is used, so that array must have at
        // least one element.
        PropertyDescriptor psupers[] =
            getSuperClassBeanInfo(styleClass)[0].getPropertyDescriptors();
        int len = (psupers == null) ? 0 : psupers.length;
        // Each entry names a property and gives key/value attributes: propertyEditorClass selects
        // a custom editor (color editor for fillColor, paint editor for paint), and displayName
        // gives the label shown. The paint property sets no displayName.
        PropertyDescriptor specialDescriptors[] =
            {
                    createPropertyDescriptor(styleClass, "fillColor",
                        new Object[] { "propertyEditorClass",
                        IlvColorPropertyEditor.class, "displayName",
                        "fill color", "resourceBundle",
                        "ilog.views.maps.rendering.IlvMapAreaRenderingStyleBeanInfo" }),
                    createPropertyDescriptor(styleClass, "paint",
                        new Object[] { "propertyEditorClass",
                        IlvPaintPropertyEditor.class, "resourceBundle",
                        "ilog.views.maps.rendering.IlvMapAreaRenderingStyleBeanInfo" }),
                    createPropertyDescriptor(styleClass, "paintZoomed",
                        new Object[] { "displayName", "paint zoomed",
                        "resourceBundle",
                        "ilog.views.maps.rendering.IlvMapAreaRenderingStyleBeanInfo" }),
                    createPropertyDescriptor(styleClass, "paintAbsolute",
                        new Object[] { "displayName", "paint absolute",
                        "resourceBundle",
                        "ilog.views.maps.rendering.IlvMapAreaRenderingStyleBeanInfo" }),
                    createPropertyDescriptor(styleClass, "fillingObject",
                        new Object[] { "displayName", "filling object",
                        "resourceBundle",
                        "ilog.views.maps.rendering.IlvMapAreaRenderingStyleBeanInfo" }),
                    createPropertyDescriptor(styleClass, "drawingStroke",
                        new Object[] { "displayName", "drawing stroke",
                        "resourceBundle",
                        "ilog.views.maps.rendering.IlvMapAreaRenderingStyleBeanInfo" }),
                    createPropertyDescriptor(styleClass, "fillPattern",
                        new Object[] { "displayName", "fill pattern",
                        "resourceBundle",
                        "ilog.views.maps.rendering.IlvMapAreaRenderingStyleBeanInfo" }),
                    createPropertyDescriptor(styleClass,
                        "lineRenderingStyle",
                        new Object[] { "displayName",
                        "line rendering style", "resourceBundle",
                        "ilog.views.maps.rendering.IlvMapAreaRenderingStyleBeanInfo" }) };
        // The inherited descriptors and the eight built above are handed together to
        // mergePropertyDescriptors for styleClass, and its result is what callers get.
        return mergePropertyDescriptors(styleClass, psupers,
            specialDescriptors, false);
    }

    /**
     * Creates an image to represent an icon.
     */
    public Image getIcon(int iconType) {
        Image anImage = null;
        // The four standard icon types each map to a GIF of matching color and size; any other
        // value leaves anImage null.
        switch (iconType) {
            case IlvBeanInfo.ICON_COLOR_16x16:
                anImage =
                    loadImage("IlvMapAreaRenderingStyleColor16.gif");
                break;
            case IlvBeanInfo.ICON_COLOR_32x32:
                anImage =
                    loadImage("IlvMapAreaRenderingStyleColor32.gif");
                break;
            case IlvBeanInfo.ICON_MONO_16x16:
                anImage =
                    loadImage("IlvMapAreaRenderingStyleMono16.gif");
                break;
            case IlvBeanInfo.ICON_MONO_32x32:
                anImage =
                    loadImage("IlvMapAreaRenderingStyleMono32.gif");
                break;
        }
        // The superclass icon is used when the type matched no case or loadImage returned null.
        return ((anImage == null) ? super.getIcon(iconType) : anImage);
    }
}
