/*
 * Describes IlvMapLineRenderingStyle to JavaBeans tools. It declares a bean descriptor, a list of
 * editable properties and icons, and localized text for each comes from a resource bundle named
 * after this class. getPropertyDescriptors fetches the superclass descriptors first and merges its
 * own list into them. getIcon maps the four standard icon kinds to GIF resources and defers to the
 * superclass for anything else.
 */
package ilog.views.maps.rendering;

import ilog.views.util.beans.IlvBeanInfo;
import ilog.views.util.beans.editor.IlvColorPropertyEditor;
import ilog.views.util.beans.editor.IlvEndCapPropertyEditor;
import ilog.views.util.beans.editor.IlvLineJoinPropertyEditor;
import ilog.views.util.beans.editor.IlvLineStylePropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * This class is used to customize the appearance of the {@link ilog.views.maps.rendering.IlvMapLineRenderingStyle} class as
 * a JavaBean.
 */
public class IlvMapLineRenderingStyleBeanInfo
    extends IlvBeanInfo
{

    /**
     * Target class for every descriptor built here; each createPropertyDescriptor call names a
     * property of this class.
     */
    private final static Class beanClass = IlvMapLineRenderingStyle.class;

    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        // The option array is read as key/value pairs; here it only names the resource bundle used
        // to localize the bean's texts.
        return this.createBeanDescriptor(beanClass,
                new Object[]{
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                });
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo()
    {
        // Returning null declares that there are no additional BeanInfo objects beyond the
        // descriptors built in this class.
        BeanInfo[] additionalBeanInfo = null;
        return additionalBeanInfo;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // Only the first entry of the returned array is used, so the call must return at least one
        // BeanInfo for the superclass.
        BeanInfo[] superBeanInfos = getSuperClassBeanInfo(beanClass);
        PropertyDescriptor superPds[] = superBeanInfos[0].
            getPropertyDescriptors();
        // Number of inherited descriptors, with zero standing in for a null array from the
        // superclass BeanInfo.
        int superPdCount = superPds != null ? superPds.length : 0;
        // Each entry pairs a property name with key/value options: propertyEditorClass chooses a
        // custom editor, for example IlvPaintPropertyEditor for paint, displayName gives a
        // readable label, and resourceBundle points to localized text. Properties without an
        // editor option are left to the default editor lookup.
        PropertyDescriptor[] pds = new PropertyDescriptor[] {
            createPropertyDescriptor(beanClass, "stroke",
                new Object[]{
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "paint",
                new Object[]{
                    "propertyEditorClass",
                    IlvPaintPropertyEditor.class,
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "lineWidthZoomed",
                new Object[]{
                    "displayName",
                    "line width zoomed",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "paintZoomed",
                new Object[]{
                    "displayName",
                    "paint zoomed",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "paintAbsolute",
                new Object[]{
                    "displayName",
                    "paint absolute",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "foreground",
                new Object[]{
                    "propertyEditorClass",
                    IlvColorPropertyEditor.class,
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "lineWidth",
                new Object[]{
                    "displayName",
                    "line width",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "endCap",
                new Object[]{
                    "propertyEditorClass",
                    IlvEndCapPropertyEditor.class,
                    "displayName",
                    "end cap",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "lineJoin",
                new Object[]{
                    "propertyEditorClass",
                    IlvLineJoinPropertyEditor.class,
                    "displayName",
                    "line join",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "lineStyle",
                new Object[]{
                    "propertyEditorClass",
                    IlvLineStylePropertyEditor.class,
                    "displayName",
                    "line style",
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                }),
            createPropertyDescriptor(beanClass, "scale",
                new Object[]{
                    "resourceBundle",
                    "ilog.views.maps.rendering.IlvMapLineRenderingStyleBeanInfo"
                })
        };
        // Combines the inherited descriptors with the ones built above and returns the merged
        // array.
        return mergePropertyDescriptors(beanClass, superPds, pds, false);
    }

    @Override
    public Image getIcon(int iconKind)
    {
        Image image = null;
        // Each of the four standard icon kinds maps to its own GIF resource; any other kind leaves
        // the image null.
        switch(iconKind)
        {
        case java.beans.BeanInfo.ICON_COLOR_16x16:
            image = loadImage("IlvMapLineRenderingStyleColor16.gif");
            break;
        case java.beans.BeanInfo.ICON_COLOR_32x32:
            image = loadImage("IlvMapLineRenderingStyleColor32.gif");
            break;
        case java.beans.BeanInfo.ICON_MONO_16x16:
            image = loadImage("IlvMapLineRenderingStyleMono16.gif");
            break;
        case java.beans.BeanInfo.ICON_MONO_32x32:
            image = loadImage("IlvMapLineRenderingStyleMono32.gif");
            break;
        default:
            break;
        }
        // Defers to the superclass whenever the image is still null, whether the kind was unknown
        // or loading produced nothing.
        return image == null ? super.getIcon(iconKind) : image;
    }
    
}
