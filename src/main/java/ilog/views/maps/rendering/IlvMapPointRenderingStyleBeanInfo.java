/*
 * Describes IlvMapPointRenderingStyle to JavaBeans tools so its marker, text and paint settings
 * can be edited. The bean descriptor and every property descriptor point to a resource bundle
 * named after this class. getPropertyDescriptors merges the superclass descriptors with a local
 * list that attaches marker, color, character, font and paint editors. getIcon returns one of four
 * GIF images by icon kind, or the superclass icon otherwise.
 */
package ilog.views.maps.rendering;

import ilog.views.maps.beans.editor.MarkerTypeEditor;
import ilog.views.util.beans.IlvBeanInfo;
import ilog.views.util.beans.editor.IlvCharPropertyEditor;
import ilog.views.util.beans.editor.IlvColorPropertyEditor;
import ilog.views.util.beans.editor.IlvFontPropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * This class is used to customize the appearance of the 
 * {@link ilog.views.maps.rendering.IlvMapPointRenderingStyle} class as
 * a JavaBean.
 */
public class IlvMapPointRenderingStyleBeanInfo
    extends IlvBeanInfo
{

    /**
     * All descriptors and the bean descriptor are built for this class.
     */
    private final static Class beanClass = IlvMapPointRenderingStyle.class;

    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        // Only the resource bundle option is given, so localized bean texts are looked up in the
        // bundle named after this class.
        return this.createBeanDescriptor(beanClass,
                new Object[]{
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapPointRenderingStyleBeanInfo"
                });
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo()
    {
        // A null result means no further BeanInfo objects are merged in.
        BeanInfo[] additionalBeanInfo = null;
        return additionalBeanInfo;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // Takes the first superclass BeanInfo, so at least one must be returned for the indexing
        // to succeed.
        BeanInfo[] superBeanInfos = getSuperClassBeanInfo(beanClass);
        PropertyDescriptor superPds[] = superBeanInfos[0].
            getPropertyDescriptors();
        // Zero is used when the superclass gives a null descriptor array.
        int superPdCount = superPds != null ? superPds.length : 0;
        // Options come in key/value pairs; for example markerType gets MarkerTypeEditor and the
        // label "marker type", while antialiasing and rotation only name the resource bundle and
        // keep default editing.
        PropertyDescriptor[] pds = new PropertyDescriptor[] {
            createPropertyDescriptor(beanClass, "markerType",
                new Object[]{
                    "propertyEditorClass",
                    MarkerTypeEditor.class,
                    "displayName",
                    "marker type",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapPointRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "markerSize",
                new Object[]{
                    "displayName",
                    "marker size",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapPointRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "markerColor",
                new Object[]{
                    "propertyEditorClass",
                    IlvColorPropertyEditor.class,
                    "displayName",
                    "marker color",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapPointRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "char",
                new Object[]{
                    "propertyEditorClass",
                    IlvCharPropertyEditor.class,
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapPointRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "font",
                new Object[]{
                    "propertyEditorClass",
                    IlvFontPropertyEditor.class,
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapPointRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "antialiasing",
                new Object[]{
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapPointRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "fillPaint",
                new Object[]{
                    "propertyEditorClass",
                    IlvPaintPropertyEditor.class,
                    "displayName",
                    "fill paint",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapPointRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "strokePaint",
                new Object[]{
                    "propertyEditorClass",
                    IlvPaintPropertyEditor.class,
                    "displayName",
                    "stroke paint",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapPointRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "rotation",
                new Object[]{
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapPointRenderingStyleBeanInfo"
                })
        };
        // Merges the inherited descriptors with the local list into the array that bean tools see.
        return mergePropertyDescriptors(beanClass, superPds, pds, false);
    }

    @Override
    public Image getIcon(int iconKind)
    {
        Image image = null;
        // Color and mono icons in 16 and 32 pixel sizes each load their own GIF; other kinds fall
        // through with a null image.
        switch(iconKind)
        {
        case java.beans.BeanInfo.ICON_COLOR_16x16:
            image = loadImage("IlvMapPointRenderingStyleColor16.gif");
            break;
        case java.beans.BeanInfo.ICON_COLOR_32x32:
            image = loadImage("IlvMapPointRenderingStyleColor32.gif");
            break;
        case java.beans.BeanInfo.ICON_MONO_16x16:
            image = loadImage("IlvMapPointRenderingStyleMono16.gif");
            break;
        case java.beans.BeanInfo.ICON_MONO_32x32:
            image = loadImage("IlvMapPointRenderingStyleMono32.gif");
            break;
        default:
            break;
        }
        // A null image, from an unknown kind or from the load itself, falls back to the superclass
        // icon.
        return image == null ? super.getIcon(iconKind) : image;
    }

    
}
