/*
 * Describes the font marker class to JavaBeans tools: a bean descriptor, property descriptors for
 * the marker's point, font, character, anti-aliasing, stroke and fill paints and rotation merged
 * with the inherited ones, and an icon for each standard icon kind. Every descriptor names the
 * same resource bundle for its localized texts, and both paint properties are edited with the
 * blinking-paint editor.
 */
package ilog.views.maps.graphic;

import ilog.views.util.beans.IlvBeanInfo;
import ilog.views.util.beans.editor.IlvBlinkingPaintPropertyEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * IlvFontMarker BeanInfo object.
 */
public class IlvFontMarkerBeanInfo extends IlvBeanInfo {

    /**
     * Shared by every descriptor call below, so all of them introspect the font marker class.
     */
    private static final Class beanClass =
        ilog.views.maps.graphic.IlvFontMarker.class;

    /**
     * Create a new instance of BeanDescriptor.
     */
    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(beanClass,
                                    new Object[] {
                                        "shortDescription", "A font marker",
                                        "isContainer",      Boolean.FALSE,
                                        "resourceBundle",   "ilog.views.maps.graphic.IlvFontMarkerBeanInfo"
                                    });
    }


    public BeanInfo[] getAdditionalBeanInfo() {
        // Returning null tells the JavaBeans introspector that no additional BeanInfo objects are
        // supplied.
        return null;
    }

    /**
     * Get the property descriptors.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        // The first BeanInfo returned for the superclass provides the inherited descriptors that
        // are merged with this class's own below.
        PropertyDescriptor[] propertyDescriptors =
            IlvBeanInfo.getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int nb
            = propertyDescriptors != null ? propertyDescriptors.length : 0;
        // Names follow JavaBeans accessor naming, so "char" binds to getChar/setChar and
        // "antialiasing" to isAntialiasing/setAntialiasing.
        PropertyDescriptor[] myDescriptors =
            new PropertyDescriptor[]  {
            createPropertyDescriptor(beanClass,  "point", new Object[]{"resourceBundle", "ilog.views.maps.graphic.IlvFontMarkerBeanInfo"}),
            createPropertyDescriptor(beanClass, "font", new Object[] {"resourceBundle", "ilog.views.maps.graphic.IlvFontMarkerBeanInfo"}),
            createPropertyDescriptor(beanClass,  "char", new Object[]{"resourceBundle", "ilog.views.maps.graphic.IlvFontMarkerBeanInfo"}),
            createPropertyDescriptor(beanClass,  "antialiasing",
                                     new Object[]{
                                         "displayName", "anti-aliasing",
                                         "resourceBundle", "ilog.views.maps.graphic.IlvFontMarkerBeanInfo"
                                     }),
            createPropertyDescriptor(beanClass, "strokePaint", new Object[] {
            "propertyEditorClass", IlvBlinkingPaintPropertyEditor.class,
                    "displayName", "stroke paint", "resourceBundle", "ilog.views.maps.graphic.IlvFontMarkerBeanInfo"}),
            createPropertyDescriptor(beanClass, "fillPaint", new Object[] {
            "propertyEditorClass", IlvBlinkingPaintPropertyEditor.class,
                    "displayName", "fill paint", "resourceBundle", "ilog.views.maps.graphic.IlvFontMarkerBeanInfo"}),
            createPropertyDescriptor(beanClass, "rotation", new Object[]{"resourceBundle","ilog.views.maps.graphic.IlvFontMarkerBeanInfo"})
        };
        return mergePropertyDescriptors(beanClass,
                                        propertyDescriptors,
                                        myDescriptors,
                                        false);
    }

    /**
     * Loads the icon of this bean.
     */
    public Image getIcon(int kind) {
        Image image = null;
        // A kind not matched by any case leaves image null.
        switch(kind) {
        case BeanInfo.ICON_COLOR_16x16:
            image = loadImage("IlvFontMarkerColor16.gif"); break;
        case BeanInfo.ICON_COLOR_32x32:
            image = loadImage("IlvFontMarkerColor32.gif"); break;
        case BeanInfo.ICON_MONO_16x16:
            image = loadImage("IlvFontMarkerMono16.gif"); break;
        case BeanInfo.ICON_MONO_32x32:
            image = loadImage("IlvFontMarkerMono32.gif"); break;
        }
        // Falls back to the superclass icon when the kind is not one of the four handled or
        // loadImage returned null.
        return image == null ? super.getIcon(kind) : image;
    }
}
